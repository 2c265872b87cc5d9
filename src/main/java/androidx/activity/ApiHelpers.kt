package androidx.activity

import android.app.Activity
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import parcel.SavedParcel

object ApiHelpers {
    /**
     * Activity.getOnBackInvokedDispatcher exists only from API 33, so calls here must be
     * version-guarded.
     */
    fun getBackInvokedDispatcher(activity: Activity): OnBackInvokedDispatcher {
        return activity.onBackInvokedDispatcher
    }

    fun registerBackCallback(dispatcher: Any, callback: Any) {
        // Arguments typed Any are cast here, and anything else throws ClassCastException.
        (dispatcher as OnBackInvokedDispatcher).registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            callback as OnBackInvokedCallback,
        )
    }

    fun unregisterBackCallback(dispatcher: Any, callback: Any) {
        (dispatcher as OnBackInvokedDispatcher).unregisterOnBackInvokedCallback(callback as OnBackInvokedCallback)
    }

    /**
     * uniqueId, isTextSelectable and the typed getParcelable overload also exist only from API 33.
     */
    fun getUniqueId(info: AccessibilityNodeInfo): String? {
        return info.uniqueId
    }

    fun isTextSelectable(info: AccessibilityNodeInfo): Boolean {
        return info.isTextSelectable
    }

    fun getParcelableCompat(bundle: Bundle, key: String?): Any? {
        return bundle.getParcelable(key, SavedParcel::class.java)
    }
}
