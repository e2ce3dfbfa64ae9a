/*
 * Groups episode shows under one series and derives counts, flags and reference broadcast times by
 * scanning the shows list. Setting name also writes showTitle, so both always hold the same text.
 * The id comes from showSerieId when set, otherwise from the parent's id. The two broadcast time
 * fields change only when refreshReferenceBroadcastedValues runs, so call it again after shows is
 * replaced or deduplicated.
 */
package ch.talronor.tv.entities.remote

import android.content.Context

import app.repository.ExtrasRepository

import app.util.Clock
import app.util.CommonUtils

import com.talronor.player.R.string as RecordingStringIds

class ShowSerie : Show() {
    var name : String = ""
        set(value) {
            showTitle = value
            field = value
        }
    var lastBroadcastedEpisodeTime : Long = 0
    var nextBroadcastedEpisodeTime : Long = 0
    var shows : MutableList<Show> = mutableListOf()

    override val id: String
        get() = showSerieId ?: super.id

    fun countArchived(context: Context): Int {
        return shows.count { it.isStarted() && ExtrasRepository.getInstance(context).hasArchive(it.id) }
    }

    fun countNotStarted(): Int {
        return shows.count { it.isNotStarted() }
    }

    fun countStarted(): Int {
        return shows.count { it.isStarted() }
    }

    fun countTonight(): Int {
        return shows.count {
            // The evening window is computed again for each show. It is half-open: a show starting
            // exactly at midnight is not counted.
            val (from, to) = Pair(CommonUtils.getEveningStartMillis(), CommonUtils.getMidnightMillis())
            it.showStartTime in from until to
        }
    }

    override fun hasPeople(peopleName: String): Boolean {
        // Matches if any episode lists the person, or the series' own credits contain the name.
        // Null credits count as no match.
        return shows.any { it.hasPeople(peopleName) } || showCredits?.contains(peopleName) == true
    }

    fun hasRecordedChilds(context: Context): Boolean {
        return shows.any { it.isStarted() && it.isRecorded(context) }
    }

    fun isAnyCurrent(): Boolean {
        return shows.any { it.isCurrent() }
    }

    fun isAnyNotStarted(): Boolean {
        return shows.any { it.isNotStarted() }
    }

    fun isAnyStarted(): Boolean {
        return shows.any { it.isStarted() }
    }

    fun refreshReferenceBroadcastedValues () {
        val now = Clock.timer.now()
        // Past and zero start times map to Long.MAX_VALUE, so the minimum is the earliest upcoming
        // start. Example with now=100 and starts [0,50,150,200]: the result is 150. An empty list
        // or no upcoming show gives 0.
        nextBroadcastedEpisodeTime = shows.minOfOrNull { if (it.showStartTime != 0L && it.showStartTime >= now) it.showStartTime else Long.MAX_VALUE }?.takeIf { it != Long.MAX_VALUE } ?: 0
        // Future starts count as 0, so the maximum is the latest past start. With now=100 and
        // starts [50,80,150] the result is 80. It is 0 when no show has started yet.
        lastBroadcastedEpisodeTime = shows.maxOfOrNull { if (it.showStartTime > now) 0L else it.showStartTime } ?: 0
    }

    fun removeDuplicates() {
        // Keeps the first show for each start time and drops later ones, even if their content
        // differs. It assigns a new list instead of editing in place.
        shows = shows.distinctBy { it.showStartTime }.toMutableList()
    }

    fun countTotal(): Int {
        return shows.count()
    }

    fun formatNbEpisodes (context: Context, nb: Int) : String {
        // Only counts above 1 use the plural string, so 0 and 1 both take the singular.
        return String.format(context.getString(if (nb > 1) RecordingStringIds.records_serial_episodes else RecordingStringIds.records_serial_episode), nb.toString())
    }
}
