package app.security.recovery

import android.content.Context

/**
 * Clears what an encrypted preferences file depends on after an error; true when it recovered.
 */
interface RecoveryHandler {
    fun recover(context: Context, fileName: String, throwable: Throwable): Boolean
}
