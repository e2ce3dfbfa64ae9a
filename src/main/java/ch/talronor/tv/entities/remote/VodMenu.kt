/*
 * A VOD menu entry whose icon URL is derived from menuId. Fixed ids mark the library and search
 * entries.
 */
package ch.talronor.tv.entities.remote

/**
 * Entity class for Remote Response.
 */
class VodMenu : Show() {
    var menuId: String? = null
    var name = ""
    var position = 0
    var isAdult = true
    var selected = false

    /**
     * A null menuId yields a path ending in "null.png".
     */
    val url: String
        get() = "https://picserve.example/vod/menu/$menuId.png"

    companion object {
        const val VIDEO_LIBRARY_ID = "VIDEO_LIBRARY"
        const val SEARCH_ID = "SEARCH"
    }
}
