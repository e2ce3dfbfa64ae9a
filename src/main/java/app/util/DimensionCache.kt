/*
 * Reads theme dimensions and colors once from a Context's resources and keeps them in a
 * process-wide singleton. getInstance builds the instance on its first call, using double-checked
 * locking on the class. Later calls return that same cache and ignore their context, so the values
 * reflect only the first caller's configuration.
 */
package app.util

import android.content.Context
import androidx.core.content.ContextCompat
import theme.R

class DimensionCache(context: Context) {
    val cornerRadius: Float
    val elevation: Float
    val strokeWidth: Float
    val backgroundColor: Int
    val iconColor: Int
    val textColor: Int
    private val accentColor: Int
    val iconSize: Float
    val barHeight: Int

    init {
        // Initialize with appropriate values from the context
        cornerRadius = context.resources.getDimension(R.dimen.corner_radius)
        elevation = context.resources.getDimension(R.dimen.elevation)
        strokeWidth = context.resources.getDimension(R.dimen.stroke_width)
        backgroundColor = ContextCompat.getColor(context, R.color.background_color)
        iconColor = ContextCompat.getColor(context, R.color.icon_color)
        textColor = ContextCompat.getColor(context, R.color.text_color)
        accentColor = ContextCompat.getColor(context, R.color.accent_color)
        // getDimensionPixelSize rounds to whole pixels and gives at least 1 for a nonzero size,
        // unlike getDimension, before the value becomes a Float.
        iconSize = context.resources.getDimensionPixelSize(R.dimen.icon_size).toFloat()
        barHeight = context.resources.getDimensionPixelSize(R.dimen.bar_height)
    }

    companion object {
        @Volatile
        private var instance: DimensionCache? = null
        fun getInstance(context: Context): DimensionCache {
            if (instance == null) {
                synchronized(DimensionCache::class.java) {
                    if (instance == null) instance = DimensionCache(context)
                }
            }
            return instance!!
        }
    }
}
