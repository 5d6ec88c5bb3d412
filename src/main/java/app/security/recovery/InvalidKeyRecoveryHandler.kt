/*
 * Recovers an encrypted preferences file after a key error by deleting the AndroidKeyStore
 * master-key entry and wiping that file. It does this at most once per file name for each handler
 * instance, and returns true only when it wiped.
 */
package app.security.recovery

import android.content.Context
import android.os.Build
import java.security.KeyStore

class InvalidKeyRecoveryHandler : RecoveryHandler {

    private val recoveredFiles = mutableMapOf<String, Boolean>()

    override fun recover(
        context: Context,
        fileName: String,
        throwable: Throwable
    ): Boolean {
        // A repeat failure on the same file returns false, so the wipe happens only once.
        if (recoveredFiles[fileName] == true) return false
        if (!isInvalidKeyError(throwable)) return false

        recoveredFiles[fileName] = true

        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        keyStore.deleteEntry("_androidx_security_master_key_")

        // deleteSharedPreferences needs API 24; older devices only clear the entries, so the file
        // remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(fileName)
        } else {
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().apply()
        }

        return true
    }

    private fun isInvalidKeyError(throwable: Throwable): Boolean {
        val s = throwable.toString()
        // Matches on the throwable's toString text, its class name and message.
        return s.contains("InvalidKeyException") || s.contains("KeyNotYetValidException")
    }
}
