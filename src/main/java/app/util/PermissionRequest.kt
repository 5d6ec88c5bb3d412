package app.util

import android.util.SparseArray

/**
 * A runtime permission request waiting for its result; onResult gets whether every permission
 * asked for was granted.
 */
class PermissionRequest(val requestCode: Int, val onResult: (Boolean) -> Unit) {

    // Requests waiting for their result, by request code.
    object PermissionRegistry {
        val requests = SparseArray<PermissionRequest>()
    }
}
