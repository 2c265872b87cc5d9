package app.renverio.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.IntentSender
import android.webkit.GeolocationPermissions
import android.webkit.WebView

import app.renverio.ir.LauncherActivity
import app.renverio.ir.`WebGeolocation$1`

class GeolocationController(
    val activity: LauncherActivity,
    webView: WebView,
) {
    val prefs = activity.getSharedPreferences("location_access", Context.MODE_PRIVATE)
    /**
     * The state callback refers back to this controller, which resetPendingState reads when
     * clearing a waiting prompt.
     */
    val locationState = LocationState(androidx.fragment.app.j_2(5, this))
    var pendingAction: y2.a_2? = null
    var permissionState: p2.b_2? = null
    var pendingResolution: b.g_2? = null

    /**
     * Registered during construction, so the controller must be created before the activity
     * starts.
     */
    val coarseLocationLauncher = activity.i(
        GeolocationResultCallback(this, 0),
        androidx.fragment.app.z_2(1),
    )
    val fineLocationLauncher = activity.i(
        GeolocationResultCallback(this, 1),
        androidx.fragment.app.z_2(3),
    )
    val resolutionLauncher = activity.i(
        GeolocationResultCallback(this, 2),
        androidx.fragment.app.z_2(3),
    )
    val settingsLauncher = activity.i(
        GeolocationResultCallback(this, 3),
        androidx.fragment.app.z_2(4),
    )

    init {
        activity.b.a(`WebGeolocation$1`(this))
        webView.settings.setGeolocationEnabled(true)
        webView.setWebChromeClient(GeolocationChromeClient(this))
    }

    /**
     * Cancels any running flow; bumping requestId makes late callbacks from the old request stale.
     */
    fun resetPendingState() {
        val hadPendingAction = pendingAction != null
        pendingAction = null
        val state = locationState
        val wasActive = state.active
        state.active = false
        state.requestId += 1L
        if (state.phase == CheckPhase.CHECKING) {
            state.phase = CheckPhase.IDLE
        }
        // an aborted check denies the permission prompt that is still waiting
        if (wasActive) {
            val owner = state.callback.c_2 as GeolocationController
            val pending = owner.permissionState
            owner.permissionState = null
            owner.pendingResolution = null
            owner.pendingAction = null
            if (pending != null) {
                val callback = pending.c as GeolocationPermissions.Callback?
                callback?.invoke(pending.b as String?, false, false)
            }
        }
        if (hadPendingAction) {
            // Only finished when an action was still queued, so an idle reset reports nothing.
            state.finish(false)
        }
    }

    companion object {
        @JvmStatic
        fun runOrDefer(controller: GeolocationController, action: y2.a_2) {
            val locationState = controller.locationState
            // Actions run only while the activity is at least resumed; otherwise they are queued
            // to run later.
            if (controller.activity.b.d.compareTo(androidx.lifecycle.m_2.RESUMED) >= 0) {
                try {
                    action.invoke()
                    return
                } catch (e: ActivityNotFoundException) {
                    // A launch that cannot start ends the flow as denied instead of leaving it
                    // waiting.
                    locationState.finish(false)
                    return
                } catch (e: SecurityException) {
                    locationState.finish(false)
                    return
                } catch (e: IntentSender.SendIntentException) {
                    locationState.finish(false)
                    return
                }
            }
            // A later call replaces any action queued earlier.
            controller.pendingAction = action
        }

        @JvmField
        val LOCATION_PERMISSIONS = arrayOf(
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
        )
    }
}
