package app.renverio.ui

import android.app.Activity

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

/** Kind 0: the permission answer; 1 and 2: a settings resolution; 3: back from the settings screen. */
class GeolocationResultCallback<O>(val controller: GeolocationController, val kind: Int) :
    ActivityResultCallback<O> {
    override fun onActivityResult(result: O) {
        val state = controller.locationState
        if (!state.active) return
        when (kind) {
            0 -> {
                val granted = (result as Map<*, *>).values.any { it == true }
                if (granted) state.checkSettings() else state.finish(false)
            }
            1, 2 -> state.finish((result as ActivityResult).resultCode == Activity.RESULT_OK)
            else -> state.checkSettings()
        }
    }
}
