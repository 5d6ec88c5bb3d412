/*
 * Completes pending runtime permission requests by matching each result's code in
 * PermissionRegistry, removing the entry, then calling it.
 */
package app.util

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

object PermissionRequester {

    interface FileUploadCallback {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /**
     * Hands granted or denied to the request registered under requestCode and drops it.
     */
    fun handleResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        val requests = PermissionRequest.PermissionRegistry.requests
        // An unknown code is ignored, so a repeated result for the same code does nothing.
        val request = requests[requestCode] ?: return
        requests.remove(requestCode)
        // The platform gives empty results when the request is cancelled; that counts as denied.
        request.onResult(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }
}
