package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.atomic.AtomicInteger

/** The project's own activity base: lifecycle, back dispatch, activity results, fully-drawn reports. */
open class ComponentActivity : Activity(), LifecycleOwner, OnBackPressedDispatcherOwner, ActivityResultCaller {
    val lifecycleRegistry = LifecycleRegistry(this)
    val reportFullyDrawnExecutor = FullyDrawnExecutor(this)
    val reporterHolder: Lazy<Any?> = lazy(ReportingAction(this, 1))
    val dispatcherHolder: Lazy<Any?> = lazy(ReportingAction(this, 2))
    val nextRequestCode = AtomicInteger()

    val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(
            requestCode: Int,
            contract: ActivityResultContract<I, O>,
            input: I,
            options: ActivityOptionsCompat?,
        ) {
            val synchronous = contract.getSynchronousResult(this@ComponentActivity, input)
            if (synchronous != null) {
                dispatchResult(requestCode, synchronous.value)
                return
            }
            val intent = contract.createIntent(this@ComponentActivity, input)
            if (intent.action == "androidx.activity.result.contract.action.REQUEST_PERMISSIONS") {
                val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
                requestPermissions(permissions ?: emptyArray(), requestCode)
            } else if (intent.action == "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST") {
                @Suppress("DEPRECATION")
                val request = intent.getParcelableExtra<IntentSenderRequest>("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST")!!
                startIntentSenderForResult(request.intentSender, requestCode, request.fillInIntent, request.flagsMask, request.flagsValues, 0)
            } else {
                startActivityForResult(intent, requestCode)
            }
        }
    }

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    override val onBackPressedDispatcher: OnBackPressedDispatcher
        get() = dispatcherHolder.value as OnBackPressedDispatcher

    val fullyDrawnReporter: FullyDrawnReporter get() = reporterHolder.value as FullyDrawnReporter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        reportFullyDrawnExecutor.registerDrawListener(window.decorView)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    @Deprecated("Routed through the OnBackPressedDispatcher")
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }

    fun superOnBackPressed() {
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun reportFullyDrawn() {
        super.reportFullyDrawn()
        fullyDrawnReporter.fullyDrawnReported()
    }

    override fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> =
        registerForActivityResult(contract, activityResultRegistry, callback)

    override fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        registry: ActivityResultRegistry,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> =
        registry.register("activity_rq#" + nextRequestCode.getAndIncrement(), this, contract, callback)

    @Deprecated("Handed to the result registry")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val data = Intent()
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
            .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", grantResults)
        activityResultRegistry.dispatchResult(requestCode, RESULT_OK, data)
    }
}
