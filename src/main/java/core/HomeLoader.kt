/*
 * Invoked as a function, it shows the lounge home page; invoke does not read isRestart.
 */
package core

import android.app.Activity
import config.ApiConfig

class HomeLoader(val isRestart: Boolean, private val context: Activity) : () -> Unit {
    override fun invoke() {
        SdkCore.controller.show(context, ApiConfig.loungePage("home"))
    }
}
