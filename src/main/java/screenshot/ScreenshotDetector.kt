package screenshot

import android.app.Activity
import android.app.Dialog
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import core.SdkCore
import dialog.ConfirmDialog
import log.Logger

/**
 * Watches the device's images while enabled; a new screenshot asks whether to post it, and OK
 * opens the SDK's feed writer with it.
 */
class ScreenshotDetector(val activity: Activity) {

    fun start() {
        // One observer at a time; onBackground unregisters it and clears the field.
        if (!enabled || contentObserver != null) return
        logger.debug("screenshot detector start")
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                if (uri != null && isScreenshot(uri)) {
                    showDialog(uri)
                }
            }
        }
        activity.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
        contentObserver = observer
    }

    private fun isScreenshot(uri: Uri): Boolean =
        activity.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)?.use {
            it.moveToFirst() && it.getString(0)?.contains("screenshot", ignoreCase = true) == true
        } ?: false

    private fun showDialog(image: Uri) {
        dialog?.dismiss()
        dialog = ConfirmDialog.show(activity, "스크린샷을 게시하시겠습니까?") { _, _ ->
            SdkCore.controller.writeFeed(activity, boardId = 0, title = "", content = "", image = image)
        }.apply {
            setOnDismissListener { if (dialog === it) dialog = null }
        }
    }

    companion object {
        var enabled = false
        val logger = Logger.create("ScreenshotDetector")
        var contentObserver: ContentObserver? = null

        // Asked and not yet answered; hidden in the background, shown again by ScreenshotDialogTask.
        var dialog: Dialog? = null
    }
}
