package com.navercorp.nng.android.sdk.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.backstack.ActivityViewListener
import app.backstack.BaseStackView
import app.backstack.web.WebViewClientListener

/**
 * A screen that shows one web page: it loads the URL it is activated with.
 */
class WebViewFragment(context: Context) : BaseStackView(context) {

    val webView = WebView(context)

    // While set, back goes through the page's own history before the stack.
    var z = true

    private var pageListener: WebViewClientListener? = null

    fun setPageFinishedListener(listener: WebViewClientListener) {
        pageListener = listener
    }

    init {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                pageListener?.onPageStarted(view, url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                pageListener?.onPageFinished(view, url)
            }
        }
        // The page's full-screen view goes to a host that shows an overlay.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback?) {
                val host = context
                if (host is Activity && host is ActivityViewListener) {
                    host.onViewAttached(host, view)
                }
            }

            override fun onHideCustomView() {
                (context as? ActivityViewListener)?.onReady()
            }
        }
    }

    override fun onInit(savedState: Bundle?) {
    }

    override fun createView(inflater: LayoutInflater): View? {
        if (webView.parent == null) {
            addView(webView, createLayoutParams())
        }
        return webView
    }

    override fun getAnchorViewUsingByKeyboardDetector(): View? = webView

    override fun activate(target: Any?) {
        if (target is String) {
            webView.loadUrl(target)
        } else {
            super.activate(target)
        }
    }
}
