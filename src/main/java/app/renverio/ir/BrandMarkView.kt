package app.renverio.ir

import android.animation.Animator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.View

/** The splash brand mark: a stroke drawn up to pathProgress and a dot scaled by circleScale. */
class BrandMarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    var pathProgress = 1f
    var circleScale = 1f
    var animator: Animator? = null
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = 0xFF2E7D6B.toInt()
    }
    val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = paint.color }
    val segment = Path()
    val measure = PathMeasure()

    fun setBrandColor(color: Int) {
        paint.color = color
        dotPaint.color = color
        invalidate()
    }

    // The mark depends only on the size, so it is measured once per size rather than every frame.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val mark = Path().apply {
            moveTo(w * 0.2f, h * 0.75f)
            lineTo(w * 0.5f, h * 0.25f)
            lineTo(w * 0.8f, h * 0.75f)
        }
        measure.setPath(mark, false)
        paint.strokeWidth = w * 0.08f
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        segment.reset()
        measure.getSegment(0f, measure.length * pathProgress, segment, true)
        canvas.drawPath(segment, paint)
        canvas.drawCircle(w * 0.5f, h * 0.8f, w * 0.07f * circleScale, dotPaint)
    }
}
