package app.renverio.ir

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.view.HapticFeedbackConstants
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.DispatchTask
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.renverio.ui.SpeechBridge
import bridge.GoogleSignInInterface
import font.TypefaceTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Robolectric's WebView has no provider; these report message listeners and keep the ones added. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        val listeners = mutableMapOf<String, WebViewCompat.WebMessageListener>()

        @JvmStatic @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            listeners[name] = listener
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class BridgesTest {
    private val replies = mutableListOf<String>()
    private val reply = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { replies += message }
        override fun postMessage(message: ByteArray) {}
    }

    /** The page is shown and the window has focus, as it has on a device once the app is up. */
    private fun shownPage(): LauncherActivity =
        launchController().windowFocusChanged(true).get().also { it.pageReady() }

    @Test
    fun directionsOpenAGeoChooserAndAnswerTheirId() {
        val activity = shownPage()
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("geo:35.7,51.4?q=35.7,51.4(Azadi%20Tower)")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "maps"; name = "Maps" } },
        )
        val bridge = ShadowWebViewCompat.listeners.getValue("RenverioNativeDirections")
        val origin = Uri.parse("https://app.example")
        fun post(data: String) = bridge.onPostMessage(activity.webView, WebMessageCompat(data), origin, true, reply)
        post("""{"id":"trip-1","lat":35.7,"lng":51.4,"name":"Azadi Tower"}""")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("geo", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.data!!.scheme)
        assertEquals("""{"id":"trip-1","opened":true}""", replies.last())
        post("""{"id":"trip-2","lat":"north","lng":51.4,"name":"x"}""")
        assertEquals("""{"id":"trip-2","opened":false}""", replies.last())
        post("""{"id":"trip-3","lat":95,"lng":51.4,"name":"x"}""")
        assertEquals("""{"id":"trip-3","opened":false}""", replies.last())
        post("""{"id":"bad id!","lat":1,"lng":1,"name":"x"}""")
        post("not json")
        bridge.onPostMessage(activity.webView, WebMessageCompat("""{"id":"a","lat":1,"lng":1,"name":"x"}"""), Uri.parse("https://other.example"), true, reply)
        assertEquals(3, replies.size)
    }

    @Test
    fun insetsPadTheSplashAndOfflineViewsAndReachTheWebView() {
        val activity = launch()
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 2, 48)).build()
        var pageInsets: Insets? = null
        ViewCompat.setOnApplyWindowInsetsListener(activity.webView) { _, given ->
            given.also { pageInsets = it.getInsets(WindowInsetsCompat.Type.systemBars()) }
        }
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root_container), insets)
        assertEquals(Insets.of(1, 24, 2, 48), pageInsets)
        for (view in listOf(activity.splashView, activity.offlineView)) {
            assertEquals(listOf(1, 24, 2, 48), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
        }
    }

    @Test
    fun confirmMessagesGiveOneHapticPer300Millis() {
        val activity = shownPage()
        val feedback = ShadowWebViewCompat.listeners.getValue("RenverioNativeFeedback")
        val view = activity.webView
        SystemClock.sleep(300)
        fun post(data: String) = feedback.onPostMessage(view, WebMessageCompat(data), Uri.parse("https://app.example"), true, reply)
        post("other")
        assertEquals(-1, shadowOf(view).lastHapticFeedbackPerformed())
        post("confirm")
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(view).lastHapticFeedbackPerformed())
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        post("confirm")
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(view).lastHapticFeedbackPerformed())
        SystemClock.sleep(300)
        post("confirm")
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(view).lastHapticFeedbackPerformed())
    }

    @Test
    fun hapticsMessagesGiveOneHapticPerMillisecond() {
        val activity = shownPage()
        val haptics = ShadowWebViewCompat.listeners.getValue("RenverioNativeHaptics")
        val view = activity.webView
        fun post() = haptics.onPostMessage(view, WebMessageCompat(""), Uri.parse("https://app.example"), true, reply)
        post()
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed())
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        post()
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(view).lastHapticFeedbackPerformed())
        SystemClock.sleep(1)
        post()
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed())
    }

    @Test
    fun speechFallsBackToFaIrAndWaitsForTheMicrophonePermission() {
        val activity = launch()
        val service = ComponentName("speech", "Recognizer")
        shadowOf(activity.packageManager).addServiceIfNotPresent(service)
        shadowOf(activity.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val speech = activity.web.getJavascriptInterface("RenverioNativeSpeech") as SpeechBridge
        speech.start("english")
        assertEquals("fa-IR", speech.pendingLanguage)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("fa-IR", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertTrue(activity.web.lastEvaluatedJavascript.contains("\"type\":\"start\""))
        speech.start("en")
        assertEquals("en", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    @Test
    fun speechDeniedTellsThePage() {
        val activity = launch()
        (activity.web.getJavascriptInterface("RenverioNativeSpeech") as SpeechBridge).start("en")
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.web.lastEvaluatedJavascript.contains("\"error\":\"permission\""))
    }

    @Test
    fun signInChecksTheRequestAndAnswersThroughTheService() {
        val activity = launch()
        val signIn = activity.web.getJavascriptInterface("RenverioNativeSignIn") as GoogleSignInInterface
        signIn.signIn("""{"nonce":"","clientId":"123-abc.apps.googleusercontent.com"}""")
        assertTrue(activity.web.lastEvaluatedJavascript.contains("""{"status":"error","provider":"google"}"""))
        activity.webView.evaluateJavascript("", null)
        signIn.signIn("""{"nonce":"n-1","clientId":"not a client"}""")
        assertTrue(activity.web.lastEvaluatedJavascript.contains(""""status":"error""""))
        signIn.signIn("""{"nonce":"n-1","clientId":"123-abc.apps.googleusercontent.com"}""")
        idle(10)
        assertTrue(activity.web.lastEvaluatedJavascript.contains("""{"status":"cancelled","provider":"google"}"""))
    }

    @Test
    fun audioGateReleasesOnceAndKind4AppliesItsTypeface() {
        val activity = launch()
        assertTrue(activity.webView.settings.mediaPlaybackRequiresUserGesture)
        activity.releaseAudioGate()
        assertFalse(activity.webView.settings.mediaPlaybackRequiresUserGesture)
        assertEquals("window.__renverioNativeAudioGate?.release?.();", activity.web.lastEvaluatedJavascript)
        activity.webView.evaluateJavascript("", null)
        activity.releaseAudioGate()
        assertEquals("", activity.web.lastEvaluatedJavascript)

        val text = TextView(activity)
        DispatchTask(TypefaceTarget(text), Typeface.MONOSPACE, 4).run()
        assertEquals(Typeface.MONOSPACE, text.typeface)
    }
}
