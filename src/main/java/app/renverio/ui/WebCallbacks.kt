/*
 * Serves three callback interfaces from one class, each casting delegate to the type it expects:
 * success results go to a ResultHandler, a permission result resumes a SpeechBridge, and web
 * messages trigger haptic feedback. The delegate must match the interface the instance is
 * registered for, or the cast throws ClassCastException.
 */
package app.renverio.ui

import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.webkit.WebView

import androidx.activity.result.ActivityResultCallback
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat

import com.google.android.gms.tasks.OnSuccessListener

import kotlin.jvm.internal.Ref

class WebCallbacks(val delegate: Any) :
    WebViewCompat.WebMessageListener, ActivityResultCallback<Any?>, OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        (delegate as ResultHandler).invoke(result)
    }

    override fun onActivityResult(result: Any?) {
        val speechBridge = delegate as SpeechBridge
        val granted = result as Boolean
        // Nothing happens without a pending language, and clearing it first means a repeated
        // result is ignored.
        val pending = speechBridge.pendingLanguage ?: return
        speechBridge.pendingLanguage = null
        if (granted) {
            speechBridge.startListening(pending)
        } else {
            speechBridge.sendEvent("error", error = "permission")
        }
    }

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        url: Uri,
        main: Boolean,
        reply: JavaScriptReplyProxy,
    ) {
        // The delegate here is a holder whose field element keeps the time of the last haptic pulse.
        val lastFeedback = delegate as Ref.LongRef
        // throttled haptic feedback for "confirm" messages from a visible, focused main frame
        if (
            main &&
            message.type == WebMessageCompat.TYPE_STRING &&
            message.data == "confirm" &&
            view.isShown &&
            view.hasWindowFocus()
        ) {
            val now = SystemClock.elapsedRealtime()
            // 300 ms throttle: with the last pulse at 1000, a message at 1250 is skipped and one
            // at 1300 fires.
            if (now - lastFeedback.element >= 300L) {
                lastFeedback.element = now
                view.performHapticFeedback(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // CONFIRM exists from API 30; older versions use VIRTUAL_KEY.
                        HapticFeedbackConstants.CONFIRM
                    } else {
                        HapticFeedbackConstants.VIRTUAL_KEY
                    },
                )
            }
        }
    }
}
