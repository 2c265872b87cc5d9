/*
 * Handles a failed location-settings check. A ResolvableApiException stores an IntentSenderRequest
 * for its resolution and reports RESOLVABLE, and any other failure reports UNAVAILABLE.
 */
package app.renverio.ui

import androidx.activity.result.IntentSenderRequest

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnFailureListener

class LocationResolutionCallback(
    val owner: GeolocationController,
    val requestId: Long,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        val state = owner.locationState
        // Results for an inactive state, an older requestId or a finished check are dropped.
        if (!state.active || state.requestId != requestId || state.phase != CheckPhase.CHECKING) return
        if (e is ResolvableApiException) {
            owner.pendingResolution = IntentSenderRequest.Builder(e.resolution).build()
            state.onCheckResult(requestId, CheckResult.RESOLVABLE)
        } else {
            state.onCheckResult(requestId, CheckResult.UNAVAILABLE)
        }
    }
}
