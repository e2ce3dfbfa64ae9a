/*
 * Serializable holder for a person's biography, series, shows and vod results, the latter split
 * into seasons and shows.
 */
package ch.talronor.tv.entities.remote

import java.io.Serializable

class People : Serializable {
    var biography: String? = null
    var series: MutableList<ShowSerie> = mutableListOf()
    var shows: MutableList<Show> = mutableListOf()
    var vod: VodSearch? = null

    class VodSearch : Serializable {
        var seasons: MutableList<ShowVod> = mutableListOf()
        var shows: MutableList<ShowVod> = mutableListOf()
    }
}
