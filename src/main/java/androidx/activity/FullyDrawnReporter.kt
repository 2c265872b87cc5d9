package androidx.activity

import java.util.concurrent.Executor

/** Counts the parts still drawing; when the last is removed the callback reports fully drawn. */
class FullyDrawnReporter(val executor: Executor, val callback: () -> Any?) {
    val lock = Any()
    var reporterCount = 0
    var reportPending = false
    var reportedFullyDrawn = false

    fun addReporter() {
        synchronized(lock) { if (!reportedFullyDrawn) reporterCount++ }
    }

    fun removeReporter() {
        synchronized(lock) {
            if (!reportedFullyDrawn && reporterCount > 0) {
                reporterCount--
                if (reporterCount == 0 && !reportPending) {
                    reportPending = true
                    executor.execute { callback() }
                }
            }
        }
    }

    fun fullyDrawnReported() {
        synchronized(lock) {
            reportedFullyDrawn = true
            reportPending = false
        }
    }
}
