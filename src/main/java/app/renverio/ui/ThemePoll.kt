package app.renverio.ui

/** Reads the page's theme state into JsResultCallback, then polls again while the bridge is ready. */
class ThemePoll(val controller: ThemeController) : Runnable {
    override fun run() {
        if (!controller.bridgeReady) return
        controller.webView.evaluateJavascript(
            "(() => document.documentElement.dataset.renverioTheme ?? null)()",
            JsResultCallback(1, controller),
        )
        controller.handler.postDelayed(this, 1000L)
    }
}
