package app.renverio.ui

import android.webkit.JavascriptInterface

import org.json.JSONObject

/** "RenverioNativeTheme": the page posts its theme state JSON; it is handled on the main thread. */
class NativeThemeBridge(val controller: ThemeController) {
    @JavascriptInterface
    fun postTheme(state: String?) {
        controller.handler.post {
            JsResultCallback(1, controller).onReceiveValue(JSONObject.quote(state ?: return@post))
        }
    }
}
