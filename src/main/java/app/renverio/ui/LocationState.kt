package app.renverio.ui

import android.webkit.GeolocationPermissions

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority

enum class CheckPhase { IDLE, CHECKING }

enum class CheckResult { AVAILABLE, RESOLVABLE, UNAVAILABLE }

/** The page's prompt that waits for an answer. */
class PendingPrompt(val origin: String?, val callback: GeolocationPermissions.Callback?)

/** Ties a LocationState to the controller that owns it. */
class LocationStateCallback(val owner: GeolocationController)

/** One geolocation request at a time: its id, phase, and the answer to the page's prompt. */
class LocationState(val callback: LocationStateCallback) {
    var active = false
    var requestId = 0L
    var phase = CheckPhase.IDLE

    /** Answers the waiting prompt once and ends the request. */
    fun finish(allowed: Boolean) {
        active = false
        phase = CheckPhase.IDLE
        val owner = callback.owner
        val pending = owner.permissionState ?: return
        owner.permissionState = null
        pending.callback?.invoke(pending.origin, allowed, false)
    }

    /** With the permission held, asks Play services whether location is switched on. */
    fun checkSettings() {
        val owner = callback.owner
        val id = requestId
        phase = CheckPhase.CHECKING
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L).build())
            .build()
        LocationServices.getSettingsClient(owner.activity).checkLocationSettings(request)
            .addOnSuccessListener { onCheckResult(id, CheckResult.AVAILABLE) }
            .addOnFailureListener(LocationResolutionCallback(owner, id))
    }

    fun onCheckResult(id: Long, result: CheckResult) {
        if (!active || id != requestId) return
        phase = CheckPhase.IDLE
        val owner = callback.owner
        when (result) {
            CheckResult.AVAILABLE -> finish(true)
            CheckResult.RESOLVABLE -> {
                val resolution = owner.pendingResolution ?: return finish(false)
                GeolocationController.runOrDefer(owner) { owner.resolutionLauncher.launch(resolution) }
            }
            CheckResult.UNAVAILABLE -> finish(false)
        }
    }
}
