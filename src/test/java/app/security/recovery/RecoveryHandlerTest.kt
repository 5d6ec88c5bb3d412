/*
 * Each recovery handler is checked against one error type. An unrelated IOException recovers
 * nothing and leaves the master key in place. The matching error deletes the master key alias,
 * empties "secure_prefs" and returns true. A repeat of that error returns false.
 */
package app.security.recovery

import android.content.Context
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.Security
import javax.crypto.spec.SecretKeySpec
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecoveryHandlerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val masterKey = "_androidx_security_master_key_"

    private fun keyStore(): KeyStore {
        // Registers the Android key store provider only when none is present.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        return KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    }

    private fun check(handler: RecoveryHandler, error: Throwable) {
        keyStore().setKeyEntry(masterKey, SecretKeySpec(ByteArray(16), "AES"), null, null)
        context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit().putString("k", "v").commit()
        assertFalse(handler.recover(context, "secure_prefs", IOException("disk")))
        assertTrue(keyStore().containsAlias(masterKey))

        // The matching error removes the key alias and every stored preference.
        assertTrue(handler.recover(context, "secure_prefs", error))
        assertFalse(keyStore().containsAlias(masterKey))
        assertEquals(0, context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).all.size)
        // Recovery happens once: the same error again returns false.
        assertFalse(handler.recover(context, "secure_prefs", error))
    }

    @Test
    fun keyStoreErrorClearsTheMasterKeyAndPrefsOnce() =
        check(KeyStoreRecoveryHandler(), KeyStoreException("broken key store"))

    @Test
    fun invalidKeyErrorClearsTheMasterKeyAndPrefsOnce() =
        check(InvalidKeyRecoveryHandler(), InvalidKeyException("key invalidated"))
}
