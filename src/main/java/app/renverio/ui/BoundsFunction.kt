package app.renverio.ui

import android.graphics.Rect

/**
 * Position and context functions selected by index; even indices (0, 2, 4) give x offsets from the
 * bounds width, odd ones up to 5 give y offsets.
 */
class BoundsFunction(val index: Int) : y2.p_2 {
    override fun invoke(p1: Any?, p2: Any?): Any? = when (index) {
        // x offsets
        0 -> (p1 as Rect).width() * 0.50f
        2 -> (p1 as Rect).width() * 0.04f
        4 -> (p1 as Rect).width() * 0.88f
        // y offsets
        1 -> (p1 as Rect).height() * 1.15f
        // Indices 3 and 5 scale the dp unit passed as p2 rather than the bounds, so those glows
        // stay a fixed distance from the top edge.
        3 -> (p2 as Float) * 14f
        5 -> (p2 as Float) * -8f
        // joins context elements into a string
        6 -> { val acc = p1 as String; val el = p2 as r2.f_2
            if (acc.isEmpty()) "$el" else "$acc, $el" }
        // adds an element to a context, keeping the interceptor outermost
        else -> { val ctx = p1 as r2.h_2; val el = p2 as r2.f_2
            // Removing the key first means an existing element with the same key is replaced, not
            // duplicated.
            val removed = ctx.h(el.key)
            if (removed === r2.i_2.b) el
            else {
                val interceptor = removed.f(r2.d_2.b) as r2.e?
                if (interceptor == null) r2.b_2(el, removed)
                else {
                    val left = removed.h(r2.d_2.b)
                    if (left === r2.i_2.b) r2.b_2(interceptor, el)
                    else r2.b_2(interceptor, r2.b_2(el, left))
                }
            }
        }
    }
}
