/*
 * Turns Show data into display strings and view states: air-time labels, info lines, durations,
 * progress percentages, season/episode text and recording indicators. Everything lives in a
 * companion object, so callers use it statically. The shared SimpleDateFormat instances take the
 * device locale when the companion is first loaded. Category names come from the VOD item or the
 * profile repository, and seen, recording and serial flags come from ExtrasRepository, so results
 * follow those repositories' current state. The bind helpers write the formatted values straight
 * into views and hide them when there is nothing to show.
 */
package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import app.profile.ProfileRepository
import app.repository.ExtrasRepository
import ch.talronor.tv.entities.remote.Box
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowEvent
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.entities.remote.ShowVod
import com.talronor.player.R.drawable as DrawableIds
import com.talronor.player.R.string as RecordingStringIds
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

class ShowFormatter {
    companion object ShowInfoFormatter {
        @SuppressLint("ConstantLocale")
        private val dateTimeFormat = SimpleDateFormat("E d MMM yyyy HH:mm", Locale.getDefault())

        @SuppressLint("ConstantLocale")
        private val shortDateFormat = SimpleDateFormat("E d MMM HH:mm", Locale.getDefault())

        /**
         * This formatter is public and is one instance shared by every caller that formats hours
         * and minutes.
         */
        @SuppressLint("ConstantLocale")
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        /**
         * Returns empty text when the start time is 0. A start today gives "HH:mm - HH:mm", e.g.
         * "20:15 - 21:45". Any other day gives the weekday and date, with the year added only when
         * the start is more than 100 days in the past (8,640,000,000 ms) and in a different
         * calendar year. A show from 150 days ago in the previous year gets the year, while one
         * from 30 days ago across New Year does not, and a future show never does.
         */
        fun formatAirTime(item:Show):String {
            return if (item.showStartTime == 0L) {
                ""
            }
            else {
                val begin = item.showStartTime?.let { Date(it) }
                val end = item.showEndTime?.let { Date(it) }

                // The today test uses DateUtils.isToday in the device time zone, unlike
                // formatDayLabel, which uses the Zurich zone.
                val day = item.showStartTime?.let { DateUtils.isToday(it) }
                if (day == true) {
                    String.format("%s - %s", timeFormat.format(begin!!), timeFormat.format(end!!))
                }
                else {
                    val timeBegin = Calendar.getInstance()
                    timeBegin.time = begin!!
                    val timeNow = Calendar.getInstance()
                    val sameYear = timeBegin.get(Calendar.YEAR) == timeNow.get(Calendar.YEAR)
                    // Année affichée si plus de 100 jours dans le passé et pas la même année
                    val useYear = Clock.timer.now() - begin.time > 100L*24*3600*1000 && !sameYear

                    val dateValue = (if (useYear) dateTimeFormat else shortDateFormat).format(begin)
                    dateValue
                }
            }
        }
        /**
         * Only ages 10, 12, 16 and 18 map to a badge drawable. Any other value, including null,
         * yields null.
         */
        fun getAgeRatingResId(item: Show): Int? {
            return when (item.showAge) {
                10 -> DrawableIds.ic_age_10
                12 -> DrawableIds.ic_age_12
                16 -> DrawableIds.ic_age_16
                18 -> DrawableIds.ic_age_18
                else -> null
            }
        }

        /**
         * Joins the non-empty parts with " · " in a fixed order, adding a separator only when
         * something already precedes it. For example, category "Film", metacategory "Drama",
         * country "CH", year 2020 and a 5,400,000 ms duration give "Film · Drama · CH · 2020 ·
         * 1<sep>30 <unit>", where sep and unit are string resources.
         */
        fun buildInfoLine(ctx: Context, item: Show): String {
            val line = StringBuilder()

            // 1) Catégorie
            val categoryName = getCategoryName(ctx, item)
            if (!categoryName.isNullOrEmpty()) {
                line.append(categoryName)
            }

            // 2) Métacatégorie (si différente de la catégorie)
            val metaName = getMetacategoryName(item)
            // A metacategory equal to the category is skipped, so the same word does not appear
            // twice.
            if (!metaName.isNullOrEmpty() && metaName != categoryName) {
                if (line.isNotEmpty()) line.append(" · ")
                line.append(metaName)
            }

            // 3) Pays + Année
            if (item.showCountry != null || item.showYear != null) {
                if (line.isNotEmpty()) line.append(" · ")
                if (item.showCountry != null) line.append(item.showCountry)
                if (item.showCountry != null && item.showYear != null) line.append(" · ")
                if (item.showYear != null) line.append(item.showYear)
            }

            // 4) Durée entre début et fin (si disponibles)
            if (item.showEndTime != 0L) {
                // Reached whenever the end time is not 0. formatDuration reads item.duration as
                // milliseconds.
                if (line.isNotEmpty()) line.append(" · ")
                line.append(formatDuration(ctx, item.duration))
            }

            // 5) Si VOD et showDuration dispo, l’ajouter
            (item as? ShowVod)?.let { vod ->
                if (vod.showDuration != 0) {
                    if (line.isNotEmpty()) line.append(" · ")
                    // The VOD duration is in minutes and is multiplied by 60,000 to get
                    // milliseconds. A VOD that also has an end time shows two durations.
                    line.append(formatDuration(ctx, vod.showDuration*60000))
                }
            }
            return line.toString()
        }

        /**
         * A null box behaves like an unknown code: when() receives null and falls through to the
         * error text. Code 200 gives the OK text, 999 a literal "...", and 0 an empty string.
         */
        fun getBoxStatusText(box: Box?, context: Context): String {
            return when (box?.lastStatusCode) {
                200 -> {
                    context.getString(RecordingStringIds.settings_box_status_ok)
                }
                999 -> {
                    "..."
                }
                0 -> {
                    ""
                }
                else -> {
                    context.getString(RecordingStringIds.settings_box_status_nok)
                }
            }
        }

        /**
         * Returns the metacategory unless it is null or blank (empty or only whitespace), in which
         * case it returns null.
         */
        private fun getMetacategoryName(item: Show): String? {
            return item.metacategory?.takeIf { !it.isBlank() }?.let {
                item.metacategory
            }
        }

        /**
         * VOD items carry their own category name. Other shows look up showCategoryId, converted
         * to a string key, in the profile's category map, which gives null when there is no
         * profile, no map or no matching entry.
         */
        private fun getCategoryName(ctx: Context, item: Show): String? {
            return if (item is ShowVod) {
                item.showCategory
            }
            else {
                ProfileRepository.getInstance(ctx).getProfile()?.showCategories?.get(item.showCategoryId.toString())
            }
        }

        /**
         * Works in the Zurich time zone, so the day is judged by Zurich's calendar whatever the
         * device zone. Today gives the today string (the short form when isSmall, which affects
         * only this case). Any other day gives weekday, day and month with a trailing space and an
         * uppercased first letter, e.g. "lun. 5 mars " becomes "Lun. 5 mars ".
         */
        fun formatDayLabel(ctx: Context, startDate: Date, isSmall: Boolean): String {
            val eventCal = Calendar.getInstance(NotificationConfig.zurichTimeZone)
            eventCal.time = startDate

            val todayCal = Calendar.getInstance(NotificationConfig.zurichTimeZone)
            val yesterday = Calendar.getInstance(NotificationConfig.zurichTimeZone)
            yesterday.add(Calendar.DAY_OF_MONTH, -1)
            val tomorrow = Calendar.getInstance(NotificationConfig.zurichTimeZone)
            tomorrow.add(Calendar.DAY_OF_MONTH, 1)

            // Both day-of-year and year must match, since day-of-year alone would also match the
            // same date in another year.
            return if (eventCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR) &&
                eventCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)) {
                ctx.getString(
                    if (isSmall) RecordingStringIds.time_today_small
                    else RecordingStringIds.time_today
                )
            }
            else {
                val sdf = SimpleDateFormat("E d MMM ", Locale.getDefault())
                sdf.timeZone = NotificationConfig.zurichTimeZone
                sdf.format(startDate).let { label -> label.replaceFirstChar { firstCharacter -> firstCharacter.uppercaseChar() } }
            }
        }

        /**
         * Durations strictly above one hour print hours, the hour separator, then zero-padded
         * minutes. One hour or less prints whole minutes only. For example, 5,400,000 ms gives
         * "1"+sep+"30 "+unit, 3,600,000 ms gives "60 "+unit, and 59,999 ms gives "0 "+unit.
         */
        fun formatDuration(ctx: Context, durationMs: Int): String {
            return buildString {
                if(durationMs > 60*60*1000) {
                        append(String.format("%d" + ctx.getString(RecordingStringIds.duration_hour_separator) + "%02d", durationMs / (60 * 60 * 1000), (durationMs % (60 * 60 * 1000)) / (60 * 1000)))
                }
                else {
                    append((durationMs / (60 * 1000)))
                }
                append(" ").append(ctx.getString(RecordingStringIds.duration_minutes_unit))
            }
        }

        /**
         * The language name is lowercased with Locale.ROOT, so "French" and "FRENCH" both match.
         * Unknown or null languages give 0 rather than null.
         */
        fun getLanguageResId(ev: ShowEvent) = when (ev.eventLanguage?.lowercase(Locale.ROOT)) {
            "german" -> DrawableIds.ic_language_german
            "english" -> DrawableIds.ic_language_english
            "french" -> DrawableIds.ic_language_french
            "italian" -> DrawableIds.ic_language_italian
            else -> 0
        }

        /**
         * Series always return 0. A show airing now returns elapsed time as a share of its
         * duration, e.g. 1,800,000 of 7,200,000 ms gives 25. Otherwise a non-zero pos is reduced
         * by 20 and scaled by 100,000 against the duration: pos 1820 with duration 3,600,000 gives
         * ceil(1800 × 100,000 / 3,600,000) = 50, and pos 20 or below gives 0. With pos 0, the
         * result is 100 if the show is marked seen, else 0.
         */
        fun getProgressPercent(ctx: Context, show: Show, pos: Int): Int {
            if (show is ShowSerie) return 0; // Les séries n'ont pas de barre de progression

            val now = Clock.timer.now() // Timestamp actuel
            val showStart = show.showStartTime // Heure de début du show
            return if (show.isCurrent()) {
                val elapsedMillis = now - showStart // Temps écoulé depuis le début
                ((elapsedMillis * 100) / show.duration).toInt() // Pourcentage écoulé
            }
            else if (pos != 0) {
                val seekValue = pos - 20
                val resumeDuration = show.duration
                if (seekValue > 0 && resumeDuration > 0) {
                    (ceil(seekValue * 100_000.0 / resumeDuration)).toInt()
                }
                else {
                    0
                }
            }
            else {
                if (ExtrasRepository.getInstance(ctx).isSeen(show.id)) {
                    100
                }
                else {
                    0
                }
            }
        }

        /**
         * A shorter info line with only category, metacategory and country, joined with " · ".
         * Unlike buildInfoLine, a metacategory equal to the category is still added, e.g. "Sport ·
         * Sport".
         */
        fun buildShortInfo(ctx: Context, item: Show): String {
            val line = StringBuilder()

            // 1) Catégorie
            val categoryName = getCategoryName(ctx, item)
            if (!categoryName.isNullOrEmpty()) {
                line.append(categoryName)
            }

            // 2) Métacatégorie
            val metaName = getMetacategoryName(item)
            if (!metaName.isNullOrEmpty()) {
                if (line.isNotEmpty()) line.append(" · ")
                line.append(metaName)
            }

            if (item.showCountry != null) {
                if (line.isNotEmpty()) line.append(" · ")
                line.append(item.showCountry)
            }

            return line.toString()
        }

        /**
         * Returns null for a ShowSerie, for season 0, and for season 1 with an episode number
         * above 100. Otherwise it fills the season_episode pattern in the default locale: season
         * 2, episode 5 is formatted, while season 1, episode 101 gives null.
         */
        fun formatSeasonEpisode(context: Context, show: Show): String? {
            if (show !is ShowSerie && show.showSerieSeason != 0) {
                if (show.showSerieSeason == 1 && show.showSerieEpNum > 100) {
                    return null
                }
                return String.format(Locale.getDefault(), context.getString(RecordingStringIds.season_episode), show.showSerieSeason, show.showSerieEpNum)
            }
            else {
                return null
            }
        }

        /**
         * A serial recording takes precedence: the serial icon shows and the single-recording icon
         * is hidden even if that show is also recording. Otherwise the serial icon is hidden and
         * the single icon follows isRecording(showId). Null ids count as not recording, and a null
         * recIndicatorImageView is skipped.
         */
        fun updateRecordingIndicators(context: Context, recIndicatorImageView: ImageView?, srecIndicatorImageView: ImageView, showId: String?, serialId: String?) {
            val isSerialRecording = serialId != null && ExtrasRepository.getInstance(context).hasSerial(serialId)
            val isEventRecording = showId != null && ExtrasRepository.getInstance(context).isRecording(showId)
            if (isSerialRecording) {
                srecIndicatorImageView.setVisibility(View.VISIBLE)
                recIndicatorImageView?.setVisibility(View.GONE)
            }
            else {
                srecIndicatorImageView.setVisibility(View.GONE)
                recIndicatorImageView?.setVisibility(if (isEventRecording) View.VISIBLE else View.GONE)
            }
        }

        /**
         * Shows the view with the formatted text, or hides it whenever formatSeasonEpisode returns
         * null.
         */
        fun bindSeasonEpisode(context: Context, seasonEpisodeTextView: AppCompatTextView, show: Show) {
            val text = ShowFormatter.formatSeasonEpisode(context, show)
            if (text != null) {
                seasonEpisodeTextView.setVisibility(View.VISIBLE)
                seasonEpisodeTextView.setTextSafe(text)
            }
            else {
                seasonEpisodeTextView.setVisibility(View.GONE)
            }
        }

        /**
         * Always makes the subtitle visible. Series show their episode count through
         * formatNbEpisodes, and other shows their showDateTimeFormatted text.
         */
        fun bindSubtitle(context: Context, subtitleTextView: AppCompatTextView, show: Show, episodeCount: Int) {
            subtitleTextView.setVisibility(View.VISIBLE)
            subtitleTextView.setTextSafe(if (show is ShowSerie) show.formatNbEpisodes(context, episodeCount) else show.showDateTimeFormatted)
        }

    }
}
