package font

import android.graphics.Typeface
import android.widget.TextView

/** A text view that a kind-4 DispatchTask gives its loaded typeface. */
class TypefaceTarget(val view: TextView) {
    fun applyTypeface(typeface: Typeface) {
        view.typeface = typeface
    }
}
