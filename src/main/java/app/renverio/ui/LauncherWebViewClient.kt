package app.renverio.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import app.renverio.ir.LauncherActivity

/** Keeps the app's pages in the WebView, hands other links out, and starts the ready check. */
class LauncherWebViewClient(val activity: LauncherActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        LauncherActivity.launchUri(activity, request.url)

    override fun onPageFinished(view: WebView, url: String?) {
        activity.checkPageReady(activity.loadGeneration, 0)
    }
}
