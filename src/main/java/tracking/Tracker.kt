/*
 * Holds one shared analytics sender, null until some code sets it.
 */
package tracking

import analytics.AnalyticsSender

object Tracker {
    var sender: AnalyticsSender? = null
}
