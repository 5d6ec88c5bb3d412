/*
 * Tracking event names; AnalyticsSender sends the name as the event field.
 */
package analytics

enum class AnalyticsEvent {
    INIT_TRACKING
}
