package app.renverio.ui

import androidx.activity.OnBackPressedCallback

import app.renverio.ir.LauncherActivity

/**
 * Asks the page first: it answers "true" when it cancels the back event; JsResultCallback kind 0
 * then goes back in history or finishes.
 */
class BackPressCallback(val activity: LauncherActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        activity.webView.evaluateJavascript(
            "(() => !document.dispatchEvent(new Event('renverio:back', { cancelable: true })))()",
            JsResultCallback(0, activity),
        )
    }
}
