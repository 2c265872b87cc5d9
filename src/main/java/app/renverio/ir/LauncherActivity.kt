/*
 * Hosts the web front end in a WebView behind an animated in-layout splash, picking the start
 * theme from a saved preference and the start URL from the launching intent. onCreate sets up the
 * WebView settings, cookie rules, message listeners for haptics and directions, and a
 * document-start script that holds back media until releaseAudioGate runs; onSplashFinished
 * triggers that release. Each load is tagged with loadGeneration: showOfflineState and
 * recheckConnection bump it and clear mainHandler, so checkPageReady work from an older load is
 * dropped. onStart and onStop pair up theme polling, WebView resume and pause, and a network
 * callback, and onDestroy tears all of these down before destroying the WebView.
 */
package app.renverio.ir

import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.PathInterpolator
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.emoji2.text.UrlPolicy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import app.renverio.ui.BackPressCallback
import app.renverio.ui.GeolocationController
import app.renverio.ui.NetworkStateCallback
import app.renverio.ui.OfflineRetryTask
import app.renverio.ui.ScriptResultCallback
import app.renverio.ui.ThemeController
import app.renverio.ui.ViewAnimatorListener
import app.renverio.ui.WebMapBridge
import app.renverio.ui.LauncherWebViewClient
import app.renverio.ui.PageMessageBridge
import app.renverio.ui.SpeechBridge

import java.util.Locale

/**
 * JavaScript is turned on in onCreate, and this lint suppression covers that setting.
 */
@SuppressLint("SetJavaScriptEnabled")
class LauncherActivity : ComponentActivity() {
    /**
     * Wall-clock time captured in onCreate right after the splash layout is set.
     */
    var startTimeMillis: Long = 0L
    /**
     * Only onSplashFinished sets this, and once it is true checkPageReady returns at once.
     */
    var pageLoaded = false
    /**
     * Bumped whenever a load is abandoned or restarted; checkPageReady compares its generation
     * argument against this value, so work tagged with an earlier number does nothing.
     */
    var loadGeneration = 0

    lateinit var splashView: View
    lateinit var offlineView: View
    lateinit var offlineStatus: TextView
    lateinit var retryButton: Button
    lateinit var webView: WebView
    lateinit var geolocation: GeolocationController
    /**
     * Shared queue for delayed UI work; showOfflineState and recheckConnection clear every pending
     * message on it, not only their own.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only between a registration in onStart and the next unregisterNetworkCallback.
     */
    var networkCallback: NetworkStateCallback? = null
    /**
     * Replaced in onCreate by the resolved target and by launchUri for in-app URIs;
     * recheckConnection reloads whatever value it holds at that moment.
     */
    var startUrl: String = "https://app.example/?pwa=true"
    lateinit var themeSync: ThemeController
    lateinit var speechBridge: SpeechBridge
    /**
     * Ensures that releaseAudioGate runs its body at most once.
     */
    var audioGateReleased = false
    /**
     * Removes the document-start audio script; it stays null when that feature is unsupported, and
     * it is nulled after release or destroy.
     */
    var audioGateReleaser: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        // Returning false lets the system splash go at once, so the layout's own splash view
        // carries the intro animation.
        splashScreen.setKeepOnScreenCondition { false }
        
        // سنکرون سازی تم اولیه بر اساس آخرین ذخیره شده در بازدید قبلی
        val prefs = getPreferences(MODE_PRIVATE)
        // Any stored value other than "dark" or "light", including the "system" default, follows
        // the device night mode below.
        val lastMode = prefs.getString("last_web_theme_mode", "system") ?: "system"
        
        val isNightSystem = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        val isNightActualized = when (lastMode) {
            "dark" -> true
            "light" -> false
            else -> isNightSystem
        }

        // The theme has to be set before super.onCreate and setContentView so the inflated splash
        // uses these colors.
        if (isNightActualized) {
            setTheme(R.style.Theme_Renverio_Splash_Dark)
        } else {
            setTheme(R.style.Theme_Renverio_Splash_Light)
        }
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        // Edge-to-edge: draw behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Cutout modes exist only from API 28; SHORT_EDGES lets content extend into a cutout on
        // the screen's short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        setContentView(R.layout.activity_splash)
        // Holds back the fully drawn report until onSplashFinished calls removeReporter.
        fullyDrawnReporter.addReporter()

        val rootContainer = findViewById<View>(R.id.root_container)
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, WebMapBridge(this))
        startTimeMillis = System.currentTimeMillis()
        splashView = findViewById(R.id.splash_content)
        offlineView = findViewById(R.id.offline_view)
        retryButton = findViewById(R.id.offline_retry)
        offlineStatus = findViewById(R.id.offline_status)
        webView = findViewById(R.id.web_view)
        
        themeSync = ThemeController(this, webView)
        speechBridge = SpeechBridge(this, webView)
        geolocation = GeolocationController(this, webView)

        PageMessageBridge(this, webView)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The listener lambda captures this variable, so its value persists across messages
            // for the life of this activity.
            var lastHapticAt = -1L
            WebViewCompat.addWebMessageListener(
                webView,
                "RenverioNativeHaptics",
                setOf("https://app.example"),
            ) { view, _, _, _, _ ->
                val now = SystemClock.uptimeMillis()
                // A second message in the same uptime millisecond is dropped, so a burst gives one
                // vibration; messages one millisecond apart each still vibrate.
                if (now != lastHapticAt) {
                    lastHapticAt = now
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                }
            }
        }

        // This second WebMapBridge instance is separate from the insets listener; it receives
        // messages posted to the directions channel from the main origin or any of its subdomains.
        val nativeDirectionsBridge = WebMapBridge(this)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "RenverioNativeDirections",
                setOf("https://app.example", "https://*.app.example"),
                nativeDirectionsBridge,
            )
        }

        findViewById<TextView>(R.id.splash_version).text = "v2.0.4"
        // Retry goes through recheckConnection, which disables the button while its delayed check
        // runs.
        retryButton.setOnClickListener {
            recheckConnection()
        }

        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isHapticFeedbackEnabled = true
        webView.setOnLongClickListener { true } // Block the WebView context menu on long press

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // File and content access are off and mixed content is refused, so an https page
            // cannot pull in plain-http subresources.
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Media stays gated until releaseAudioGate() lifts this requirement.
            mediaPlaybackRequiresUserGesture = true
            javaScriptCanOpenWindowsAutomatically = false
            // Appends a token to WebView's default agent string; if the default is null, the
            // prefix is empty.
            userAgentString = "${userAgentString ?: ""} Renverio/2.0.4"
        }

        val webCookieManager = CookieManager.getInstance()
        webCookieManager.setAcceptCookie(true)
        // Third-party cookies are refused for this WebView only; first-party cookies are accepted.
        webCookieManager.setAcceptThirdPartyCookies(webView, false)

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The script is injected into every origin before page scripts run. Until release, it
            // intercepts HTMLMediaElement.play and capture-phase play events to pause and queue
            // media, and it suspends each new AudioContext. Release then replays the queued media
            // and resumes suspended contexts. The window flag stops a second injection in the same
            // document from wrapping again.
            val audioGateScript = """
                (() => {
                  if (window.__renverioNativeAudioGate) return;
                  let released = false;
                  const pendingMedia = new Set();
                  const contexts = new Set();
                  const originalPlay = HTMLMediaElement.prototype.play;

                  HTMLMediaElement.prototype.play = function(...args) {
                    if (released) return originalPlay.apply(this, args);
                    pendingMedia.add(this);
                    try { this.pause(); } catch (_) {}
                    return Promise.resolve();
                  };

                  document.addEventListener('play', event => {
                    const media = event.target;
                    if (!released && media instanceof HTMLMediaElement) {
                      pendingMedia.add(media);
                      try { media.pause(); } catch (_) {}
                    }
                  }, true);

                  const NativeAudioContext = window.AudioContext || window.webkitAudioContext;
                  if (NativeAudioContext) {
                    const GatedAudioContext = function(...args) {
                      const context = Reflect.construct(NativeAudioContext, args, GatedAudioContext);
                      contexts.add(context);
                      if (!released && context.state !== 'closed') {
                        Promise.resolve(context.suspend()).catch(() => {});
                      }
                      return context;
                    };
                    GatedAudioContext.prototype = NativeAudioContext.prototype;
                    Object.setPrototypeOf(GatedAudioContext, NativeAudioContext);
                    if (window.AudioContext) window.AudioContext = GatedAudioContext;
                    if (window.webkitAudioContext) window.webkitAudioContext = GatedAudioContext;
                  }

                  window.__renverioNativeAudioGate = {
                    release() {
                      if (released) return;
                      released = true;
                      pendingMedia.forEach(media => {
                        try {
                          const result = originalPlay.call(media);
                          if (result && typeof result.catch === 'function') result.catch(() => {});
                        } catch (_) {}
                      });
                      pendingMedia.clear();
                      contexts.forEach(context => {
                        if (context.state === 'suspended') {
                          Promise.resolve(context.resume()).catch(() => {});
                        }
                      });
                    }
                  };
                })();
            """.trimIndent()
            // Removing this handler stops injection into later documents but does not undo the
            // script in the current one, which is why releaseAudioGate also calls release inside
            // the page.
            val scriptHandler = WebViewCompat.addDocumentStartJavaScript(webView, audioGateScript, setOf("*"))
            audioGateReleaser = { scriptHandler.remove() }
        }

        webView.webViewClient = LauncherWebViewClient(this)

        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))

        val brandLogo = findViewById<BrandMarkView>(R.id.logo_mark)
        val brandTexts = listOf<View>(
            findViewById(R.id.splash_lockup),
            findViewById(R.id.splash_tagline),
            findViewById(R.id.splash_footer),
        )
        // The animator check exists only from API 26, so earlier devices always animate.
        val reducedMotion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ValueAnimator.areAnimatorsEnabled()
        
        if (!reducedMotion) {
            val cubicEase = AnimationUtils.loadInterpolator(this, R.interpolator.ease_emphasized)
            // 8dp converted to pixels, for example 24px at density 3.
            val slidePx = 8f * resources.displayMetrics.density
            // Each text starts hidden and shifted down, then fades and rises over 320ms, with
            // start delays of 0, 60 and 120ms for the three views.
            brandTexts.forEachIndexed { index, view ->
                view.alpha = 0f
                view.translationY = slidePx
                view.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(index * 60L)
                    .setDuration(320L)
                    .setInterpolator(cubicEase)
                    .start()
            }

            // Cancels any earlier logo animation and zeroes its progress so the mark draws from
            // empty.
            brandLogo.animator?.cancel()
            brandLogo.pathProgress = 0f
            brandLogo.circleScale = 0f

            val markEase = PathInterpolator(0.2f, 0.9f, 0.25f, 1f)
            val stroke = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 550L
                interpolator = markEase
                addUpdateListener(ViewAnimatorListener(brandLogo, 0))
            }
            // The dot scale overshoots to 1.25 at 60% of its run and settles at 1. With the 380ms
            // delay it peaks near 530ms and ends at 630ms, which is 80ms after the 550ms stroke
            // finishes.
            val dot = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofKeyframe(
                    "dotScale",
                    Keyframe.ofFloat(0f, 0f),
                    Keyframe.ofFloat(0.60f, 1.25f),
                    Keyframe.ofFloat(1f, 1f),
                ),
            ).apply {
                startDelay = 380L
                duration = 250L
                interpolator = markEase
                addUpdateListener(ViewAnimatorListener(brandLogo, 1))
            }
            val set = AnimatorSet().apply {
                playTogether(stroke, dot)
            }
            set.start()
            // Kept on the view so a later run can cancel it, as done above.
            brandLogo.animator = set
        }

        // Dynamic URL resolution from deep link/intent
        val data = intent.data
        // The intent URI is used only if UrlPolicy.isAppUrl accepts it; otherwise the default start page
        // loads.
        val target = data?.takeIf {
            UrlPolicy.isAppUrl(it.toString())
        }?.toString()
            ?: "https://app.example/?pwa=true"
        startUrl = target
        // If the device is offline at launch, the offline screen appears after 900ms rather than
        // at once; any removeCallbacksAndMessages on mainHandler before then cancels it.
        if (hasInternetConnection()) {
            webView.loadUrl(target)
        } else {
            mainHandler.postDelayed({ showOfflineState() }, 900L)
        }
    }

    /**
     * Only the active network's INTERNET capability is checked. The result is false when there is
     * no active network or no capabilities, and it does not prove the network is actually
     * reachable.
     */
    fun hasInternetConnection(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Order matters: the setting is relaxed first so later plays need no gesture, then the
     * injection is removed so new documents load ungated, and finally the current page's gate is
     * released. Optional chaining makes that call do nothing if the gate was never installed.
     */
    fun releaseAudioGate() {
        if (audioGateReleased) return
        audioGateReleased = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        audioGateReleaser?.invoke()
        audioGateReleaser = null
        webView.evaluateJavascript(
            "window.__renverioNativeAudioGate?.release?.();",
            null,
        )
    }

    /** Runs once the splash has faded: the page counts as loaded and the start is fully drawn. */
    fun onSplashFinished() {
        pageLoaded = true
        releaseAudioGate()
        // Balances the addReporter call in onCreate, which lets the fully drawn report go out.
        fullyDrawnReporter.removeReporter()
    }

    fun resetRetryButton() {
        retryButton.text = getString(R.string.offlineRetry)
        retryButton.isEnabled = true
    }

    fun showOfflineState() {
        // Invalidates any in-flight readiness check and drops every pending mainHandler post,
        // including the delayed offline call from onCreate.
        loadGeneration++
        mainHandler.removeCallbacksAndMessages(null)
        splashView.visibility = View.GONE
        webView.visibility = View.INVISIBLE
        offlineStatus.text = getString(R.string.offlineEyebrow)
        resetRetryButton()
        // If the offline view is already showing, only the texts and button are refreshed and the
        // fade does not restart.
        if (offlineView.visibility == View.VISIBLE) return

        // With animators disabled, show the offline view at once instead of fading it in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ValueAnimator.areAnimatorsEnabled()
        ) {
            offlineView.alpha = 1f
            offlineView.visibility = View.VISIBLE
        } else {
            offlineView.alpha = 0f
            offlineView.visibility = View.VISIBLE
            offlineView.animate().alpha(1f).setDuration(240L).start()
        }
    }

    fun recheckConnection() {
        retryButton.isEnabled = false
        retryButton.text = getString(R.string.offlineChecking)
        offlineStatus.text = getString(R.string.offlineEyebrow)
        // The 350ms delay keeps the checking label on screen before the result is known.
        mainHandler.postDelayed({
            if (hasInternetConnection()) {
                // On success the flow takes a new generation, clears pending posts, brings back
                // the splash with the WebView hidden, and reloads startUrl.
                loadGeneration++
                mainHandler.removeCallbacksAndMessages(null)
                offlineView.visibility = View.GONE
                splashView.visibility = View.VISIBLE
                webView.visibility = View.GONE
                webView.loadUrl(startUrl)
            } else {
                OfflineRetryTask(1, this).run()
            }
        }, 350L)
    }

    /**
     * Helpers and callbacks are stopped first so nothing more reaches the WebView. The custom
     * client is then swapped for a plain WebViewClient before destroy, so any late load events go
     * to the default client instead of this activity.
     */
    override fun onDestroy() {
        geolocation.resetPendingState()
        themeSync.bridgeReady = false
        themeSync.handler.removeCallbacks(themeSync.themePoll)
        speechBridge.stop()
        unregisterNetworkCallback()
        mainHandler.removeCallbacksAndMessages(null)
        audioGateReleaser?.invoke()
        audioGateReleaser = null
        webView.stopLoading()
        webView.webViewClient = WebViewClient()
        webView.destroy()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        webView.onResume()
        themeSync.bridgeReady = true
        // Removing before posting keeps at most one themePoll run pending.
        themeSync.handler.removeCallbacks(themeSync.themePoll)
        themeSync.handler.post(themeSync.themePoll)
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback = NetworkStateCallback(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The default network callback needs API 24; below that, a request for any
                // internet-capable network is used. Registration errors are swallowed while
                // networkCallback stays set, and unregisterNetworkCallback handles that case with
                // its own catch.
                cm.registerDefaultNetworkCallback(networkCallback!!)
            } else {
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                cm.registerNetworkCallback(request, networkCallback!!)
            }
        } catch (_: Exception) {
        }
    }

    override fun onStop() {
        themeSync.bridgeReady = false
        themeSync.handler.removeCallbacks(themeSync.themePoll)
        speechBridge.stop()
        webView.onPause()
        unregisterNetworkCallback()
        super.onStop()
    }

    /**
     * Returns when nothing is registered, and clears the field even if unregistering throws.
     */
    fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        }
        networkCallback = null
    }

    /**
     * Returns early for a stale generation, a loaded page, or a finishing or destroyed activity.
     * The script yields true only when the page is online, the document is complete, the body has
     * at least one child, and fonts are loaded or the fonts API is absent. The result goes to
     * ScriptResultCallback along with the same generation and attempt count.
     */
    fun checkPageReady(generation: Int, attempts: Int) {
        if (generation != loadGeneration || pageLoaded ||
            isFinishing || isDestroyed
        ) return
        webView.evaluateJavascript(
            "(() => navigator.onLine && " +
                "document.readyState === 'complete' && " +
                "document.body !== null && " +
                "document.body.children.length > 0 && " +
                "(!document.fonts || document.fonts.status === 'loaded'))()",
            ScriptResultCallback(generation, attempts, this),
        )
    }

    companion object {
        @JvmStatic
        @SuppressLint("UnsafeIntentLaunch")
        fun launchUri(activity: LauncherActivity, uri: Uri): Boolean {
            if (UrlPolicy.isAppUrl(uri.toString())) {
                activity.startUrl = uri.toString()
                return false
            }
            // Only https URIs are mapped, by lowercased host, to a package name; other schemes
            // skip straight to the generic intent.
            val mappingApp = if (uri.scheme == "https") {
                when (uri.host?.lowercase(Locale.US)) {
                    "nshn.ir" -> "org.rajman.neshan.traffic.tehran.navigator"
                    "maps.google.com", "www.google.com" -> "com.google.android.apps.maps"
                    "waze.com", "www.waze.com" -> "com.waze"
                    else -> null
                }
            } else {
                null
            }
            if (mappingApp != null) {
                val isGmapUrl = (uri.host == "www.google.com")
                // The host compared here qualifies only under a /maps/ path, so a /search URI on
                // it skips the package-bound intent and goes to the generic ACTION_VIEW below.
                if (!isGmapUrl || uri.path?.startsWith("/maps/") == true) {
                    // If the target package is missing or refuses the intent, these exceptions
                    // fall through to the unrestricted intent.
                    try {
                        val appIntent = Intent(Intent.ACTION_VIEW, uri).setPackage(mappingApp)
                        activity.startActivity(appIntent)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        // Fall through
                    } catch (e: SecurityException) {
                        // Fall through
                    }
                }
            }
            // Any failure here is ignored, and the method still returns true.
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Exception) {
            }
            return true
        }
    }

}
