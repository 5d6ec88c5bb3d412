/*
 * Java-callable static entry that stores the mode string in ApiConfig.apiMode.
 */
package com.navercorp.nng.android.sdk

import config.ApiConfig

object NNGConfigWrapper {
    @JvmStatic
    fun configuration(mode: String) {
        ApiConfig.apiMode = mode
    }
}
