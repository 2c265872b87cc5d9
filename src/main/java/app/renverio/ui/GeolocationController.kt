/*
 * Connects a WebView's geolocation requests to the activity's permission and location-settings
 * flows. The constructor enables geolocation, installs GeolocationChromeClient, adds a resume
 * observer and registers four result launchers, each routed to GeolocationResultCallback with its
 * own index from 0 to 3. Because registerForActivityResult is used, the controller must be built
 * before the activity reaches STARTED. The fields pendingAction, permissionState,
 * pendingResolution and locationState hold the flow in progress: runOrDefer runs a step or stores
 * it, and resetPendingState abandons the flow.
 */
package app.renverio.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.IntentSender
import android.webkit.GeolocationPermissions
import android.webkit.WebView

import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle

import app.renverio.ir.LauncherActivity
import app.renverio.ir.GeolocationResumeObserver

class GeolocationController(
    val activity: LauncherActivity,
    webView: WebView,
) {
    val prefs = activity.getSharedPreferences("location_access", Context.MODE_PRIVATE)
    /**
     * resetPendingState later reaches controller fields through this callback's owner.
     */
    val locationState = LocationState(LocationStateCallback(this))
    var pendingAction: (() -> Unit)? = null
    var permissionState: PendingPrompt? = null
    var pendingResolution: IntentSenderRequest? = null

    val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        GeolocationResultCallback(this, 0),
    )
    val fineLocationLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
        GeolocationResultCallback(this, 1),
    )
    val resolutionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
        GeolocationResultCallback(this, 2),
    )
    val settingsLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        GeolocationResultCallback(this, 3),
    )

    init {
        activity.lifecycle.addObserver(GeolocationResumeObserver(this))
        webView.settings.setGeolocationEnabled(true)
        webView.setWebChromeClient(GeolocationChromeClient(this))
    }

    fun resetPendingState() {
        val hadPendingAction = pendingAction != null
        pendingAction = null
        val state = locationState
        val wasActive = state.active
        state.active = false
        // Raising requestId makes late callbacks stale: a LocationResolutionCallback created with
        // id 4 is ignored once the id becomes 5.
        state.requestId += 1L
        if (state.phase == CheckPhase.CHECKING) {
            state.phase = CheckPhase.IDLE
        }
        // an aborted check denies the permission prompt that is still waiting
        if (wasActive) {
            val owner = state.callback.owner
            val pending = owner.permissionState
            owner.permissionState = null
            owner.pendingResolution = null
            owner.pendingAction = null
            if (pending != null) {
                // Calls the waiting prompt's callback with allow false and retain false, denying
                // the origin without remembering the choice.
                pending.callback?.invoke(pending.origin, false, false)
            }
        }
        // finish(false) runs only when a deferred action was discarded.
        if (hadPendingAction) {
            state.finish(false)
        }
    }

    companion object {
        @JvmStatic
        fun runOrDefer(controller: GeolocationController, action: () -> Unit) {
            val locationState = controller.locationState
            // RESUMED is the highest lifecycle state, so this holds only while resumed; otherwise
            // the action replaces any earlier deferred one.
            if (controller.activity.lifecycle.currentState.compareTo(Lifecycle.State.RESUMED) >= 0) {
                try {
                    action.invoke()
                    return
                } catch (e: ActivityNotFoundException) {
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
            controller.pendingAction = action
        }

        @JvmField
        val LOCATION_PERMISSIONS = arrayOf(
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
        )
    }
}
