/*
 * Dispatches one of four offline-screen actions on LauncherActivity by action code: show the
 * offline state, retry the start URL, show the offline state only when connectivity is gone, or
 * recheck while the offline view is showing.
 */
package app.renverio.ui

import androidx.core.view.isVisible

import app.renverio.ir.LauncherActivity
import app.renverio.ir.R

class OfflineRetryTask(
    private val action: Int,
    private val activity: LauncherActivity,
) : Runnable {

    override fun run() {
        when (action) {
            0 -> activity.showOfflineState()
            1 -> {
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                if (activity.hasInternetConnection()) {
                    // pageLoaded is cleared before reloading so the reveal steps for this load are
                    // not cut short by their pageLoaded check.
                    activity.pageLoaded = false
                    activity.webView.loadUrl(activity.startUrl)
                } else {
                    activity.offlineStatus.text = activity.getString(
                        R.string.offlineStillDisconnected,
                    )
                    activity.resetRetryButton()
                }
            }
            2 -> if (!activity.hasInternetConnection()) {
                activity.showOfflineState()
            }
            else -> if (activity.offlineView.isVisible) {
                activity.recheckConnection()
            }
        }
    }
}
