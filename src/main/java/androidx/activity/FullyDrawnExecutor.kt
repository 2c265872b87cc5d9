package androidx.activity

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import java.util.concurrent.Executor

class FullyDrawnExecutor(
    val activity: ComponentActivity
) : ViewTreeObserver.OnDrawListener,
    Runnable,
    Executor {

    var currentRunnable: Runnable? = null

    var listenerAdded = false

    // After this moment an idle draw removes the listener.
    val timeoutAt = SystemClock.uptimeMillis() + 10_000L

    /**
     * Only the latest runnable is kept. One passed before the next draw replaces the earlier one.
     */
    override fun execute(runnable: Runnable) {
        currentRunnable = runnable
        val decorView = activity.window.decorView

        if (listenerAdded) {
            // invalidate may only be called on the main thread, and other threads must use
            // postInvalidate.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate()
            } else {
                decorView.postInvalidate()
            }
        } else {
            decorView.postOnAnimation(DrawRunnable(0, this))
        }
    }

    /**
     * Removal is posted rather than done here, because removing an OnDrawListener while onDraw is
     * being dispatched throws IllegalStateException.
     */
    override fun onDraw() {
        val pendingRunnable = currentRunnable

        if (pendingRunnable != null) {
            pendingRunnable.run()
            currentRunnable = null

            val reporter = activity.reporterHolder.value as FullyDrawnReporter
            val reportPending = synchronized(reporter.lock) {
                reporter.reportPending
            }

            if (reportPending) {
                // listenerAdded is cleared at once, so the next execute posts a DrawRunnable
                // instead of invalidating.
                listenerAdded = false
                activity.window.decorView.post(this)
            }
        } else if (SystemClock.uptimeMillis() > timeoutAt) {
            listenerAdded = false
            activity.window.decorView.post(this)
        }
    }

    override fun run() {
        activity.window.decorView.viewTreeObserver.removeOnDrawListener(this)
    }

    fun registerDrawListener(view: View) {
        // This guard keeps the listener from being added twice.
        if (!listenerAdded) {
            listenerAdded = true
            view.viewTreeObserver.addOnDrawListener(this)
        }
    }
}
