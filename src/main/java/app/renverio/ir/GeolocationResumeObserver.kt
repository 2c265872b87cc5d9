package app.renverio.ir

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import app.renverio.ui.GeolocationController

/** Runs the geolocation action that waited for the activity to resume. */
class GeolocationResumeObserver(val controller: GeolocationController) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        val action = controller.pendingAction ?: return
        controller.pendingAction = null
        GeolocationController.runOrDefer(controller, action)
    }
}
