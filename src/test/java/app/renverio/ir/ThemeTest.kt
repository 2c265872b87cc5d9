package app.renverio.ir

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.view.WindowCompat
import app.renverio.ui.JsResultCallback
import app.renverio.ui.NativeThemeBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    fun readyPageThemeIsAppliedPersistedAndRestoredOnNextStart() {
        val activity = launch()
        val window = activity.window
        val lightBars = window.navigationBarColor
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        val bridge = activity.web.getJavascriptInterface("RenverioNativeTheme") as NativeThemeBridge
        bridge.postTheme("""{"status":"ready","mode":"dark","theme":"dark"}""")
        idle(10)
        assertTrue(activity.themeSync.isDark)
        assertNotEquals(lightBars, window.navigationBarColor)
        assertEquals(window.navigationBarColor, activity.web.backgroundColor)
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        assertEquals("dark", prefs.getString("last_web_theme_mode", null))
        assertTrue(prefs.getBoolean("last_web_theme", false))

        val next = launch()
        assertEquals(R.style.Theme_Renverio_Splash_Dark, shadowOf(next).callGetThemeResId())
        assertTrue(next.themeSync.isDark)
    }

    @Test
    fun badNotReadyOrForeignThemeResultsChangeNothing() {
        val activity = launch()
        val theme = JsResultCallback(1, activity.themeSync)
        theme.onReceiveValue("{not json")
        theme.onReceiveValue("\"{\\\"status\\\":\\\"loading\\\",\\\"theme\\\":\\\"dark\\\"}\"")
        theme.onReceiveValue("\"{\\\"status\\\":\\\"ready\\\",\\\"theme\\\":\\\"blue\\\"}\"")
        theme.onReceiveValue(null)
        activity.webView.loadUrl("https://other.example/")
        theme.onReceiveValue("\"{\\\"status\\\":\\\"ready\\\",\\\"theme\\\":\\\"dark\\\"}\"")
        assertFalse(activity.themeSync.isDark)
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("last_web_theme_mode", null))
    }
}

@RunWith(RobolectricTestRunner::class)
class BackAndLinksTest {
    @Test
    fun backAsksThePageThenHistoryThenFinishes() {
        val activity = launch()
        fun back(answer: String?) {
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.web.lastEvaluatedJavascript.contains("renverio:back"))
            activity.web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }
        back("true")
        assertEquals(0, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(true)
        back("false")
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(false)
        back(null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deepLinkLoadsOnlyAppUrls() {
        val app = launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/x")))
        assertEquals("https://app.example/x", app.web.lastLoadedUrl)
        val other = launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")))
        assertEquals("https://app.example/?pwa=true", other.web.lastLoadedUrl)
    }

    @Test
    fun linksStayInTheAppOrOpenTheirMapAppOrAViewIntent() {
        val activity = launch()
        fun open(url: String) = LauncherActivity.launchUri(activity, Uri.parse(url))
        assertFalse(open("https://sub.app.example/page"))
        assertEquals("https://sub.app.example/page", activity.startUrl)
        val started = shadowOf(activity)
        assertTrue(open("https://waze.com/ul?ll=35.7,51.4"))
        assertEquals("com.waze", started.nextStartedActivity.`package`)
        // Google's search pages are not the maps app; they go out as a plain VIEW intent.
        assertTrue(open("https://www.google.com/search?q=x"))
        assertNull(started.nextStartedActivity.`package`)
        assertTrue(open("https://www.google.com/maps/place/x"))
        assertEquals("com.google.android.apps.maps", started.nextStartedActivity.`package`)
        for (url in listOf("http://app.example/", "https://evilapp.example/", "https://app.example.evil.com/")) {
            assertTrue(url, open(url))
        }
    }
}
