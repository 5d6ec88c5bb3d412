/*
 * Declares two callbacks: one receives an activity and a view, the other takes no arguments.
 */
package app.backstack

import android.app.Activity
import android.view.View

interface ActivityViewListener {
    fun onViewAttached(activity: Activity, view: View)
    fun onReady()
}
