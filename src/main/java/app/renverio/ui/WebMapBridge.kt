/*
 * Serves two roles for LauncherActivity. As an insets listener, it pads the splash and offline
 * screens by the system bar insets. As a web message listener, it takes navigation requests posted
 * by the page, opens a map-app chooser for a geo URI, and replies with the request id and whether
 * a chooser was started. Messages failing the frame, origin, visibility, focus or lifecycle
 * checks, or lacking a valid id, get no reply at all.
 */
package app.renverio.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.WebView

import androidx.lifecycle.Lifecycle

import app.renverio.ir.LauncherActivity
import app.renverio.ir.R

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.emoji2.text.UrlPolicy
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat

import java.util.regex.Pattern

import org.json.JSONObject

class WebMapBridge(
    private val activity: LauncherActivity,
) : OnApplyWindowInsetsListener, WebViewCompat.WebMessageListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // The insets are returned unconsumed, so other views can still apply them.
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        activity.findViewById<View>(R.id.splash_content).setPadding(
            bars.left, bars.top, bars.right, bars.bottom,
        )
        activity.findViewById<View>(R.id.offline_view).setPadding(
            bars.left, bars.top, bars.right, bars.bottom,
        )
        return insets
    }

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        origin: Uri,
        isMainFrame: Boolean,
        reply: JavaScriptReplyProxy,
    ) {
        // A request is accepted only from the main frame, as a string, with both the sender origin
        // and the current page URL passing UrlPolicy.isAppUrl, while the WebView is shown and
        // focused and the activity is resumed.
        if (
            !isMainFrame ||
            message.type != WebMessageCompat.TYPE_STRING ||
            !UrlPolicy.isAppUrl(origin.toString()) ||
            !UrlPolicy.isAppUrl(view.url) ||
            !view.isShown ||
            !view.hasWindowFocus() ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            return
        }

        val request = try {
            // Null data or malformed JSON drops the message without a reply.
            JSONObject(message.data ?: return)
        } catch (_: Exception) {
            return
        }
        // The id must match NAVIGATION_ID_PATTERN because it is echoed back for the page to match
        // the reply. For example, "nav-12" passes, while an empty or missing id ends handling.
        val navigationId = request.optString("id")
            .takeIf { NAVIGATION_ID_PATTERN.matcher(it).matches() }
            ?: return
        // Only JSON numbers count, so "48.8" sent as a string leaves latitude null; the reply is
        // still sent, with opened false.
        val latitude = request.opt("lat") as? Number
        val longitude = request.opt("lng") as? Number
        val destinationName = request.opt("name") as? String
        var opened = false

        if (latitude != null && longitude != null && destinationName != null) {
            val lat = latitude.toDouble()
            val lng = longitude.toDouble()
            // NaN, infinite or out-of-range coordinates and names over 160 characters skip the
            // launch.
            if (
                lat.isFinite() &&
                lng.isFinite() &&
                lat in -90.0..90.0 &&
                lng in -180.0..180.0 &&
                destinationName.length <= 160
            ) {
                // For example, lat 48.85, lng 2.35 and name "Cafe A" give
                // geo:48.85,2.35?q=48.85,2.35(Cafe%20A).
                val coordinates = "$lat,$lng"
                val geoUri = Uri.parse(
                    "geo:$coordinates?q=$coordinates(${Uri.encode(destinationName)})",
                )
                val navigationIntent = Intent(Intent.ACTION_VIEW, geoUri)
                val capableApps = activity.packageManager.queryIntentActivities(
                    navigationIntent,
                    PackageManager.MATCH_DEFAULT_ONLY,
                )
                // The chooser is started only when at least one activity resolves the geo intent.
                if (capableApps.isNotEmpty()) {
                    try {
                        activity.startActivity(
                            Intent.createChooser(
                                navigationIntent,
                                activity.getString(R.string.navigationChooserTitle),
                            ),
                        )
                        opened = true
                    } catch (_: ActivityNotFoundException) {
                        opened = false
                    } catch (_: SecurityException) {
                        opened = false
                    }
                }
            }
        }

        // Every request that passed the checks and had a valid id gets exactly one reply, whether
        // or not a map app opened.
        val resultPayload = JSONObject()
            .put("id", navigationId)
            .put("opened", opened)
            .toString()
        reply.postMessage(resultPayload)
    }

    private companion object {
        /**
         * matches() requires the whole id to be 1 to 80 ASCII letters, digits or hyphens.
         */
        private val NAVIGATION_ID_PATTERN =
            Pattern.compile("[a-zA-Z0-9-]{1,80}")
    }
}
