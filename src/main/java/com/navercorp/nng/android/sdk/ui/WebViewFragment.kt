package com.navercorp.nng.android.sdk.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.backstack.ActivityViewListener
import app.backstack.BaseFragment
import app.backstack.BaseStackView
import app.backstack.web.WebViewClientListener
import app.util.PermissionRequest
import app.util.PermissionRequester
import client.SdkPlatform
import config.ApiConfig
import core.SdkCore
import editor.UnsavedChecker
import session.SdkState

/**
 * A screen that shows one web page: it loads the URL it is activated with. While the page is the
 * feed writer, it holds the user's unsaved text.
 */
class WebViewFragment(context: Context) : BaseStackView(context), UnsavedChecker {

    val webView = WebView(context)

    // While set, back goes through the page's own history before the stack.
    var historyBackEnabled = true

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

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                val activity = SdkCore.currentActivity ?: return false
                chooseFile(activity, callback, params)
                return true
            }
        }
    }

    // The page's file input picks an image through the activity's host fragment: the image-read
    // permission first, then the chooser, whose result goes back to the page.
    private fun chooseFile(activity: Activity, callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        val host = BaseFragment.hostOf(activity)
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        val pick = {
            host.setFileUploader(object : PermissionRequester.FileUploadCallback {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    if (requestCode == FILE_CHOOSER_REQUEST) {
                        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                    }
                }
            })
            host.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST)
        }
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            pick()
        } else {
            PermissionRequest.PermissionRegistry.requests.put(IMAGE_PERMISSION_REQUEST,
                PermissionRequest(IMAGE_PERMISSION_REQUEST) { granted -> if (granted) pick() else callback.onReceiveValue(null) })
            host.requestPermissions(arrayOf(permission), IMAGE_PERMISSION_REQUEST)
        }
    }

    // The writer is the lounge's write page, with or without its query; before initModule there is
    // no lounge, so no writer.
    override fun hasUnsavedText(): Boolean =
        SdkState.clientRegistry.clients.containsKey(SdkPlatform.NNG) &&
            webView.url?.substringBefore('?') == ApiConfig.loungePage("write")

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

    companion object {
        const val IMAGE_PERMISSION_REQUEST = 7301
        const val FILE_CHOOSER_REQUEST = 7302
    }
}
