/*
 * Orders app entries so higher priority comes first, falling back to title order when priorities
 * match.
 */
package ch.talronor.tv.entities.remote

import android.graphics.drawable.Drawable

class ShowApp : Show() {

    var packageName: String? = null
    var name: String? = null
    var banner: Drawable? = null
    var priority: Long = 0

    /**
     * Other must be a ShowApp or the cast throws; priorities 5 versus 3 give diff -2, so -1.
     */
    override fun compareTo(other: Show): Int {
        other as ShowApp
        val diff = other.priority - priority
        return if (diff != 0L) {
            if (diff < 0) -1 else 1
        } else {
            title.compareTo(other.title)
        }
    }
}
