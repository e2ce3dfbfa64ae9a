/*
 * Checks the time-based state of Show and ShowSerie on shows whose start and end are offsets from
 * the current wall clock.
 */
package ch.talronor.tv.entities.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShowTest {
    private val hour = 3_600_000L

    private fun show(startsIn: Long, endsIn: Long) = Show().apply {
        // Read per show, so the times are offsets from the moment each show is built; the hour
        // margins keep every check away from a boundary.
        val now = System.currentTimeMillis()
        showStartTime = now + startsIn
        showEndTime = now + endsIn
    }

    private fun periodOf(show: Show) = listOf(show.isEnded(), show.isCurrent(), show.isNotStarted())

    @Test
    fun showIsPastCurrentOrFutureByItsTimes() {
        assertEquals(listOf(true, false, false), periodOf(show(-2 * hour, -hour)))
        assertEquals(listOf(false, true, false), periodOf(show(-hour, hour)))
        assertEquals(listOf(false, false, true), periodOf(show(hour, 2 * hour)))
    }

    @Test
    fun serieIsCurrentThroughAnyOfItsEpisodes() {
        // One ended episode and one running; the serie counts as current because of the second.
        val serie = ShowSerie().apply { shows = mutableListOf(show(-3 * hour, -2 * hour), show(-hour, hour)) }
        assertEquals(true, serie.isCurrent())
    }

    @Test
    fun aMonthLongReplayWindowStillHoldsAShowOfLastWeek() {
        val lastWeek = show(-8 * 24 * hour, -8 * 24 * hour + hour)
        // It ended about 8 days ago, which is inside a 720-hour window but outside a 168-hour one,
        // so the argument is in hours.
        assertTrue(lastWeek.isAllowedToBeReplayed(30 * 24))
        assertFalse(lastWeek.isAllowedToBeReplayed(7 * 24))
    }
}
