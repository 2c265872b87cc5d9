/*
 * Runs one step of the launch reveal, chosen by action. Action 1 waits for the next animation
 * frame and then queues action 2. Action 2 schedules action 3 so that the splash stays up long
 * enough. Action 3 shows the WebView and fades out whichever overlay is visible. Action 0 forwards
 * to checkPageReady. Each step carries the loadGeneration it was created for, so that steps from
 * an older load stop at the final check.
 */
package app.renverio.ui

import android.animation.ValueAnimator
import android.os.Build

import androidx.activity.DispatchTask
import androidx.core.view.isVisible

import app.renverio.ir.LauncherActivity

import kotlin.math.max

class LaunchTransitionTask(
    private val generation: Int,
    private val action: Int,
    private val activity: LauncherActivity,
) : Runnable {

    /**
     * Builds the final reveal step, action 3.
     */
    constructor(
        generation: Int,
        activity: LauncherActivity,
    ) : this(
        generation = generation,
        action = 3,
        activity = activity,
    )

    override fun run() {
        when (action) {
            0 -> activity.checkPageReady(
                generation,
                0,
            )
            1 -> activity.webView.postOnAnimation(
                LaunchTransitionTask(
                    generation = generation,
                    action = 2,
                    activity = activity,
                ),
            )
            2 -> {
                // The splash stays on screen for at least 900 ms after start.
                val elapsedMillis = System.currentTimeMillis() - activity.startTimeMillis
                // For example, 300 ms elapsed gives a 600 ms delay, while 1200 ms elapsed clamps
                // to 0 and runs on the next handler turn.
                val minimumVisibleDelay = max(
                    0L,
                    900L - elapsedMillis,
                )
                activity.mainHandler.postDelayed(
                    LaunchTransitionTask(
                        generation = generation,
                        activity = activity,
                    ),
                    minimumVisibleDelay,
                )
            }
            else -> {
                // A different generation means a newer load has started. pageLoaded, or a
                // finishing or destroyed activity, means the reveal is already done or no longer
                // useful.
                if (
                    generation != activity.loadGeneration ||
                    activity.pageLoaded ||
                    activity.isFinishing ||
                    activity.isDestroyed
                ) {
                    return
                }
                val wasLoading = activity.splashView.isVisible
                val wasOffline = activity.offlineView.isVisible
                activity.webView.isVisible = true
                if (!wasLoading && !wasOffline) {
                    activity.webView.alpha = 1f
                    activity.releaseAudioGate()
                } else {
                    // When both overlays are visible, the offline screen is the one faded out.
                    val overlay = if (wasOffline) {
                        activity.offlineView
                    } else {
                        activity.splashView
                    }
                    // With system animations turned off (checked on API 26+), the fade is skipped
                    // and the final visibility and alpha values are set directly.
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !ValueAnimator.areAnimatorsEnabled()
                    ) {
                        overlay.isVisible = false
                        overlay.alpha = 1f
                        activity.splashView.isVisible = false
                        activity.webView.alpha = 1f
                        activity.releaseAudioGate()
                        return
                    }

                    // The WebView starts transparent under the overlay. DispatchTask code 1 is
                    // attached as the end action of the 350 ms fade.
                    activity.webView.alpha = 0f
                    overlay.animate()
                        .alpha(0f)
                        .setDuration(350L)
                        .withEndAction(DispatchTask(overlay, activity, 1))
                        .start()
                }
            }
        }
    }
}
