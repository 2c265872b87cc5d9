/*
 * Paints a solid background, then three radial-gradient glows positioned by BoundsFunction offsets
 * and stretched into ellipses through the shader's local matrix. Blobs are drawn in list order, so
 * later ones sit on top.
 */
package app.renverio.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Draws soft elliptical glows over a solid background. */
class GlowDrawable(
    val scale: Float,
    val backgroundColor: Int,
    color1: Int,
    color2: Int,
    glowAlpha: Float,
) : Drawable() {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    val matrix = Matrix()
    val blobs: List<GlowBlob> = listOf(
        GlowBlob(color1, glowAlpha * 0.55f, 56f, 34f, BoundsFunction(0), BoundsFunction(1), 0.70f),
        GlowBlob(color2, glowAlpha * 0.70f, 38f, 30f, BoundsFunction(2), BoundsFunction(3), 0.72f),
        GlowBlob(color1, glowAlpha, 44f, 32f, BoundsFunction(4), BoundsFunction(5), 0.70f),
    )

    override fun draw(canvas: Canvas) {
        val clip = bounds
        canvas.drawColor(backgroundColor)
        // dp is 16 times scale; with scale 2 the first blob gets rx 56 × 32 = 1792 and ry 34 × 32
        // = 1088.
        val dp = 16f * scale
        for (blob in blobs) {
            val rx = blob.radiusX * dp
            val ry = blob.radiusY * dp
            val cx = clip.left + (blob.offsetX.invoke(clip, dp) as Number).toFloat()
            val cy = clip.top + (blob.offsetY.invoke(clip, dp) as Number).toFloat()
            // Example: glowAlpha 0.8 gives 0.44 for the first blob, so alpha 112.
            val alpha = (blob.alpha * 255f).toInt().coerceIn(0, 255)
            val color = alpha shl 24 or (blob.color and 0x00FFFFFF)
            // The outer stops keep the RGB at zero alpha, so the glow fades to transparent instead
            // of toward black.
            val outer = color and 0x00FFFFFF
            val shader = RadialGradient(
                cx, cy, rx,
                intArrayOf(color, outer, outer),
                floatArrayOf(0f, blob.fadeStop, 1f),
                Shader.TileMode.CLAMP,
            )
            matrix.reset()
            // Scaling y by ry/rx about the centre turns the circle of radius rx into an ellipse;
            // CLAMP extends the transparent edge colour over the rest of the rect.
            matrix.setScale(1f, ry / rx, cx, cy)
            shader.setLocalMatrix(matrix)
            paint.shader = shader
            canvas.drawRect(clip, paint)
        }
        // Clearing the shader stops the paint from keeping the last gradient.
        paint.shader = null
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}

    @Suppress("DeprecatedCallableAddReplaceWith")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
