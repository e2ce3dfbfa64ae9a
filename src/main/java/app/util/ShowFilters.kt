/*
 * Static helpers that decide whether a show passes a numeric filter, a category or a person
 * search, and that prune and reorder show lists for display. Time-based predicates read the
 * current instant from Clock.timer, and membership checks use the sets and maps the caller passes
 * in. Series are tested through their episode lists by anyMatch rather than by their own id. The
 * sort helpers and mergeSeries change the lists and series they are given in place and return
 * nothing.
 */
package app.util

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import app.profile.ProfileRepository
import ch.talronor.tv.entities.remote.Archive
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowEvent
import ch.talronor.tv.entities.remote.ShowLive
import ch.talronor.tv.entities.remote.ShowSerie

class ShowFilters {
	companion object ShowFilterHelper {
		// -----------------------------------------------------------------------------------------
		// Predicates
		// -----------------------------------------------------------------------------------------

		/**
		 * Check if a show is included in a category
		 *
		 * @param show
		 * @param category
		 * @return true if the show is in the category, false if not
		 */
		fun isInCategory(context: Context, show: Show, category: String, firstCategoryResIds: IntArray): Boolean {
			// A category matches either by equalling one of the given string resources or by the
			// id comparison below, and either one is enough.
			val selectedFirstCategory = matchesAnyResource(context, category, firstCategoryResIds)
				
			// Event shows compare their genre id against the profile's sports categories, and all
			// other shows compare their show category id against the profile's show categories;
			// with no profile, null is passed to getCategoryId.
			val selectedSecondCategory = 
				if (show is ShowEvent) show.eventGenreId == ShowSorter.sorter.getCategoryId(category, ProfileRepository.getInstance(context).getProfile()?.mysportsCategories)
				else show.showCategoryId == ShowSorter.sorter.getCategoryId(category, ProfileRepository.getInstance(context).getProfile()?.showCategories)
				
			return selectedFirstCategory || selectedSecondCategory
		}

		/**
		 * Predicate matching shows against a filter
		 *
		 * @param show the Show to be matched
		 * @return true if the Show matches the filter, false if not
		 */
		fun matchesFilter(show: Show, currentFilter: Int, myShowsSet: HashSet<String>?, archivesMap: HashMap<String, Archive>?): Boolean {
			// Read once so that every branch compares against the same instant.
			val now = Clock.timer.now();
			// Unlisted filter numbers, and branches whose condition fails, fall through to false.
			// Filters 3 and 4 accept a non-series show that is on air now: with now 1000, a show
			// from 900 to 1100 matches, but one starting at 1000 does not, because both bounds are
			// strict.
			when (currentFilter) {
				1 -> return true
				2 -> return show.isStarted()
				3,
				4 -> if (show !is ShowSerie && show.showStartTime < now && show.showEndTime > now) return true
				5 -> return show.isNotStarted()
				// With a null set, contains yields null and the == true check turns it into false,
				// so filters 6 to 8 match nothing without a set.
				6 -> if (anyMatch(show) { myShowsSet?.contains(it) == true }) return true
				7 -> if (show.isStarted() && anyMatch(show) { myShowsSet?.contains(it) == true }) return true
				8 -> if (show.isNotStarted() && anyMatch(show){ myShowsSet?.contains(it) == true }) return true
				9 -> if (anyMatch(show) { archivesMap?.containsKey(it) == true }) return true
				// Non-series shows match when they start in the half-open window from evening
				// start up to midnight, and series match when countTonight is positive.
				10 -> {
					if (show !is ShowSerie) {
						val evening = CommonUtils.getEveningStartMillis()
						val midnight = CommonUtils.getMidnightMillis()
						if (evening <= show.showStartTime && show.showStartTime < midnight) return true
					}

					if (show is ShowSerie && show.countTonight() > 0) {
						return true
					}
				}
				// Accepts both shows on air now and future shows, because only the end time is
				// checked.
				11 -> if (show !is ShowSerie && show.showEndTime > now) return true
			}
			return false
		}

		/**
		 * Person + search predicate matching shows against a person name
		 */
		fun matchesPeople(context: Context, show: Show, peopleName: String, firstCategoryResIds: IntArray): Boolean {
			// The resource check depends only on peopleName, so a name equal to one of the
			// resources matches every show.
			return matchesAnyResource(context, peopleName, firstCategoryResIds)
				|| show.hasPeople(peopleName)
				|| show is ShowSerie && show.hasPeople(peopleName)
		}

		/**
		 * Predicate matching shows against a filter and recording
		 *
		 * @param show               the Show to be matched
		 * @param onlyShowRecords    whether only recordable shows are wanted
		 * @param areShowsRecordable whether the shows can be recorded
		 * @return true if the Show matches the filter, false if not
		 */
		fun matchesFilterOptionally(show: Show, currentFilter: Int, myShowsSet: HashSet<String>?, archivesMap: HashMap<String, Archive>?, onlyShowRecords: Boolean, areShowsRecordable: Boolean): Boolean {
			// When onlyShowRecords is false the recordability flag has no effect; when it is true,
			// every show is rejected unless areShowsRecordable is true, whatever the show.
			return matchesFilter(show, currentFilter, myShowsSet, archivesMap)
					&& (!onlyShowRecords || areShowsRecordable)
		}

		/**
		 * For each series in newSeries whose showSerieId also occurs in oldSeries (first
		 * occurrence), appends that old entry's episodes, or the old show itself when it is not a
		 * series, and then calls removeDuplicates. Non-series items, unmatched series, and calls
		 * with a null oldSeries leave newSeries unchanged.
		 */
		fun mergeSeries(oldSeries: List<Show>?, newSeries: List<Show>?) {
			val seriesIds = oldSeries?.map { it.showSerieId }
			newSeries?.forEach {
				if (it is ShowSerie) {
					val index = seriesIds?.indexOf(it.showSerieId)
					if (index == null || index == -1) {
						return@forEach
					}

					// index is non-null only when seriesIds, and therefore oldSeries, is non-null,
					// so the !! holds here.
					val oldShow = oldSeries!![index]
					val oldEpisodes =
							if (oldShow !is ShowSerie) listOf(oldShow)
							else oldShow.shows

					it.shows.addAll(oldEpisodes)
					it.removeDuplicates()
				}
			}
		}

		/**
		 * Sort shows based on current filter
		 *
		 * @param currentFilter
		 * @param shows
		 */
		@TargetApi(Build.VERSION_CODES.N)
		fun sortShows(currentFilter: Int, shows: MutableList<Show>, extras: Extras? = null) {
			// Filters 1, 2, 6, 9 and 12 sort newest first by last broadcast, which is
			// lastBroadcastedEpisodeTime for series and showStartTime otherwise. Before sorting,
			// filter 2 drops series with no started episode, and filter 9 drops series with no
			// archived episode. Unlisted filters leave the list unchanged.
			when (currentFilter) {
				1,
				2,
				6,
				9,
				12 -> {
					if (currentFilter == 2) {
						shows.removeAll(SerieNotAnyStartedPredicate.instance)
					} else if (currentFilter == 9) {
						shows.removeAll(ArchivedEpisodePredicate(extras))
					}

					shows.sortWith(Comparator { s1, s2 -> compareLastBroadcast(s1, s2) })
				}
				// The comparator casts every show under age 18 to ShowLive, so for this filter
				// such shows must be ShowLive.
				4 -> if (shows.size > 1) shows.sortWith(ChannelPlaytimeComparator())
				5 -> shows.sortWith(Comparator { s1, s2 -> compareNextBroadcast(s1, s2) })
				// Sorts by suggestionRank from highest to lowest.
				13 -> shows.sortWith(Comparator { s1, s2 -> compareSuggestionRank(s1, s2) })
			}
		}

		/**
		 * Sort shows based on current filter and order
		 *
		 * @param currentFilter
		 * @param shows
		 * @param currentOrder 0 sorts by start time, anything else by season, episode and start time
		 */
		fun sortShowsByOrder(currentFilter: Int, shows: MutableList<Show>, currentOrder: Int) {
			// Order 0 sorts by start time, descending for filters 2, 6 and 7 and ascending for 5
			// and 8. Any other order sorts ascending by season, then episode, then start time;
			// both selector sets read the same fields. Other filters leave the list unchanged.
			when (currentFilter) {
				2,
				6,
				7 -> {
					if (currentOrder == 0) shows.sortWith(StartTimeDescComparator())
					else shows.sortWith(compareBy(SerieSeasonSelector.instance, SerieEpisodeSelector.instance, ShowStartSelector.instance))
				}
				5,
				8 ->  {
					if (currentOrder == 0) shows.sortWith(StartTimeComparator())
					else shows.sortWith(compareBy(SerieSeasonKeySelector.instance, SerieEpisodeKeySelector.instance, ShowStartKeySelector.instance))
				}
			}
		}

		// -----------------------------------------------------------------------------------------
		// Inner comparators
		// -----------------------------------------------------------------------------------------

		class ChannelPlaytimeComparator : Comparator<Show> {
			override fun compare(show1: Show, show2: Show): Int {
				// Sorts by channelPlaytime from highest to lowest, and shows aged 18 or over count
				// as playtime 0. For example, playtimes 5 and 9 put 9 first, and an 18+ show goes
				// after any show with positive playtime.
				return compareValues(if (show2.showAge >= 18) 0 else (show2 as ShowLive).channelPlaytime, if (show1.showAge < 18) (show1 as ShowLive).channelPlaytime else 0)
			}
		}

		class SerieNotAnyStartedPredicate : (Show) -> Boolean {
			override fun invoke(show: Show): Boolean {
				// Used with removeAll: drops series with no started episode, while non-series
				// shows are always kept.
				return show is ShowSerie && !show.isAnyStarted()
			}

			companion object {
				val instance: SerieNotAnyStartedPredicate = SerieNotAnyStartedPredicate()
			}
		}

		class ArchivedEpisodePredicate(private val extras: Extras?) : (Show) -> Boolean {
			override fun invoke(show: Show): Boolean {
				// When extras or its archives is null, and for a series with an empty episode
				// list, none returns true, so removeAll drops that series.
				return show is ShowSerie && show.shows.none { extras?.archives?.containsKey(it.showId) == true }
			}
		}

		class StartTimeComparator : Comparator<Show> {
			override fun compare(show1: Show, show2: Show): Int {
				return compareValues(show1.showStartTime, show2.showStartTime)
			}
		}

		class StartTimeDescComparator : Comparator<Show> {
			override fun compare(show1: Show, show2: Show): Int {
				return compareValues(show2.showStartTime, show1.showStartTime)
			}
		}

		/**
		 * Inside compareBy, a null season sorts before any non-null one, because compareValues
		 * puts null first.
		 */
		class SerieSeasonSelector : (Show) -> Comparable<*>? {
			override fun invoke(show: Show): Comparable<*>? {
				return show.showSerieSeason
			}

			companion object {
				val instance: SerieSeasonSelector = SerieSeasonSelector()
			}
		}

		class SerieEpisodeSelector : (Show) -> Comparable<*>? {
			override fun invoke(show: Show): Comparable<*>? {
				return show.showSerieEpNum
			}

			companion object {
				val instance: SerieEpisodeSelector = SerieEpisodeSelector()
			}
		}

		class ShowStartSelector : (Show) -> Comparable<*>? {
			override fun invoke(show: Show): Comparable<*>? {
				return show.showStartTime
			}

			companion object {
				val instance: ShowStartSelector = ShowStartSelector()
			}
		}

		class SerieSeasonKeySelector : (Show) -> Comparable<*>? {
			override fun invoke(show: Show): Comparable<*>? {
				return show.showSerieSeason
			}

			companion object {
				val instance: SerieSeasonKeySelector = SerieSeasonKeySelector()
			}
		}

		class SerieEpisodeKeySelector : (Show) -> Comparable<*>? {
			override fun invoke(show: Show): Comparable<*>? {
				return show.showSerieEpNum
			}

			companion object {
				val instance: SerieEpisodeKeySelector = SerieEpisodeKeySelector()
			}
		}

		class ShowStartKeySelector : (Show) -> Comparable<*>? {
			override fun invoke(show: Show): Comparable<*>? {
				return show.showStartTime
			}

			companion object {
				val instance: ShowStartKeySelector = ShowStartKeySelector()
			}
		}
		
		// -----------------------------------------------------------------------------------------
		// Helpers
		// -----------------------------------------------------------------------------------------
		private fun compareLastBroadcast(s1: Show, s2: Show) = compareValues(
			if (s2 is ShowSerie) s2.lastBroadcastedEpisodeTime else s2.showStartTime,
			if (s1 is ShowSerie) s1.lastBroadcastedEpisodeTime else s1.showStartTime)

		/**
		 * Sorts ascending by next broadcast, using nextBroadcastedEpisodeTime for series and
		 * showStartTime for other shows.
		 */
		private fun compareNextBroadcast(s1: Show, s2: Show) = compareValues(
			if (s1 is ShowSerie) s1.nextBroadcastedEpisodeTime else s1.showStartTime,
			if (s2 is ShowSerie) s2.nextBroadcastedEpisodeTime else s2.showStartTime)

		/**
		 * Subtraction gives highest rank first: ranks 3 and 7 give 7 - 3 = 4, which is positive,
		 * so the rank 7 show sorts ahead.
		 */
		private fun compareSuggestionRank(s1: Show, s2: Show) = s2.suggestionRank - s1.suggestionRank

		private fun matchesAnyResource(context: Context, category: String, stringResIds: IntArray): Boolean {
			// Compares the resolved strings exactly, so the match is case-sensitive; an empty id
			// array always yields false.
			return stringResIds.any { context.getString(it) == category }
		}

		private fun anyMatch(s: Show, predicate: (String) -> Boolean): Boolean {
			// A series matches through its episodes' showIds only, never through its own showId.
			return if (s is ShowSerie) s.shows.any { predicate(it.showId) } else predicate(s.showId)
		}
	}
}
