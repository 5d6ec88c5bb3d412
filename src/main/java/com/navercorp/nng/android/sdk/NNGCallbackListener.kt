package com.navercorp.nng.android.sdk

/**
 * The game's listener for the SDK's screen opening and closing.
 */
interface NNGCallbackListener {
    fun onSdkDidLoaded()
    fun onSdkDidUnloaded()
}
