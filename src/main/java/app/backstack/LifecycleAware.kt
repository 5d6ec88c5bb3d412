package app.backstack

/**
 * An activity that wants to hear when the app as a whole goes to the background or comes back.
 */
interface LifecycleAware {
    fun onForeground()
    fun onBackground()
}
