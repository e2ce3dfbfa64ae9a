/*
 * Builds MediaAsset playback descriptors from a Show or a channel id by running the same steps in
 * order: set isLive (and isPiP), then populateChannel, then show metadata, then populateRights.
 * The order matters because populateChannel reads isLive and isPiP to choose the stream URL and
 * the OTT flag, and populateRights needs channelEncrypted and channelEpg from populateChannel. The
 * next and previous helpers pick a neighbouring channel or EPG show and feed it back into
 * buildChannelLive or build. The callback variants run the work on Dispatchers.Default and hand
 * the finished asset to the callback on Dispatchers.Main.
 */
package app.services

import android.app.Activity
import android.content.Context
import app.common.CommonApplication
import app.channel.ChannelRepository
import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Rights
import ch.talronor.tv.entities.remote.Show
import common.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.Logger
import com.google.android.exoplayer2.C
import app.profile.ProfileRepository
import app.repository.DetailsRepository
import app.repository.DownloadRepository
import app.repository.ExtrasRepository
import app.repository.LiveRepository
import app.repository.PlayerRepository
import app.repository.RecordingRepository
import listeners.RightsListener
import app.util.CommonUtils
import app.util.Utils
import app.util.ShowFormatter

/**
 * Holds only a Context, which every repository lookup uses, so separate instances behave the same,
 * as buildShowNext relies on.
 */
class MediaAssetFactory(
    val context: Context
) {

    /**
     * Live assets ask for channel rights by channelEpg, all others ask for show rights by asset
     * id. If the repository reports an error through the listener, a "not subscribed" message is
     * shown on the UI thread, and that step needs context to be an Activity.
     */
    private suspend fun loadCredentials(asset: MediaAsset): Rights? {
        Logger.debug("MediaAssetFactory: loadCredentials for show ${asset.id} on channel ${asset.channelEpg}")
        val rightsListener = object : RightsListener {
            override fun onError() {
                (context as Activity).runOnUiThread { Utils.showMessageResource(context, R.string.error_not_subscribed_title) }
            }
        }

        return if (asset.isLive) {
            PlayerRepository.obtain(context).getChannelRights(asset.channelEpg, rightsListener)
        } else {
            PlayerRepository.obtain(context).getShowRights(asset.id, rightsListener)
        }
    }

    /**
     * The asset is live only when the show is airing now and startover was not requested, so
     * startover always takes the replay or archive URL path. A bookmark is fetched from
     * ExtrasRepository only when the asset is not live, did not come from a finished download and
     * still has bookmark 0, because populateShow may already have copied a download's bookmark.
     */
    suspend fun build(show: Show, startover: Boolean = false): MediaAsset {
        Logger.debug("MediaAssetFactory: build for show ${show.id}")
        val asset = MediaAsset()
        // Must be set before populateChannel, which uses it to choose between the live URL and the
        // archive or replay URL.
        asset.isLive = show.isCurrent() && !startover
        populateChannel(asset, show.id, show.isEnded(), show.channelEpg)
        populateShow(context, asset, show)
        populateRights(asset)

        if (!asset.isLive && !asset.fromCache && asset.lastBookmark == 0) {
            val backendSettings = (context.applicationContext as CommonApplication).backendSettings
            asset.lastBookmark = ExtrasRepository.getInstanceWithSettings(backendSettings).getBookmark(show.showId)
        }

        return asset
    }

    /**
     * Same work as build, launched in a new coroutine scope. The callback runs on the main thread.
     */
    fun buildAsync(show: Show, startover: Boolean = false, callback: (asset: MediaAsset) -> Unit) {
        Logger.debug("MediaAssetFactory: buildAsync for show ${show.id}")
        CoroutineScope(Dispatchers.Default).launch {
            val asset = build(show, startover)
            withContext(Dispatchers.Main) {
                callback(asset)
            }
        }
    }

    /**
     * Passes an empty show id because the live path of populateChannel never uses it. Show
     * metadata then comes from the channel's current programme.
     */
    suspend fun buildChannelLive(channelEpg: String): MediaAsset {
        Logger.debug("MediaAssetFactory: buildChannelLive for channel $channelEpg")
        val asset = MediaAsset()
        asset.isLive = true
        populateChannel(asset, "", false, channelEpg)
        populateLiveShowInfos(asset)
        populateRights(asset)
        return asset
    }

    /**
     * Moves forward through the channel list and wraps around. When includeUnsubscribed is true
     * the list is narrowed to mobilePlayable channels, otherwise the full list is used. It returns
     * null for a null channel, a missing list or a channel not found in the list.
     */
    suspend fun buildChannelNext(channel: String?, includeUnsubscribed: Boolean): MediaAsset? {
        Logger.debug("MediaAssetFactory: buildChannelNext for channel $channel")
        channel ?: return null
        val channels = if (includeUnsubscribed) {
            ChannelRepository.getInstance(context).getChannels()?.filter { x -> x.mobilePlayable }
        } else {
            ChannelRepository.getInstance(context).getChannels()
        }

        channels ?: return null
        val nc = channels.indexOfFirst { x -> x.channelEpg == channel }
        if (nc != -1) {
            // Example: for the list [A, B, C] and current C at index 2, 3 <= 2 is false, so the
            // result wraps to A.
            val targetChannel = if (nc + 1 <= channels.size - 1) channels[nc + 1].channelEpg else channels[0].channelEpg
            return buildChannelLive(targetChannel)
        }
        return null
    }

    /**
     * Mirror of buildChannelNext that moves backwards and uses the same list filtering.
     */
    suspend fun buildChannelPrevious(channel: String?, includeUnsubscribed: Boolean): MediaAsset? {
        Logger.debug("MediaAssetFactory: buildChannelPrevious for channel $channel")
        channel ?: return null
        val channels = if (includeUnsubscribed) {
            ChannelRepository.getInstance(context).getChannels()?.filter { x -> x.mobilePlayable }
        } else {
            ChannelRepository.getInstance(context).getChannels()
        }
        channels ?: return null
        val nc = channels.indexOfFirst { x -> x.channelEpg == channel }
        if (nc != -1) {
            // Example: for the list [A, B, C] and current A at index 0, index -1 is below zero, so
            // the result wraps to the last entry, C.
            val targetChannel = if (nc - 1 < 0) channels.last().channelEpg else channels[nc - 1].channelEpg
            return buildChannelLive(targetChannel)
        }
        return null
    }

    /**
     * A show that is not current gets a full build, and its bookmark is 300 if its EPG duration is
     * under 600 * 1000, otherwise 900. A current show gets a bare live PiP asset with only its id,
     * channel data and rights.
     */
    suspend fun buildPiP(show: Show,
                         channelEpg: String,
                         isCurrent: Boolean
    ): MediaAsset {
        Logger.debug("MediaAssetFactory: buildPiP for show ${show.id} on channel $channelEpg")
        if (!isCurrent) {
            val asset = build(show)
            asset.lastBookmark = if (asset.getEpgDuration() < 600 * 1000) 300 else 900
            return asset
        } else {
            val asset = MediaAsset()
            asset.id = show.id
            asset.isLive = true
            // Set before populateChannel so that isOTT comes out true for PiP.
            asset.isPiP = true
            populateChannel(asset, "", false, channelEpg)
            populateRights(asset)
            return asset
        }
    }

    /**
     * Finds the show covering one unit past the previous asset's end. The match is strictly after
     * the show start and at or before its end. If none matches, the search falls back to
     * RecordingRepository.
     */
    suspend fun buildShowNext(previousAsset: MediaAsset?, channel: Channel?, shows: List<Show>?): MediaAsset? {
        Logger.debug("MediaAssetFactory: buildShowNext for show ${previousAsset?.id} on channel ${channel?.channelEpg}")
        if (previousAsset == null || channel == null || shows == null) return null
        var nextTime = previousAsset.endTime + 1
        var next = shows.firstOrNull { x -> nextTime > x.showStartTime && nextTime <= x.showEndTime }
        if (next == null) {
            next = RecordingRepository.getInstance(context).findShowForAsset(previousAsset)
        }
        next ?: return null
        // Carries the stream's overrun past the EPG slot into the next show. Example:
        // streamDuration 3,660,000 and EPG duration 3,600,000 give 60 + 1 = 61.
        val pp = ((previousAsset.streamDuration - previousAsset.getEpgDuration()) / 1000) + 1
        val canPlay = next.canContinueReplay(context)
        if (!canPlay) return null
        val backendSettings = (context.applicationContext as CommonApplication).backendSettings
        // Shows marked as recordings are merged with full details first. If the details are
        // missing, no asset is built.
        if (ExtrasRepository.getInstanceWithSettings(backendSettings).isRecording(next.showId)) {
            val r = DetailsRepository.getInstance(context).getShow(next.id, null)
            if (r == null) {
                Logger.error("MediaAssetFactory: Show not found")
                return null
            }
            next.merge(r)
        }
        // Startover is forced so the next show always builds as non-live.
        val asset = MediaAssetFactory(context).build(next, true)
        asset.lastBookmark = pp
        return asset
    }

    /**
     * Finds the show covering one unit before the asset's start, checked only against the given
     * list. It also uses CommonUtils.canPlayShow, with the subscription flag and channel, in place
     * of canContinueReplay.
     */
    suspend fun buildShowPrevious(asset: MediaAsset?, channel: Channel?, shows: List<Show>?, includeUnsubscribed: Boolean): MediaAsset? {
        Logger.debug("MediaAssetFactory: buildShowPrevious for show ${asset?.id} on channel ${channel?.channelEpg}")
        asset ?: return null
        channel ?: return null
        shows ?: return null
        val previousTime = asset.startTime - 1
        val previous = shows.firstOrNull { x -> previousTime > x.showStartTime && previousTime <= x.showEndTime }
        previous ?: return null
        // Example: a previous show whose duration is 1,800,000 gives a bookmark of 1800.
        val pp = previous.duration / 1000
        val canPlay = CommonUtils.canPlayShow(context, includeUnsubscribed, previous, channel)
        if (!canPlay) return null
        val backendSettings = (context.applicationContext as CommonApplication).backendSettings
        if (ExtrasRepository.getInstanceWithSettings(backendSettings).isRecording(previous.showId)) {
            val r = DetailsRepository.getInstance(context).getShow(previous.id, null)
            if (r == null) {
                Logger.error("MediaAssetFactory: Show not found")
                return null
            }
            previous.merge(r)
        }
        val newAsset = MediaAssetFactory(context).build(previous, true)
        newAsset.lastBookmark = pp
        return newAsset
    }

    /**
     * Same steps as build with startover, but with no bookmark lookup.
     */
    fun buildStartOver(show: Show, callback: (asset: MediaAsset) -> Unit) {
        Logger.debug("MediaAssetFactory: buildStartOver for show ${show.id}")
        CoroutineScope(Dispatchers.Default).launch {
            val asset = MediaAsset()
            asset.isLive = false
            populateChannel(asset, show.id, show.isEnded(), show.channelEpg)
            populateShow(context, asset, show)
            populateRights(asset)
            // Runs after populateShow, so it also overrides a bookmark copied from a download.
            asset.lastBookmark = 0
            withContext(Dispatchers.Main) {
                callback(asset)
            }
        }
    }

    companion object {
        /**
         * Does nothing when asset is null. It overwrites the id, times and metadata, and resets
         * currentTime to 0.
         */
        suspend fun populateShow(
            context: Context,
            asset: MediaAsset?,
            show: Show
        ) {
            asset ?: return
            Logger.debug("MediaAssetFactory: populateShow for show ${asset.id} with show ${show.id} on channel ${asset.channelEpg}/${show.channelEpg}")
            asset.id = show.id
            asset.serieId = show.showSerieId ?: ""
            val suffix = ShowFormatter.formatSeasonEpisode(context, show)
            // The season and episode text from ShowFormatter is appended through the
            // standard_parenthesis format only when it is non-null, otherwise the bare title is
            // used.
            asset.title = if (suffix == null) show.showTitle else String.format(context.getString(R.string.standard_parenthesis), show.showTitle, suffix)
            asset.subtitle = show.showSubTitle ?: ""
            asset.startTime = show.showStartTime
            asset.startTimeFormatted = show.showStartTimeFormatted
            asset.endTimeFormatted = show.showEndTimeFormatted
            asset.endTime = show.showEndTime
            asset.showImageUrl = ProfileRepository.getInstance(context).getProfile()?.getShowImageUrl(show.id) ?: ""
            asset.currentTime = 0
            asset.minAge = show.showAge
            asset.categoryId = show.showCategoryId
            asset.serieSeason = show.showSerieSeason
            asset.serieEpNum = show.showSerieEpNum
            val channel = ChannelRepository.getInstance(context).getChannelById(show.channelEpg)
            asset.isInReplayRange = show.isInReplayRange(channel)
            val d = DownloadRepository.getInstance(context).getDownloads().value?.firstOrNull { x -> x.id == show.id }
            // A download entry with this id and downloadState 3 switches the asset to its stored
            // mediaItem and bookmark, which build then uses to skip the remote bookmark.
            if (d != null && d.downloadState == 3) {
                asset.fromCache = true
                asset.mediaItem = d.mediaItem
                asset.lastBookmark = d.lastBookmark
            }
        }
    }

    /**
     * If the channel is not found, none of the channel fields or the URL are set, and isOTT keeps
     * its current value before the TIF check below.
     */
    suspend fun populateChannel(asset: MediaAsset, showId: String, isShowEnded: Boolean, channelEpg: String) {
        Logger.debug("MediaAssetFactory: populateChannel for show $showId on channel $channelEpg, isEnded=$isShowEnded")
        val channel = ChannelRepository.getInstance(context).getChannelById(channelEpg)
        if (channel != null) {
            // OTT playback is used for PiP, for channels that are not TV-view compatible, and for
            // anything not live.
            asset.isOTT = asset.isPiP || !channel.isTvViewCompatible() || !asset.isLive
            asset.channelEncrypted = channel.encrypted
            asset.channelNumber = channel.number

            asset.channelName = channel.name ?: ""
            asset.channelEpg = channel.channelEpg
            asset.channelImageUrl = CommonUtils.getChannelImageUrl(context, channel.channelEpg, false) ?: ""
            // An ended show counts as recordable or startoverable only when the channel keeps
            // replay hours above zero.
            asset.isRecordable = channel.recordable && (!isShowEnded || channel.replayableHours > 0)
            asset.isStartoverable = channel.startoverable && (!isShowEnded || channel.replayableHours > 0)
            asset.isCastable = channel.castable
            asset.channelPadIn = channel.padIn
            asset.channelPadOut = channel.padOut

            asset.channelLanguage = channel.language ?: ""

            var url = if (asset.isLive) {
                channel.ottLiveUrl ?: ""
            } else {
                val backendSettings = (context.applicationContext as CommonApplication).backendSettings
                // An archive entry selects the archive template and fills in its resource and
                // date. Otherwise the replay template gets the show id. A missing template gives
                // an empty URL.
                val archive = ExtrasRepository.getInstanceWithSettings(backendSettings).getArchive(showId)
                if (archive != null) {
                    channel.ottArchiveUrl
                        ?.replace("{resource}", archive.resource!!)
                        ?.replace("{archive_date}", archive.date!!) ?: ""
                } else {
                    channel.ottReplayUrl?.replace("{pps_id}", showId) ?: ""
                }
            }

            asset.url = url
        }

        // Only non-OTT assets need the TV input id and channel id. If no TIF channel is found,
        // these become "" and 0.
        if (asset.isOTT) return

        val tifChannel = ChannelRepository.getInstance(context).getTIFChannelById(context, channelEpg)

        asset.inputId = tifChannel?.inputId ?: ""
        asset.channelId = tifChannel?.channelId ?: 0

        Logger.debug("MediaAssetFactory: TIF channel for $channelEpg: ${asset.inputId} - ${asset.channelId}")
    }

    /**
     * Loads the current shows for all channels and takes the first one whose channelEpg matches.
     * It depends on channelEpg having been set by populateChannel, and it leaves the asset
     * unchanged when nothing matches.
     */
    suspend fun populateLiveShowInfos(asset: MediaAsset) {
        Logger.debug("MediaAssetFactory: populateLiveShowInfos for show ${asset.id}")
        val liveRepository = LiveRepository.get(context)
        val channels = ChannelRepository.getInstance(context).getChannels()
        val shows = liveRepository.loadShowsSync(context, channels)
        if (shows != null) {
            val currentShow = shows.firstOrNull { x -> x.channelEpg == asset.channelEpg }

            if (currentShow != null) {
                populateShow(context, asset, currentShow)
            }
        }
    }

    /**
     * Only encrypted channels fetch rights. When rights are returned, the DRM URL is the backend
     * host plus rights/consume/<token>/ with the Widevine scheme. Null rights leave drmUrl unset.
     */
    suspend fun populateRights(asset: MediaAsset) {
        if (asset.channelEncrypted) {
            Logger.debug("MediaAssetFactory: populateRights")
            loadCredentials(asset)?.let {
                val backendSettings = (context.applicationContext as CommonApplication).backendSettings
                asset.drmUrl = backendSettings.getGarfieldHost() + "rights/consume/${it.token}/"
                asset.drmSchemeUUID = C.WIDEVINE_UUID
            }
        }
    }
}
