package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.profile.ProfileRepository
import ch.talronor.tv.entities.local.HomeFeedLayout
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowMore
import ch.talronor.tv.entities.remote.ShowSerie
import com.google.android.material.snackbar.Snackbar
import com.talronor.player.R
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Helpers shared across the app: device identity, dates and formatting.
 */
object CommonUtils {
    /**
     * The token of the ATV header: the SHA-256 of the timestamp followed by the Google id, in hex.
     */
    fun computeToken(timestamp: String, googleId: String): String =
        MessageDigest.getInstance("SHA-256").digest((timestamp + googleId).toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Parses an HTTP date such as "Tue, 15 Nov 1994 08:12:31 GMT"; null when it can't be read.
     */
    fun parseHttpDate(date: String): Date? = try {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date)
    } catch (e: java.text.ParseException) {
        null
    }

    fun getDeviceName(): String = Build.MANUFACTURER + " " + Build.MODEL

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * The channel's logo, from the URL template of the profile: the dark variant or the light
     * one. Null while no profile is loaded.
     */
    fun getChannelImageUrl(context: Context, channelEpg: String, dark: Boolean): String? {
        val profile = ProfileRepository.getInstance(context).getProfile() ?: return null
        return if (dark) profile.getDarkChannelImageUrl(channelEpg) else profile.getLightChannelImageUrl(channelEpg)
    }

    /**
     * Shows the download badge of a card for an ExoPlayer download state: waiting or stopped (0,
     * 1), downloading (2, 7), done (3) or failed (4). No download, or one being removed, hides it.
     */
    fun setBadgeImage(imageView: ImageView?, downloadState: Int?) {
        val badge = when (downloadState) {
            0, 1 -> R.drawable.ic_details_download_paused
            2, 7 -> R.drawable.ic_details_download
            3 -> R.drawable.ic_details_download_done
            4 -> R.drawable.ic_details_download_error
            else -> null
        }
        if (badge == null) {
            imageView?.visibility = View.GONE
        } else {
            imageView?.setImageResource(badge)
            imageView?.visibility = View.VISIBLE
        }
    }

    /**
     * Whether a card's text is highlighted: the show can be watched now. With currentOnly only the
     * show on air counts, otherwise any show playable on the channel (on air, in replay, archived
     * or recorded).
     */
    fun isHighlighted(context: Context, currentOnly: Boolean, show: Show, channel: Channel): Boolean {
        return if (currentOnly) show.isCurrent() else show.isPlayable(context, channel)
    }

    /**
     * With mobileOnly the show must be playable on this device (a mobile-playable channel, no
     * country lock unless recorded); otherwise playable at all.
     */
    fun canPlayShow(context: Context, mobileOnly: Boolean, show: Show, channel: Channel?): Boolean {
        return if (mobileOnly) show.isMobilePlayable(context, channel) else show.isPlayable(context, channel)
    }

    /**
     * canPlayShow for a show whose channel is looked up in the channel repository.
     */
    suspend fun isShowPlayableAsync(context: Context, mobileOnly: Boolean, show: Show): Boolean {
        return if (mobileOnly) show.isMobilePlayable(context) else show.isPlayable(context)
    }

    /**
     * Puts items in the row at index, in place of what it holds (at first the loading
     * placeholders). When the feed has more than the items shown (total), a "more" card carrying
     * that total closes the row, unless withMoreCard is false. A null or unknown index does nothing.
     */
    fun updateFeedAdapter(layouts: ArrayList<HomeFeedLayout>, index: Int?, items: List<*>?, total: Int?, withMoreCard: Boolean = true) {
        val adapter = layouts.getOrNull(index ?: return)?.adapter ?: return
        adapter.clear()
        adapter.addAll(0, items.orEmpty())
        if (withMoreCard && total != null && total > items.orEmpty().size) {
            adapter.add(ShowMore().apply { nbItems = total })
        }
    }

    /**
     * Today at 20:00, Zurich time: the start of "tonight".
     */
    fun getEveningStartMillis(): Long {
        val calendar = Calendar.getInstance(NotificationConfig.zurichTimeZone)
        calendar.timeInMillis = Clock.timer.now()
        calendar.set(Calendar.HOUR_OF_DAY, 20)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * The coming midnight, Zurich time: the end of "tonight".
     */
    fun getMidnightMillis(): Long {
        val calendar = Calendar.getInstance(NotificationConfig.zurichTimeZone)
        calendar.timeInMillis = Clock.timer.now()
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    fun compareTimes(time1: Long, time2: Long): Int = time1.compareTo(time2)

    /**
     * The available locales by their language code, e.g. "fr"; one locale a language.
     */
    fun getLocalesByLanguage(): Map<String, Locale> =
        Locale.getAvailableLocales().filter { it.language.isNotEmpty() }.associateBy { it.language }

    fun dpToPixels(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /**
     * Uses the system display density, so it needs no context.
     */
    fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

    /**
     * A link with text for a TextView; the view needs a LinkMovementMethod to open it.
     */
    fun toHtmlLink(url: String, text: String): CharSequence =
        HtmlCompat.fromHtml("<a href=\"$url\">$text</a>", HtmlCompat.FROM_HTML_MODE_LEGACY)

    /**
     * A snackbar at the bottom of the activity's content that stays until its action is pressed.
     */
    fun showSnackbar(activity: Activity, message: String, action: String, actionColorRes: Int, onAction: () -> Unit) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
            .setAction(action) { onAction() }
            .setActionTextColor(ContextCompat.getColor(activity, actionColorRes))
            .show()
    }

    fun showDefaultError(activity: Activity?) {
        Utils.showMessageResource(activity, R.string.error_default)
    }

    fun showRequestError(activity: Activity?) {
        Utils.showMessageResource(activity, R.string.error_request)
    }

    fun showLoadError(activity: Activity?) {
        Utils.showMessageResource(activity, R.string.error_load)
    }

    /**
     * Keeps the shows on one of the given channels that can still be watched: not started yet,
     * still inside the channel's replay window, or recorded (their id, or for a series one of its
     * ids, is in recordings). Series first lose the episodes that left the replay window.
     */
    fun filterReplayableShows(shows: List<Show>, channels: List<Channel>, recordings: List<Show>?): MutableList<Show> {
        val channelsByEpg = channels.associateBy { it.channelEpg }
        val recordedIds = recordings.orEmpty().flatMap { if (it is ShowSerie) it.shows.map { episode -> episode.id } + it.id else listOf(it.id) }.toHashSet()
        return shows.filterTo(mutableListOf()) { show ->
            val channel = channelsByEpg[show.channelEpg] ?: return@filterTo false
            show.clearOldEpisodes(channel.replayableHours)
            !show.isStarted() || show.isAllowedToBeReplayed(channel.replayableHours) || recordedIds.contains(show.id)
        }
    }

    /**
     * The shows on one of the given channels whose title contains query, ignoring case, most
     * recently broadcast first.
     */
    fun searchShowsSorted(shows: List<Show>?, channels: List<Channel>, query: String?): List<Show> {
        val channelEpgs = channels.map { it.channelEpg }.toHashSet()
        return shows.orEmpty()
            .filter { channelEpgs.contains(it.channelEpg) && it.title.contains(query.orEmpty(), ignoreCase = true) }
            .sortedByDescending { if (it is ShowSerie) it.lastBroadcastedEpisodeTime else it.showStartTime }
    }

    /**
     * The shows on one of the given channels whose title or channel name contains query, ignoring
     * case, in their given order.
     */
    fun filterShowsByQuery(shows: List<Show>?, channels: List<Channel>, query: String?): List<Show> {
        val channelsByEpg = channels.associateBy { it.channelEpg }
        return shows.orEmpty().filter { show ->
            val channel = channelsByEpg[show.channelEpg] ?: return@filter false
            show.title.contains(query.orEmpty(), ignoreCase = true) || channel.name?.contains(query.orEmpty(), ignoreCase = true) == true
        }
    }
}
