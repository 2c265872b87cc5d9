/*
 * Copies an animator's current value into a custom view and invalidates the view so it redraws:
 * kind 0 sets a BrandMarkView's path progress, kind 1 its circle scale, and any other kind a
 * LoadingSpinnerView's progress.
 */
package app.renverio.ui

import android.animation.ValueAnimator
import android.view.View

import app.renverio.ir.BrandMarkView
import app.renverio.ir.LoadingSpinnerView

class ViewAnimatorListener(
    val target: View,
    val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            0 -> {
                val view = target as BrandMarkView
                view.pathProgress = animator.animatedValue as Float
                view.invalidate()
            }
            1 -> {
                val view = target as BrandMarkView
                // Reads the named "dotScale" value, so the animator must carry a property holder
                // with that name.
                view.circleScale = animator.getAnimatedValue("dotScale") as Float
                view.invalidate()
            }
            else -> {
                val view = target as LoadingSpinnerView
                view.progress = animator.animatedValue as Float
                view.invalidate()
            }
        }
    }
}
