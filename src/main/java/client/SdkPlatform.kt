/*
 * Platforms a client can be registered for; ClientRegistry keys clients by them.
 */
package client

enum class SdkPlatform {
    NNG
}
