package app.util

import android.widget.ImageView
import coil.util.CoilUtils

object ImageViewHelper {
    /**
     * Cancels the image request still pending for a recycled view, so that a late result cannot
     * replace the image set next.
     */
    fun reset(imageView: ImageView) {
        CoilUtils.clear(imageView)
    }
}
