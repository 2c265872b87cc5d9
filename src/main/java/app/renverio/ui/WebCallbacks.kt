package app.renverio.ui

import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.webkit.WebView

class WebCallbacks(val delegate: Any) : b1.b_2, b.b_2, n2.d_2 {
    override fun a(p1: Any?) {
        (delegate as ResultHandler).invoke(p1)
    }

    override fun f(p1: Any?) {
        val activity = delegate as WebBridge
        val granted = p1 as Boolean
        // Consumes the pending request once; a second result with nothing pending is ignored.
        val pending = activity.pendingRequest ?: return
        activity.pendingRequest = null
        if (granted) {
            activity.handleRequest(pending)
        } else {
            // A denial is reported to the page as a permission error rather than silently dropped.
            WebBridge.sendEvent(activity, "error", null, "permission", 2)
        }
    }

    override fun b(
        view: WebView,
        request: b1.a_2,
        url: Uri,
        main: Boolean,
        callback: c1.g_2,
    ) {
        // The delegate here is a holder whose field b keeps the time of the last haptic pulse.
        val lastFeedback = delegate as kotlin.jvm.internal.l_2
        // throttled haptic feedback for "confirm" messages from a visible, focused main frame
        if (
            main &&
            request.a == 0 &&
            request.a() == "confirm" &&
            view.isShown &&
            view.hasWindowFocus()
        ) {
            val now = SystemClock.elapsedRealtime()
            // At most one pulse per 300 ms; a burst of confirm messages produces a single
            // vibration.
            if (now - lastFeedback.b >= 300L) {
                lastFeedback.b = now
                view.performHapticFeedback(
                    if (Build.VERSION.SDK_INT >= 30) {
                        HapticFeedbackConstants.CONFIRM
                    } else {
                        HapticFeedbackConstants.VIRTUAL_KEY
                    },
                )
            }
        }
    }
}
