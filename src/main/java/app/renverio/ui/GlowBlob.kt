package app.renverio.ui

/** One soft glow of a [GlowDrawable]; the offsets take the bounds and the dp unit. */
class GlowBlob(
    val color: Int,
    val alpha: Float,
    val radiusX: Float,
    val radiusY: Float,
    val offsetX: (Any?, Any?) -> Any?,
    val offsetY: (Any?, Any?) -> Any?,
    val fadeStop: Float,
)
