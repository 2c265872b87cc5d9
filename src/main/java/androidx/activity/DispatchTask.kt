package androidx.activity

import android.content.pm.PackageManager
import android.graphics.Typeface
import android.view.View
import androidx.core.content.ContextCompat
import androidx.emoji2.text.LayerController
import androidx.emoji2.text.UrlPolicy
import androidx.lifecycle.coroutineScope
import app.renverio.ir.LauncherActivity
import bridge.GoogleSignInBridge
import bridge.GoogleSignInInterface
import app.renverio.ui.SpeechBridge
import font.TypefaceTarget
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import org.json.JSONObject
import transition.TransitionListener

// A runnable whose work is chosen by kind.
class DispatchTask(val target: Any?, val arg: Any?, val kind: Int) :
    Runnable {

    /**
     * The kind is fixed at 2, and jsInterface is not stored.
     */
    constructor(target: GoogleSignInBridge?, jsInterface: GoogleSignInInterface?, arg: String?) : this(target, arg, 2)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as ComponentActivity
                // ReportingAction posts this when it runs off the main thread, so the observer is
                // added on the main thread.
                val dispatcher = arg as OnBackPressedDispatcher
                activity.lifecycleRegistry.addObserver(ReportCallback(dispatcher, activity))
                return
            }
            1 -> {
                val view = target as View
                val activity = arg as LauncherActivity

                // The view is hidden with its alpha restored to 1, then the web view fades to
                // opaque over 220 ms.
                view.visibility = View.GONE
                view.alpha = 1.0f

                activity.splashView.visibility = View.GONE
                activity.onSplashFinished()

                val animate = activity.webView.animate()
                animate.alpha(1.0f).setDuration(220L).start()
                return
            }
            2 -> {
                val signInBridge = target as GoogleSignInBridge
                val str = arg as String?
                if (UrlPolicy.allowsSignIn(signInBridge.webView.url)) {
                    // Null or malformed JSON gives a null object, so both fields become empty and
                    // the request fails the check below.
                    val jsonObject = try {
                        JSONObject(str ?: "")
                    } catch (th: Throwable) {
                        null
                    }
                    // optString returns an empty string for a missing key, which the nonce check
                    // rejects.
                    val nonce = jsonObject?.optString("nonce") ?: ""
                    val clientId = jsonObject?.optString("clientId") ?: ""
                    // An empty or oversized nonce or a malformed client id is rejected.
                    if (nonce.length == 0 || nonce.length > 256 || !GoogleSignInBridge.CLIENT_ID_PATTERN.matches(clientId)) {
                        signInBridge.sendResult("error", provider = "google")
                        return
                    }
                    // While a sign-in job is active, a new request is dropped without sending any
                    // result.
                    val job = signInBridge.signInJob
                    if (job != null && job.isActive) {
                        return
                    }
                    // The job runs in the lifecycle's scope, so it is cancelled when the lifecycle
                    // is destroyed.
                    signInBridge.signInJob = signInBridge.activity.lifecycleRegistry.coroutineScope.launch {
                        signInBridge.signIn(clientId, nonce)
                    }
                    return
                }
                return
            }
            3 -> {
                val speechBridge = target as SpeechBridge
                val str = arg as String?
                if (UrlPolicy.allowsSpeech(speechBridge.webView.url)) {
                    // A malformed or missing language tag falls back to fa-IR.
                    var lang = str
                    // A tag needs a 2–3 letter first part plus optional 2–8 character parts. "en"
                    // and "fa-IR" pass, "english" does not.
                    if (lang == null || !Pattern.compile("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*").matcher(lang).matches()) {
                        lang = "fa-IR"
                    }
                    val activity = speechBridge.activity
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        speechBridge.startListening(lang)
                    } else {
                        // Without the permission, the language is kept in pendingLanguage and the
                        // permission request is launched.
                        speechBridge.pendingLanguage = lang
                        speechBridge.permissionLauncher.launch("android.permission.RECORD_AUDIO")
                    }
                    return
                }
                return
            }
            4 -> {
                (target as TypefaceTarget).applyTypeface(arg as Typeface)
                return
            }
            else -> {
                // Any kind other than 0 to 4 lands here. The content view is raised before the
                // controller is told.
                val holder = target as TransitionListener
                val controller = holder.controller as LayerController
                val contentView = controller.contentView()
                contentView.bringToFront()
                controller.onBroughtToFront()
                return
            }
        }
    }
}
