package app.renverio.ui

import app.renverio.ir.LauncherActivity

/** Asks the page again whether it is ready, counting one more matching answer. */
class PageRecheckRunnable(
    val generation: Int,
    val attempts: Int,
    val activity: LauncherActivity,
) : Runnable {
    override fun run() {
        activity.checkPageReady(generation, attempts + 1)
    }
}
