package session

import naverlogin.AfterLoginProcessor
import s9.a_2

/**
 * After-login step: the login holds while the sign-in SDK has an access token.
 */
class LoginCallback : AfterLoginProcessor {
    private var accessToken: String? = null

    override fun processLogin(callback: (Boolean) -> Unit) {
        accessToken = a_2.b()
        callback(accessToken != null)
    }

    override fun release() {
        accessToken = null
    }
}
