/*
 * Counts started activities to detect when the app as a whole moves between foreground and
 * background. onActivityStarted reads the count before incrementing it, and onActivityStopped
 * reads it after decrementing it, so callbacks fire only on the 0→1 and 1→0 edges. The abstract
 * hooks fire only when the activity at that edge has the same localClassName as the constructor's
 * activity. Any LifecycleAware activity at an edge gets its own callback regardless of name.
 */
package app.backstack

import android.app.Activity
import android.app.Application
import android.os.Bundle
import log.Logger

abstract class ActivityLifecycleTracker(activity: Activity?) : Application.ActivityLifecycleCallbacks {

    /**
     * Activities between onStart and onStop. It never goes below zero.
     */
    private var numStarted = 0

    private val logger = Logger.create("AppLifeCycleTracker")

    abstract fun onBackground(activity: Activity?)
    abstract fun onForeground(activity: Activity?)

    /**
     * Captured once. A null constructor argument leaves this null, and then no localClassName
     * matches it, so onForeground and onBackground are never called.
     */
    private var mainActivityName: String? = activity?.localClassName

    private fun calculateStackedActivityNumber(isStarted: Boolean) {
        if (isStarted) {
            numStarted++
        } else {
            numStarted--
            if (numStarted < 0) {
                numStarted = 0
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        logger.debug("AppLifeCycleTracker onActivityCreated $numStarted")
    }

    override fun onActivityDestroyed(activity: Activity) {
        logger.debug("AppLifeCycleTracker onActivityDestroyed $numStarted")
    }

    override fun onActivityPaused(activity: Activity) {
    }

    abstract override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle)

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
        logger.debug("AppLifeCycleTracker onActivityStarted $numStarted")
        // Example: the first activity to start sees 0 and fires the foreground callbacks, then the
        // count becomes 1. A second activity starting sees 1 and fires nothing.
        if (numStarted == 0) {
            if (activity.localClassName == mainActivityName) {
                onForeground(activity)
            }
            if (activity is LifecycleAware) {
                activity.onForeground()
            }
        }

        calculateStackedActivityNumber(true)
    }

    override fun onActivityStopped(activity: Activity) {
        logger.debug("AppLifeCycleTracker onActivityStopped $numStarted")
        calculateStackedActivityNumber(false)
        // Example: stopping the last started activity takes the count from 1 to 0 and fires the
        // background callbacks. When switching activities, the new one usually starts before the
        // old one stops, so the count stays above zero.
        if (numStarted == 0) {
            if (activity.localClassName == mainActivityName) {
                onBackground(activity)
            }

            if (activity is LifecycleAware) {
                activity.onBackground()
            }
        }
    }
}
