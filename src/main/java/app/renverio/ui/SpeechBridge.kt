package app.renverio.ui

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.activity.DispatchTask
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import app.renverio.ir.LauncherActivity

import org.json.JSONObject

/**
 * "RenverioNativeSpeech": the page asks for speech in a language; results and errors come back as
 * a renverio:speech event.
 */
class SpeechBridge(val activity: LauncherActivity, val webView: WebView) : RecognitionListener {
    var pendingLanguage: String? = null
    var recognizer: SpeechRecognizer? = null

    // Registered before the activity starts, as result launchers must be.
    @Suppress("UNCHECKED_CAST")
    val permissionLauncher: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        WebCallbacks(this) as ActivityResultCallback<Boolean>,
    )

    init {
        webView.addJavascriptInterface(this, "RenverioNativeSpeech")
    }

    @JavascriptInterface
    fun start(lang: String?) {
        activity.runOnUiThread(DispatchTask(this, lang, 3))
    }

    fun startListening(lang: String) {
        stop()
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            sendEvent("error", error = "unavailable")
            return
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity).also {
            it.setRecognitionListener(this)
            it.startListening(intent)
        }
        sendEvent("start", lang = lang)
    }

    fun stop() {
        recognizer?.destroy()
        recognizer = null
    }

    fun sendEvent(type: String, text: String? = null, error: String? = null, lang: String? = null) {
        val detail = JSONObject().put("type", type).put("text", text).put("error", error).put("lang", lang)
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('renverio:speech', { detail: $detail }));",
            null,
        )
    }

    override fun onResults(results: Bundle?) {
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
        sendEvent("result", text = text ?: "")
        stop()
    }

    override fun onError(error: Int) {
        sendEvent("error", error = error.toString())
        stop()
    }

    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
