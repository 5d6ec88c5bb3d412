package core

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.backstack.ScreenDialog
import com.navercorp.nng.android.sdk.NNGCallbackListener
import java.lang.ref.WeakReference
import sdk.SdkController

/**
 * The SDK's one state object: its controller, the game's listener, the activity the SDK shows over
 * and its dialog.
 */
object SdkCore {
    val controller = SdkController()
    var sdkLoadListener: NNGCallbackListener? = null
    var handler = Handler(Looper.getMainLooper())
    var loaded = false
    var dialog: ScreenDialog? = null
    var currentActivity: Activity? = null
    var activityRef: WeakReference<Activity>? = null
    var isActivityStarted = false

    fun runOnMainThread(task: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task()
        } else {
            handler.post { task() }
        }
    }

    /**
     * Ends the SDK's screens: a live ScreenActivity finishes and the SDK dialog closes.
     */
    fun finishTask(dispatch: Boolean) {
        activityRef?.get()?.finish()
        controller.close(dispatch)
    }
}
