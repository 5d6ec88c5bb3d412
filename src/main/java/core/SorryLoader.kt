package core

import android.app.Activity

/**
 * Opens the service notice that SorryResponseHandler hands it.
 */
class SorryLoader(private val context: Activity) : () -> Unit {
    var noticeUrl: String? = null

    override fun invoke() {
        noticeUrl?.let { SdkCore.controller.show(context, it) }
    }
}
