package bridge

import android.webkit.JavascriptInterface

import androidx.activity.DispatchTask

/** "RenverioNativeSignIn": the page's sign-in request, handled on the main thread. */
class GoogleSignInInterface(val bridge: GoogleSignInBridge) {
    @JavascriptInterface
    fun signIn(request: String?) {
        bridge.activity.runOnUiThread(DispatchTask(bridge, this, request))
    }
}
