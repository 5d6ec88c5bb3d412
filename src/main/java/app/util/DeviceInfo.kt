package app.util

import android.content.res.Resources

object DeviceInfo {
    /**
     * Whether the device shows an on-screen navigation bar, as the platform's own config says.
     */
    fun hasNavigationBar(): Boolean {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return id != 0 && resources.getBoolean(id)
    }
}
