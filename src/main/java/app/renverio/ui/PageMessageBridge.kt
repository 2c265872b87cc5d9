package app.renverio.ui

import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import app.renverio.ir.LauncherActivity

import bridge.GoogleSignInBridge

import kotlin.jvm.internal.Ref

/** Joins the page's "RenverioNativeFeedback" messages and the sign-in bridge to the WebView. */
class PageMessageBridge(val activity: LauncherActivity, val webView: WebView) {
    val signIn = GoogleSignInBridge(activity, webView)

    init {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "RenverioNativeFeedback",
                setOf("https://app.example"),
                WebCallbacks(Ref.LongRef()),
            )
        }
    }
}
