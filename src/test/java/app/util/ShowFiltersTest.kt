package app.util

import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import org.junit.Assert.assertEquals
import org.junit.Test

/** Series of a new list take over the episodes that the earlier list held for them. */
class ShowFiltersTest {
    private fun episode(id: String, start: Long) = Show().apply { showId = id; showStartTime = start }

    private fun serie(serieId: String, vararg episodes: Show) =
        ShowSerie().apply { showSerieId = serieId; shows = episodes.toMutableList() }

    @Test
    fun aMergedSerieTakesOnlyItsOwnEarlierEpisodes() {
        val earlier = listOf(serie("b", episode("b1", 1)), serie("a", episode("a1", 2)))
        val merged = serie("a", episode("a2", 3))
        ShowFilters.mergeSeries(earlier, listOf(merged))
        assertEquals(listOf("a2", "a1"), merged.shows.map { it.id })
    }
}
