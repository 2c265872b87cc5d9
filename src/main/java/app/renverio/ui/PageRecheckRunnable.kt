package app.renverio.ui

import app.renverio.ir.LauncherActivity

/** Asks the page again whether it is ready, counting one more matching answer. */
class PageRecheckRunnable(
    val generation: Int,
    val mismatchCount: Int,
    val activity: LauncherActivity,
) : Runnable {
    override fun run() {
        activity.checkPageReady(generation, mismatchCount + 1)
    }
}
