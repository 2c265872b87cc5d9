package app.renverio.ui

import android.content.pm.PackageManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient

import androidx.core.content.ContextCompat
import androidx.emoji2.text.UrlPolicy

/** Answers the page's geolocation prompt: the app's origin only, with the location permission. */
class GeolocationChromeClient(val controller: GeolocationController) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        if (!UrlPolicy.isAppUrl(origin)) {
            callback?.invoke(origin, false, false)
            return
        }
        controller.resetPendingState()
        val state = controller.locationState
        controller.permissionState = PendingPrompt(origin, callback)
        state.active = true
        val granted = GeolocationController.LOCATION_PERMISSIONS.any {
            ContextCompat.checkSelfPermission(controller.activity, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            state.checkSettings()
        } else {
            GeolocationController.runOrDefer(controller) {
                controller.permissionLauncher.launch(GeolocationController.LOCATION_PERMISSIONS)
            }
        }
    }

    override fun onGeolocationPermissionsHidePrompt() {
        controller.resetPendingState()
    }
}
