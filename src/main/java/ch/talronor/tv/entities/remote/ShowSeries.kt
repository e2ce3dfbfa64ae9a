/*
 * Serializable container pairing a flat shows list with grouped series.
 */
package ch.talronor.tv.entities.remote

import java.io.Serializable

class ShowSeries : Serializable {
    var shows: List<Show> = listOf()
    var series: List<ShowSerie> = listOf()
}
