// Stand-in for the sign-in SDK's entry point, under the obfuscated name the code calls. It keeps
// the sign-in state in memory: no sign-in screen, no network. A login succeeds once k() has been
// given a client id and secret, and hands out a random access token.
package s9

import android.content.Context
import java.util.UUID
import v9.h_2
import v9.l_2

object a_2 {
    private var clientId: String? = null
    internal var token: String? = null

    // Whether the next login is to show the sign-in screen (the stand-in has none to show).
    var showLoginScreen = false
        private set

    @JvmStatic
    fun k(context: Context, clientId: String, clientSecret: String, clientName: String) {
        this.clientId = clientId.takeIf { it.isNotBlank() && clientSecret.isNotBlank() }
    }

    @JvmStatic
    fun h(): h_2 = when {
        clientId == null -> h_2.NEED_INIT
        token == null -> h_2.NEED_LOGIN
        else -> h_2.OK
    }

    @JvmStatic
    fun o(showLoginScreen: Boolean) {
        this.showLoginScreen = showLoginScreen
    }

    @JvmStatic
    fun a(context: Context, callback: l_2) {
        if (clientId == null) {
            callback.a(-1, "sign-in SDK is not initialized")
            return
        }
        token = UUID.randomUUID().toString()
        callback.onSuccess()
    }

    @JvmStatic
    fun n() {
        token = null
    }

    @JvmStatic
    fun b(): String? = token
}
