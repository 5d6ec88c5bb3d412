package app.backstack.screen

import android.content.Context

/**
 * The screen the SDK shows on, read once. A visible frame that shrinks by more than
 * expandThreshold pixels means the soft keyboard is up.
 */
class CurrentScreen private constructor(val expandThreshold: Int) {
    companion object {
        var instance: CurrentScreen? = null
            private set

        fun initInstance(context: Context) {
            instance = CurrentScreen(context.resources.displayMetrics.heightPixels / 5)
        }
    }
}
