package androidx.activity

/** Kind 0 runs the executor's pending runnable on the next animation frame. */
class DrawRunnable(val kind: Int, val executor: FullyDrawnExecutor) : Runnable {
    override fun run() {
        if (kind == 0) {
            executor.currentRunnable?.run()
            executor.currentRunnable = null
        }
    }
}
