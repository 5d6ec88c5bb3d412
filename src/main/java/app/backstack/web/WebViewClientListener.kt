/*
 * Set on a WebViewFragment through setPageFinishedListener, which forwards page start and finish
 * to it.
 */
package app.backstack.web

import android.webkit.WebView

/**
 * Hears a WebViewFragment's page loads.
 */
interface WebViewClientListener {
    fun onPageStarted(webView: WebView, url: String?)
    fun onPageFinished(webView: WebView, url: String?)
    fun onUrlChanged(view: WebView, loadState: Int, restored: Boolean)
}
