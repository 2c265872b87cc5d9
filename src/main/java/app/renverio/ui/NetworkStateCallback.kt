package app.renverio.ui

import android.net.ConnectivityManager
import android.net.Network

import app.renverio.ir.LauncherActivity

/** Network changes while started: back online retries the offline screen, a loss shows it. */
class NetworkStateCallback(val activity: LauncherActivity) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        activity.mainHandler.post(OfflineRetryTask(3, activity))
    }

    override fun onLost(network: Network) {
        activity.mainHandler.post(OfflineRetryTask(2, activity))
    }
}
