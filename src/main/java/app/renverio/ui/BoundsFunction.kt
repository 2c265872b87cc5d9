/*
 * Packs several two-argument functions into one class and selects the body by index. Indices 0 to
 * 5 compute glow offsets from a Rect width or height or from a Float. Index 6 joins context
 * elements into a string, and any other index merges an element into a CoroutineContext.
 */
package app.renverio.ui

import android.graphics.Rect
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class BoundsFunction(val index: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = when (index) {
        // x offsets
        0 -> (p1 as Rect).width() * 0.50f
        2 -> (p1 as Rect).width() * 0.04f
        4 -> (p1 as Rect).width() * 0.88f
        // y offsets
        1 -> (p1 as Rect).height() * 1.15f
        // p2 is the dp value GlowDrawable passes; 32f yields 448f.
        3 -> (p2 as Float) * 14f
        5 -> (p2 as Float) * -8f
        // joins context elements into a string
        6 -> { val acc = p1 as String; val el = p2 as CoroutineContext.Element
            if (acc.isEmpty()) "$el" else "$acc, $el" }
        // adds an element to a context, keeping the interceptor outermost
        else -> { val ctx = p1 as CoroutineContext; val el = p2 as CoroutineContext.Element
            val removed = ctx.minusKey(el.key)
            if (removed === EmptyCoroutineContext) el
            else {
                val interceptor = removed[ContinuationInterceptor] as ContinuationInterceptor?
                if (interceptor == null) removed + el
                else {
                    // Example: if removed holds a Job and an interceptor, left is the Job, giving
                    // Job + el + interceptor.
                    val left = removed.minusKey(ContinuationInterceptor)
                    if (left === EmptyCoroutineContext) el + interceptor
                    else left + el + interceptor
                }
            }
        }
    }
}
