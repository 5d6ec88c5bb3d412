/*
 * Screen kinds picked from ScreenActivity's lowercase TYPE extra; UNKNOWN is the fallback.
 */
package app.backstack

enum class ScreenType {
    BANNER, WEBVIEW, UNKNOWN
}
