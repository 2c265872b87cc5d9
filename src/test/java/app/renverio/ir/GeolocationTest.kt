package app.renverio.ir

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.GeolocationPermissions
import app.renverio.ui.CheckPhase
import app.renverio.ui.CheckResult
import app.renverio.ui.LocationResolutionCallback
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeolocationTest {
    private val answers = mutableListOf<Pair<String?, Boolean>>()
    private val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }

    private fun prompt(activity: LauncherActivity, origin: String) {
        activity.web.webChromeClient.onGeolocationPermissionsShowPrompt(origin, callback)
        idle(1000)
    }

    @Test
    fun appOriginWithLocationPermissionIsAllowedWhenLocationIsOnOrSwitchedOn() {
        val activity = launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val state = activity.geolocation.locationState
        // Play services can't answer here; its answers are handed to the listeners checkSettings joins.
        prompt(activity, "https://app.example")
        assertEquals(CheckPhase.CHECKING, state.phase)
        state.onCheckResult(state.requestId, CheckResult.AVAILABLE)
        assertEquals(listOf<Pair<String?, Boolean>>("https://app.example" to true), answers)

        prompt(activity, "https://app.example")
        LocationResolutionCallback(activity.geolocation, state.requestId).onFailure(ApiException(Status.RESULT_INTERNAL_ERROR))
        assertEquals("https://app.example" to false, answers.last())

        prompt(activity, "https://app.example")
        val resolution = PendingIntent.getActivity(activity, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        LocationResolutionCallback(activity.geolocation, state.requestId)
            .onFailure(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution)))
        val request = shadowOf(activity).lastIntentSenderRequest
        assertEquals(resolution.intentSender, request.intentSender)
        assertEquals(2, answers.size)
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        assertEquals("https://app.example" to true, answers.last())
    }

    @Test
    fun deniedPermissionOrOtherOriginIsRefused() {
        val activity = launch()
        prompt(activity, "https://other.example")
        assertEquals(listOf<Pair<String?, Boolean>>("https://other.example" to false), answers)
        prompt(activity, "https://app.example")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[1])
        shadowOf(activity).grantPermissions()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("https://app.example" to false, answers.last())
    }
}
