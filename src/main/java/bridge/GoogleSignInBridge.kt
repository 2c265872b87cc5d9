package bridge

import android.webkit.WebView

import app.renverio.ir.LauncherActivity

import kotlinx.coroutines.Job

import org.json.JSONObject

import signin.SignInService

/** Google sign-in for the page: a request through GoogleSignInInterface, a renverio:signin event back. */
class GoogleSignInBridge(val activity: LauncherActivity, val webView: WebView) {
    var signInJob: Job? = null

    init {
        webView.addJavascriptInterface(GoogleSignInInterface(this), "RenverioNativeSignIn")
    }

    suspend fun signIn(clientId: String, nonce: String) {
        val idToken = SignInService.requestIdToken(activity, clientId, nonce)
        if (idToken == null) {
            sendResult("cancelled", provider = "google")
        } else {
            sendResult("success", provider = "google", idToken = idToken)
        }
    }

    fun sendResult(status: String, provider: String? = null, idToken: String? = null) {
        val detail = JSONObject().put("status", status).put("provider", provider).put("idToken", idToken)
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('renverio:signin', { detail: $detail }));",
            null,
        )
    }

    companion object {
        val CLIENT_ID_PATTERN = Regex("[0-9]{1,32}-[a-z0-9]{1,64}\\.apps\\.googleusercontent\\.com")
    }
}
