package androidx.emoji2.text

import android.view.View

/** A layer whose content view is raised to the front, then told so. */
interface LayerController {
    fun contentView(): View

    fun onBroughtToFront()
}
