package app.util

import android.graphics.Rect

/**
 * Scales the given rectangle around its centre by the given x and y scale factors.
 *
 * @receiver The rectangle to scale.
 * @param scaleX The scale factor to use for the x axis.
 * @param scaleY The scale factor to use for the y axis.
 */
private fun Rect.scale(scaleX: Float, scaleY: Float) {
    val scaledWidth = width() * scaleX
    val scaledHeight = height() * scaleY
    // Half of the size change goes to each side, which keeps the centre. Width 100 at scale 0.9
    // trims 5 pixels per side, and a scale above 1 grows the rect. toInt truncates toward zero.
    val offsetX = (width() - scaledWidth) / 2
    val offsetY = (height() - scaledHeight) / 2
    set(
        (left + offsetX).toInt(), (top + offsetY).toInt(),
        (right - offsetX).toInt(), (bottom - offsetY).toInt()
    )
}

/**
 * This public entry point exists because the extension function is private to this file.
 */
fun scaleRect(rect: Rect, scaleX: Float, scaleY: Float) {
    rect.scale(scaleX, scaleY)
}
