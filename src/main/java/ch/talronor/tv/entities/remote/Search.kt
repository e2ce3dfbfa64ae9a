/*
 * Serializable search results grouped by kind; channels, people and vod may be null, while
 * recordings, series and shows default to empty lists.
 */
package ch.talronor.tv.entities.remote

import java.io.Serializable

class Search : Serializable {
    var channels: List<Show>? = null
    var people: List<ShowPeople>? = null
    var recordings: List<Show> = emptyList()
    var series: List<ShowSerie> = emptyList()
    var shows: List<Show> = emptyList()
    var vod: VodSearch? = null

    class VodSearch:Serializable {
        var seasons: List<ShowVod>? = null
        var shows: List<ShowVod>? = null
    }

}
