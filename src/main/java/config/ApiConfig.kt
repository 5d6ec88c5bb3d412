package config

import session.SdkState

/**
 * Where the SDK's server and its web pages are. Both are settings: the system properties
 * nng.api.url and nng.web.url, or whatever the host sets here before a call.
 */
object ApiConfig {
    var apiMode = ""
    var apiBaseUrl: String = System.getProperty("nng.api.url", "")
    var webBaseUrl: String = System.getProperty("nng.web.url", "")

    // A page of the current platform's lounge, e.g. "home" or "board/3".
    fun loungePage(path: String): String =
        "$webBaseUrl/lounge/${SdkState.clientRegistry.currentClient().platformId}/$path"
}
