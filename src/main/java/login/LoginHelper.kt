package login

import android.app.Activity
import android.content.Context
import naverlogin.AfterLoginProcessor
import naverlogin.NaverLogin

object LoginHelper {
    fun init(
        context: Context,
        clientId: String,
        clientSecret: String,
        processor: AfterLoginProcessor,
        onLoggedIn: (Boolean) -> Unit
    ) {
        NaverLogin.initialize(context, clientId, clientSecret, processor, onLoggedIn)
    }

    fun isLoggedIn(activity: Activity): Boolean = NaverLogin.isLoggedIn(activity)

    fun logout(activity: Activity) {
        NaverLogin.logout(activity)
    }

    /**
     * Runs block at once when logged in; otherwise starts a login and runs it after success only.
     */
    fun requireLogin(activity: Activity, block: () -> Unit) {
        if (isLoggedIn(activity)) {
            block()
        } else {
            NaverLogin.login(activity) { success -> if (success) block() }
        }
    }
}
