package app.renverio.ir

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @Test
    fun offlineScreenRetriesUntilTheNetworkIsBackAndKeepsTheDeepLink() {
        val activity = launch(online = false, intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/x")))
        assertNull(activity.web.lastLoadedUrl)
        idle(900)
        assertEquals(View.VISIBLE, activity.offlineView.visibility)
        assertEquals(View.GONE, activity.splashView.visibility)

        activity.retryButton.performClick()
        assertEquals(activity.getString(R.string.offlineChecking), activity.retryButton.text)
        idle(350)
        assertEquals(activity.getString(R.string.offlineStillDisconnected), activity.offlineStatus.text)
        assertEquals(activity.getString(R.string.offlineRetry), activity.retryButton.text)

        setOnline(true)
        activity.retryButton.performClick()
        idle(350)
        assertEquals("https://app.example/x", activity.web.lastLoadedUrl)
        assertEquals(View.GONE, activity.offlineView.visibility)
        assertEquals(View.VISIBLE, activity.splashView.visibility)
    }

    @Test
    fun networkCallbackLivesWhileStartedAndReactsToLossAndReturn() {
        val controller = launchController()
        val activity = controller.get()
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        val callback = activity.networkCallback!!
        setOnline(false)
        callback.onLost(cm.activeNetwork!!)
        idle(10)
        assertEquals(View.VISIBLE, activity.offlineView.visibility)
        setOnline(true)
        activity.webView.loadUrl("about:blank")
        callback.onAvailable(cm.activeNetwork!!)
        idle(400)
        assertEquals("https://app.example/?pwa=true", activity.web.lastLoadedUrl)
        controller.stop()
        assertEquals(0, shadowOf(cm).networkCallbacks.size)
    }
}
