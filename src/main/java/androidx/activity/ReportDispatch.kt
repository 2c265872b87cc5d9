package androidx.activity

/** Kind 1 is the back dispatcher's fallback: the activity's own back handling. */
class ReportDispatch(val activity: ComponentActivity, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) {
            try {
                activity.superOnBackPressed()
            } catch (_: IllegalStateException) {
            }
        }
    }
}
