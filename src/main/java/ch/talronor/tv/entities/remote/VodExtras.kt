/*
 * Groups a user's VOD extras: bookmarks, viewed entries, menus and licences. Every collection
 * defaults to empty. The nested View type maps titId and vtiId through Gson, with vtiId defaulting
 * to -1.
 */
package ch.talronor.tv.entities.remote

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Entity class for Remote Response.
 */
class VodExtras : Serializable {
    var bookmarks: HashMap<String, Int> = hashMapOf()
    var viewed: List<View> = listOf()
    var menu: List<VodMenu> = listOf()
    var licences: HashMap<String, String> = hashMapOf()

    class View : Serializable {
        @SerializedName("titId")
        var titId: Int? = null

        @SerializedName("vtiId")
        var vtiId: Int = -1

        var ep: Int? = null
    }
}
