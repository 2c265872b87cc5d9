package androidx.activity

import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Hands the activity's OnBackInvokedDispatcher to the back dispatcher once the activity is created. */
class ReportCallback(val dispatcher: OnBackPressedDispatcher, val activity: ComponentActivity) :
    LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            dispatcher.setOnBackInvokedDispatcher(ApiHelpers.getBackInvokedDispatcher(activity))
        }
    }
}
