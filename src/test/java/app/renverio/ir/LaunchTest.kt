package app.renverio.ir

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** Starts LauncherActivity as the system does, with the network up or down. */
fun launch(online: Boolean = true, intent: Intent? = null): LauncherActivity = launchController(online, intent).get()

fun launchController(online: Boolean = true, intent: Intent? = null): ActivityController<LauncherActivity> {
    setOnline(online)
    val controller = if (intent == null) Robolectric.buildActivity(LauncherActivity::class.java)
        else Robolectric.buildActivity(LauncherActivity::class.java, intent)
    return controller.setup()
}

/** Gives the active network internet access, or takes it away. */
fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setNetworkCapabilities(
        cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also {
            if (online) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        },
    )
}

val LauncherActivity.web: ShadowWebView get() = shadowOf(webView)

fun idle(millis: Long) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)

/** Answers the page-ready script with "true" until the splash hands over to the page. */
fun LauncherActivity.pageReady() {
    web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
    repeat(2) {
        assertTrue(web.lastEvaluatedJavascript.startsWith("(() => navigator.onLine"))
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        idle(150)
    }
    idle(2000)
}

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun startLoadsStartUrlAndRevealsPageOnceReadyAndFullyDrawn() {
        val activity = launch()
        assertEquals("https://app.example/?pwa=true", activity.web.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.splashView.visibility)
        activity.pageReady()
        assertEquals(View.GONE, activity.splashView.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertTrue(activity.pageLoaded)
        // The next frame the window draws carries the report.
        activity.window.decorView.viewTreeObserver.dispatchOnDraw()
        assertTrue(activity.fullyDrawnReporter.reportedFullyDrawn)
    }
}
