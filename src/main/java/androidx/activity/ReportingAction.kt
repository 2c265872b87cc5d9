package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper

// kind 0 reports the activity as drawn, 1 builds its reporter, any other value builds its dispatcher.
class ReportingAction(val activity: ComponentActivity, val kind: Int) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                activity.reportFullyDrawn()
                return Unit
            }
            1 -> {
                // The reporter's callback is a kind-0 action, so reporting through it calls
                // reportFullyDrawn.
                return FullyDrawnReporter(activity.reportFullyDrawnExecutor, ReportingAction(activity, 0))
            }
            else -> {
                val dispatcher = OnBackPressedDispatcher(ReportDispatch(activity, 1))

                // Below API 33 the dispatcher is returned without a lifecycle observer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // LifecycleRegistry accepts observers only on the main thread, so off it the
                    // registration is posted there as a kind-0 DispatchTask.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper()).post(DispatchTask(activity, dispatcher, 0))
                    } else {
                        val registry = activity.lifecycleRegistry
                        registry.addObserver(ReportCallback(dispatcher, activity))
                    }
                }

                return dispatcher
            }
        }
    }
}
