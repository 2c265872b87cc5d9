/*
 * Acts on a page script's result, ignoring stale generations and pages already loaded. The string
 * "true" schedules a recheck while attempts is below 1 and otherwise starts the transition with
 * argument 1. Any other value starts it with 0 when online, or shows the offline state.
 */
package app.renverio.ui

import android.webkit.ValueCallback

import app.renverio.ir.LauncherActivity

class ScriptResultCallback(
    val generation: Int,
    val attempts: Int,
    val activity: LauncherActivity,
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        if (generation != activity.loadGeneration || activity.pageLoaded) return
        if ("true".equals(value)) {
            if (attempts < 1) {
                activity.mainHandler.postDelayed(
                    PageRecheckRunnable(generation, attempts, activity),
                    100L,
                )
            } else {
                activity.webView.postOnAnimation(
                    LaunchTransitionTask(generation, 1, activity),
                )
            }
        } else if (activity.hasInternetConnection()) {
            activity.mainHandler.postDelayed(
                LaunchTransitionTask(generation, 0, activity),
                100L,
            )
        } else {
            activity.showOfflineState()
        }
    }
}
