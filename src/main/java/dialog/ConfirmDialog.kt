package dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

object ConfirmDialog {
    /**
     * Shows message with OK and cancel over activity; only OK calls onConfirm.
     */
    fun show(activity: Activity, message: String, onConfirm: (DialogInterface, Int) -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, which -> onConfirm(dialog, which) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
}
