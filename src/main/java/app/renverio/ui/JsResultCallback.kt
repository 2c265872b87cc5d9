/*
 * Acts on the string result of a JavaScript evaluation in one of two ways, chosen by kind. Kind 0
 * reads the value as whether the page handled a back press itself, and falls back to WebView
 * history or finishing the activity. Any other kind parses the value as the page's theme state and
 * pushes it into ThemeController.
 */
package app.renverio.ui

import android.webkit.ValueCallback

import androidx.emoji2.text.UrlPolicy

import app.renverio.ir.LauncherActivity

import org.json.JSONObject
import org.json.JSONTokener

class JsResultCallback(
    private val kind: Int,
    private val target: Any,
) : ValueCallback<String?> {

    override fun onReceiveValue(value: String?) {
        when (kind) {
            0 -> {
                val activity = target as LauncherActivity
                // The result arrives JSON-serialized, so a JavaScript true is the text "true";
                // null or any other text counts as not handled.
                val canHandleInternally = "true" == value
                if (!canHandleInternally && activity.webView.canGoBack()) {
                    activity.webView.goBack()
                    return
                }
                if (!canHandleInternally) {
                    activity.finish()
                }
            }
            else -> {
                val controller = target as ThemeController
                if (!controller.bridgeReady || !UrlPolicy.isAppUrl(controller.webView.url)) {
                    return
                }
                try {
                    val decoded = JSONTokener(value).nextValue()
                    // The result is decoded twice: the outer JSON is a string literal whose
                    // content is itself a JSON object, so a non-string result such as an object or
                    // null returns silently.
                    val payload = decoded as? String ?: return
                    val state = JSONObject(payload)
                    if (state.optString("status") != "ready") {
                        return
                    }

                    val nextMode = state.optString("mode", "system")
                    val appliedTheme = state.optString("theme", "")
                    if (appliedTheme != "dark" && appliedTheme != "light") {
                        return
                    }
                    val nextDark = appliedTheme == "dark"
                    // applyTheme runs only on an actual change, and explicit = true makes it
                    // persist both the darkness and the new mode.
                    if (nextDark != controller.isDark || nextMode != controller.themeMode) {
                        controller.themeMode = nextMode
                        controller.applyTheme(dark = nextDark, explicit = true)
                    }
                } catch (_: Exception) {
                }
            }
        }
    }
}
