/*
 * Wraps an ExoPlayer in a StyledPlayerView, builds media sources from MediaAsset data, and reports
 * playback to PlaybackTracker and to a UI PlayerListener. initPlayer has to run before play does
 * anything: it registers the preference listener and, if no player exists yet, builds one around
 * the shared trackSelector. play then chooses a data source factory, builds a DASH, HLS,
 * SmoothStreaming or progressive source through createMediaSource, and prepares it. Preference
 * edits come back through onPreferenceChanged as new track parameters or a reload.
 * PlayerEventListener turns player events into tracker states, UI callbacks and delayed reloads,
 * sharing the started, seeking and startup-statistics fields with play and seekTo.
 */
package player

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import app.common.CommonApplication
import app.backend.BackendClient
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.MediaAsset
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaItem.DrmConfiguration
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.talronor.player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.logging.Logger
import okhttp3.OkHttpClient
import player.PlaybackTracker.Product
import player.PlaybackTracker.State
import app.services.MediaAssetFactory
import app.services.PrefSettingsManager
import app.util.Clock
import java.util.UUID

/**
 * Subclasses provide hasLowLatency, livePresentationDelayMs and hasTunneling, which are read when
 * track parameters, the live configuration and low-latency URLs are built.
 */
abstract class CommonExoPlayerView(context: Context) :
    StyledPlayerView(context), PlayerControls {


    /**
     * initPlayer sets this; every call on it is null-safe, so events that arrive before then are
     * dropped.
     */
    open var uiPlayerEventListener: PlayerListener? = null
    /**
     * play and reload read through this factory instead of the network factory only when it is set
     * and the asset's fromCache is true.
     */
    var cacheDataSourceFactory: DataSource.Factory? = null
    var currentMediaAsset: MediaAsset? = null
    /**
     * True from play until the first STATE_READY. While true, buffering is not reported as
     * STALLED, so only rebuffering after startup counts as a stall.
     */
    private var started = false
    /**
     * seekTo sets this and STATE_READY clears it; while it is set, buffering is not reported as
     * STALLED and further seeks do not report SEEK again.
     */
    private var seeking = false
    private var fastForwardOrRewind = false
    /**
     * This and the next two fields are filled by onVideoSizeChanged, sent to the tracker on the
     * first READY after play, and then reset to these starting values.
     */
    private var retryCount = 0
    private var failedTrackCount = -1
    private var selectedVideoIndex = -1
    /**
     * Holds the URI of the last manifest that finished loading; AnalyticsEventAdapter writes it,
     * and it is logged and reported on source errors.
     */
    private var failedUrl = ""
    /**
     * Set by play; the first READY reports now minus this as startup time, then clears it.
     */
    private var startTime: Long? = null
    /**
     * Cached position returned by the position getter while the player has no usable duration.
     */
    private var lastPosition: Long = 0
    private var live = false
    /**
     * The one pending delayed reload from onPlayerError; a new error or a new play cancels it, so
     * at most one retry waits at a time.
     */
    private var reloadJob: Job? = null
    private val settings: BackendSettings
    private val httpClient: OkHttpClient

    private var mediaSourceFactory: OkHttpDataSource.Factory
    var trackSelector: DefaultTrackSelector
    private val preferences: SharedPreferences =
        context.getSharedPreferences("PREFS_TV_MOBILE", Context.MODE_PRIVATE)
    var playerBufferingTime: Long = 10000

    /**
     * Builds one TLS OkHttp client from the backend settings; network media loads and DRM license
     * requests both go through mediaSourceFactory, which is built on that client and sends the
     * backend user agent.
     */
    init {
        val application = context.applicationContext as CommonApplication
        this.settings = application.backendSettings
        this.httpClient = BackendClient.Factory.obtain(this.settings).createTlsClient()
        this.mediaSourceFactory =
            OkHttpDataSource.Factory(this.httpClient).setUserAgent(this.settings.getUserAgent())
        this.trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())
    }

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly, and a
     * lambda passed in directly could be collected.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
            onPreferenceChanged(preferences, key)
        }

    /**
     * Keys not listed here, and a null key, are ignored. reload is a suspend function, so it is
     * launched on the main dispatcher.
     */
    private fun onPreferenceChanged(preferences: SharedPreferences, key: String?) {
        when (key) {
            "PREFS_DEFAULT_LANGUAGE",
            "PREFS_DEFAULT_SUBTITLE" -> applyTrackPreferences()

            "PREFS_PLAYER_BUFFERING_TIME" -> CoroutineScope(Dispatchers.Main).launch { reload() }
            "PREFS_MAX_VIDEO_BITRATE" -> {
                // The bitrate cap is applied before the reload so the rebuilt source is selected
                // under the new limit.
                applyMaxBitrate()
                CoroutineScope(Dispatchers.Main).launch { reload() }
            }

            "PREFS_PLAYER_LOW_LATENCY_ENABLED" -> enableLowLatency()
            "PREFS_PLAYER_TUNNELING_ENABLED" -> applyTunneling()
        }
    }

    /**
     * Logs decoder drop counts and the current video bitrate every five minutes. play starts it
     * five seconds after preparing, and release removes it. Once the player is gone it stops
     * rescheduling itself. Bitrate is in bits per second, so 5000000 is logged as 5.0 Mb/s.
     */
    private val droppedFrameRunnable = object : Runnable {
        override fun run() {
            if (player == null) return
            val exoPlayer = player as ExoPlayer
            val droppedFrames = exoPlayer.videoDecoderCounters?.droppedBufferCount
            val videoBitrate = exoPlayer.videoFormat?.let { it.bitrate.toFloat() / 1000000 }
            Logger.info("ExoPlayer: video dropped buffer count = $droppedFrames, video format = $videoBitrate Mb/s")
            postDelayed(this, 5 * 60 * 1000L) // Reschedule after 5 minutes
        }
    }

    /**
     * Merges the audio language list with the subtitle preference in three cases.
     * "hearing_impaired" turns the text renderer on, prefers caption and sound-description roles,
     * and reuses the audio languages. "none" turns the renderer off. Any other value is used as
     * the preferred text language. For example, a stored language "de" on a channel whose language
     * is "fr" prefers audio ["de", "fr"].
     */
    private fun applyTrackPreferences() {
        val trackParameters = trackSelector.buildUponParameters()

        // filterNotNull drops a null channel language that defaultAudioLanguage may have added.
        val audioLanguages = defaultAudioLanguage.filterNotNull().toTypedArray()
        trackParameters.setPreferredAudioLanguages(*audioLanguages)
        // renderer index 2 is the text renderer
        if (defaultSubtitleLanguage == "hearing_impaired") {
            trackParameters.setRendererDisabled(2, false)
            trackParameters.setPreferredTextRoleFlags(C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND)
            trackParameters.setPreferredTextLanguages(*audioLanguages)
        } else if (defaultSubtitleLanguage != "none") {
            val textLanguages = ArrayList<String?>()
            // A null subtitle value still turns the renderer on, but with no preferred text
            // language.
            if (defaultSubtitleLanguage != null) {
                textLanguages.add(defaultSubtitleLanguage)
            }
            trackParameters.setRendererDisabled(2, false)
            trackParameters.setPreferredTextLanguages(*textLanguages.filterNotNull().toTypedArray())
        } else {
            trackParameters.setRendererDisabled(2, true)
        }
        trackSelector.setParameters(trackParameters)
    }

    /**
     * Builds the media source for the asset. VOD assets with a subtitle URL get the
     * subtitle merged in as a side-loaded track.
     */
    private fun createMediaSource(
        factory: DataSource.Factory,
        asset: MediaAsset
    ): MediaSource {
        val manifestUrl = asset.url
        val uri = Uri.parse(manifestUrl)
        // The live target offset comes from the subclass, and the 0.97 to 1.04 speed range lets
        // the player drift slightly faster or slower to hold that offset.
        val liveConfiguration = MediaItem.LiveConfiguration.Builder()
            .setTargetOffsetMs(livePresentationDelayMs)
            .setMinPlaybackSpeed(0.97f)
            .setMaxPlaybackSpeed(1.04f)
            .build()

        // DRM is configured only when the asset has a scheme. forceDefaultLicenseUri sends license
        // requests to drmUrl rather than to any license URL given in the manifest.
        var drmConfiguration: DrmConfiguration? = null
        if (asset.drmSchemeUUID != null) {
            val uuid = asset.drmSchemeUUID!!
            drmConfiguration = DrmConfiguration.Builder(uuid)
                .setLicenseUri(asset.drmUrl)
                .setMultiSession(false)
                .setForceDefaultLicenseUri(true)
                .build()
        }

        // A prebuilt asset.mediaItem takes priority, and in that case the live and DRM
        // configurations built above are not used.
        val mediaItem = asset.mediaItem ?: MediaItem.Builder().setUri(uri)
            .setLiveConfiguration(liveConfiguration)
            .setDrmConfiguration(drmConfiguration)
            .build()
        val contentType: Int
        // Widevine assets are always treated as DASH, whatever the query says. Otherwise the
        // contentType query parameter decides, and if it is absent the type is inferred from the
        // URI. So "/a.m3u8" with no query gives HLS, while "?contentType=hls" on a Widevine asset
        // still gives DASH.
        contentType = if (asset.drmSchemeUUID == C.WIDEVINE_UUID
            || uri.getQueryParameter("contentType") == "dash"
        ) {
            C.TYPE_DASH
        } else if (uri.getQueryParameter("contentType") == "hls") {
            C.TYPE_HLS
        } else if (uri.getQueryParameter("contentType") == "smoothstreaming") {
            C.TYPE_SS
        } else if (uri.getQueryParameter("contentType") == "progressive") {
            C.TYPE_OTHER
        } else {
            Util.inferContentType(uri)
        }

        val drmSessionManagerProvider = createDrmSessionManager(asset.drmSchemeUUID)
        val mediaSource: MediaSource
        when (contentType) {
            C.TYPE_DASH -> {
                // With an empty stream-key list, the filtering parser returns the manifest
                // unfiltered.
                val dashParser = DashManifestParser()
                val rxDashParser = FilteringManifestParser(dashParser, emptyList())
                // Only the DASH source gets the custom loadErrorPolicy; HLS, SmoothStreaming and
                // progressive sources keep their factory defaults.
                mediaSource = DashMediaSource.Factory(factory)
                    .setManifestParser(rxDashParser)
                    .setLoadErrorHandlingPolicy(loadErrorPolicy)
                    .setDrmSessionManagerProvider(drmSessionManagerProvider)
                    .createMediaSource(mediaItem)
            }

            C.TYPE_HLS -> {
                mediaSource = HlsMediaSource.Factory(factory)
                    .setDrmSessionManagerProvider(drmSessionManagerProvider)
                    .createMediaSource(mediaItem)
            }

            C.TYPE_SS -> {
                val smoothParser = SsManifestParser()
                val rxSmoothParser = FilteringManifestParser(smoothParser, emptyList())
                mediaSource = SsMediaSource.Factory(factory)
                    .setManifestParser(rxSmoothParser)
                    .setDrmSessionManagerProvider(drmSessionManagerProvider)
                    .createMediaSource(mediaItem)
            }

            else -> mediaSource = ProgressiveMediaSource.Factory(factory)
                .setDrmSessionManagerProvider(drmSessionManagerProvider)
                .createMediaSource(mediaItem)
        }

        // The subtitle is merged in only for VOD assets that have a subtitle URL. It is loaded as
        // a single TTML sample with unknown duration and is marked for autoselection.
        if (!asset.isVod || asset.subtitleUrl == null) {
            return mediaSource
        } else {
            return MergingMediaSource(
                mediaSource,
                SingleSampleMediaSource.Factory(factory).createMediaSource(
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(asset.subtitleUrl))
                        .setMimeType(MimeTypes.APPLICATION_TTML)
                        .setLanguage(asset.subtitleLang)
                        .setSelectionFlags(C.SELECTION_FLAG_AUTOSELECT)
                        .build(),
                    C.TIME_UNSET
                )
            )
        }
    }

    /**
     * When a DRM scheme is given, license HTTP requests go through mediaSourceFactory, so they
     * share the TLS client and user agent. Otherwise the default provider is returned as is.
     */
    private fun createDrmSessionManager(drmSchemeUUID: UUID?): DrmSessionManagerProvider {
        if (drmSchemeUUID == null) return DefaultDrmSessionManagerProvider()

        val provider = DefaultDrmSessionManagerProvider()
        provider.setDrmHttpDataSourceFactory(this.mediaSourceFactory)

        return provider
    }

    /**
     * Reports STOPPED before stopping. The player is kept, so a later play can prepare it again.
     */
    fun stopPlayback() {
        PlaybackTracker.instance?.setState(Product.OTT, State.STOPPED)
        player?.stop()
    }

    /**
     * Each call registers the listener and replaces the UI listener, but the ExoPlayer and the
     * subtitle styling are set up only while no player exists.
     */
    open fun initPlayer(uiPlayerEventListener: PlayerListener) {
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        this.uiPlayerEventListener = uiPlayerEventListener

        if (player == null) {
            // Audio languages start empty until play calls applyTrackPreferences. Video is capped
            // at 3840x2160, and the exceed flags let the selector pick a track beyond the
            // constraints instead of selecting none.
            val trackParameters = DefaultTrackSelector.Parameters.Builder(context)
                .setPreferredAudioLanguages()
                .setMaxVideoSize(3840, 2160)
                .setTunnelingEnabled(hasTunneling)
                .setAllowAudioMixedChannelCountAdaptiveness(true)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setAllowAudioMixedSampleRateAdaptiveness(true)
                .setAllowMultipleAdaptiveSelections(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setExceedAudioConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setExceedVideoConstraintsIfNecessary(true)
                .build()

            trackSelector.setParameters(trackParameters)

            val renderersFactory = DefaultRenderersFactory(context)
            renderersFactory.forceEnableMediaCodecAsynchronousQueueing()
            // Extension renderers are preferred over the platform decoders when both can play a
            // format.
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            val bandwidthMeterBuilder = DefaultBandwidthMeter.Builder(context)
            // On ATV devices the bandwidth estimate starts at 20 Mb/s, so the first adaptive
            // choice begins at a higher quality.
            if (settings.isATV) {
                bandwidthMeterBuilder.setInitialBitrateEstimate(20_000_000L)
            }
            val exoPlayer = ExoPlayer.Builder(context, renderersFactory)
                .setBandwidthMeter(bandwidthMeterBuilder.build())
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(context).setLoadErrorHandlingPolicy(loadErrorPolicy)
                )
                .build()

            // A new player starts with tunnelingApplied cleared, so onRenderedFirstFrame does
            // nothing until the flag is set.
            tunnelingApplied = false
            exoPlayer.addListener(PlayerEventListener())
            // Because this is true, prepare in play starts playback at once unless play is asked
            // to pause.
            exoPlayer.playWhenReady = true

            exoPlayer.addAnalyticsListener(EventLogger())
            exoPlayer.addAnalyticsListener(AnalyticsEventAdapter())
            // Seeks land on the nearest sync frame. play switches to EXACT for low-latency assets
            // and back to CLOSEST_SYNC otherwise.
            exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC)
            setPlayer(exoPlayer)
            // The caption style is opaque light grey text with a dark drop shadow on a translucent
            // dark background (alpha 80 of 255), with no window color.
            val foregroundColor = Color.argb(255, 218, 218, 218)
            val edgeColor = Color.argb(255, 43, 43, 43)
            val backgroundColor = Color.argb(80, 43, 43, 43)
            val captionStyle = CaptionStyleCompat(
                foregroundColor,
                Color.TRANSPARENT,
                backgroundColor,
                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                edgeColor,
                Typeface.DEFAULT_BOLD
            )
            subtitleView?.setStyle(captionStyle)
            subtitleView?.setApplyEmbeddedFontSizes(false)
            subtitleView?.setApplyEmbeddedStyles(true)
            // Text height is 0.0533 of the view height. Embedded font sizes are ignored, but
            // embedded styles such as color and italics are kept.
            subtitleView?.setFractionalTextSize(0.0533f)
            useController = false
        }
    }

    /**
     * With no stored value the cap is Int.MAX_VALUE, which in effect means no limit.
     */
    fun applyMaxBitrate() {
        val parameters = trackSelector.buildUponParameters()
        parameters.setMaxVideoBitrate(maxBitrate)
        trackSelector.setParameters(parameters)
    }

    /**
     * Refreshes rights, then rebuilds the source from currentMediaAsset using the same factory
     * rule as play. resetPosition is asset.isLive, so live streams restart at their default
     * position while VOD keeps the current one. Returns early with no asset; with no player only
     * the rights are refreshed.
     */
    suspend fun reload() {
        val asset = currentMediaAsset ?: return

        MediaAssetFactory(context).populateRights(asset)

        if (player != null) {
            val source =
                if (asset.fromCache && cacheDataSourceFactory != null) cacheDataSourceFactory!! else mediaSourceFactory
            val mediaSource = createMediaSource(source, asset)
            (player as ExoPlayer).setMediaSource(mediaSource, asset.isLive)
            player?.prepare()
        }
    }

    /**
     * True while the player is loading or while its duration is C.TIME_UNSET.
     */
    open val isBuffering: Boolean
        get() = (player != null && player!!.isLoading)
                || (player != null && player!!.duration == C.TIME_UNSET)

    private val maxBitrate: Int
        get() {
            return preferences.getInt("PREFS_MAX_VIDEO_BITRATE", Int.MAX_VALUE)
        }

    /**
     * Repopulates the current asset's channel data, refreshes rights, and calls play again; play
     * then re-evaluates isLL(hasLowLatency) and any URL rewrite.
     */
    private fun enableLowLatency() {
        CoroutineScope(Dispatchers.Main).launch {
            val asset = currentMediaAsset ?: return@launch
            val factory = MediaAssetFactory(context)
            factory.populateChannel(asset, "", false, asset.channelEpg)
            MediaAssetFactory(context).populateRights(asset)
            play(asset)
        }
    }

    /**
     * Falls back to "none", so with nothing stored applyTrackPreferences turns subtitles off.
     */
    open val defaultSubtitleLanguage: String?
        get() = preferences.getString("PREFS_DEFAULT_SUBTITLE", "none")

    /**
     * Uses the stored language, or the detected one, first, and appends the channel language when
     * it differs. Stored "en" with channel "de" gives ["en", "de"]; with channel "en" it gives
     * ["en"].
     */
    open val defaultAudioLanguage: ArrayList<String?>
        get() {
            val lang = preferences.getString("PREFS_DEFAULT_LANGUAGE", null)
                ?: PrefSettingsManager.detectLanguage()
            val defaultLangs = arrayListOf<String?>(lang)
            val asset = currentMediaAsset
            if (asset != null && !defaultLangs.contains(asset.channelLanguage)) {
                defaultLangs.add(asset.channelLanguage)
            }
            return defaultLangs
        }

    val sp: SharedPreferences
        get() = this.preferences

    /**
     * Only flips playWhenReady; the resulting state callback reports PAUSED or PLAYING to the
     * tracker.
     */
    fun pausePlayback() {
        player?.playWhenReady = false
    }

    fun resumePlayback() {
        player?.playWhenReady = true
    }

    private var tunnelingApplied = false
    /**
     * Re-reads hasTunneling into the selector parameters, which triggers a new track selection.
     */
    fun applyTunneling() {
        var trackParameters = trackSelector.buildUponParameters()
        trackParameters = trackParameters.setTunnelingEnabled(hasTunneling)
        trackSelector.setParameters(trackParameters)
    }

    /**
     * When onOff is true, for each video renderer with exactly one group, this overrides video to
     * the first track flagged ROLE_FLAG_TRICK_PLAY and disables audio and text. When it is false,
     * it clears video overrides and enables audio and text again. With no mapped tracks, only the
     * audio and text switches change.
     */
    fun applyForcedSubtitles(onOff: Boolean) {
        if (player == null)
            return
        val p = trackSelector.buildUponParameters()

        val mappedTrackInfo: MappedTrackInfo? = trackSelector.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            val overrides = mutableListOf<Int>()
            for (i in 0 until mappedTrackInfo.rendererCount) {
                val trackGroup = mappedTrackInfo.getTrackGroups(i)
                if ((player as ExoPlayer).getRendererType(i) == C.TRACK_TYPE_VIDEO
                    && trackGroup.length == 1
                ) {
                    val tracks = trackGroup[0]
                    for (index in 0 until tracks.length) {
                        if (onOff && (tracks.getFormat(index).roleFlags and C.ROLE_FLAG_TRICK_PLAY) != 0) {
                            overrides.add(index)
                            break
                        }
                    }
                    val trackSelectionOverrides =
                        (player as ExoPlayer).trackSelectionParameters.overrides
                    // Earlier video overrides are cleared before a new one is added, so a previous
                    // override never survives. If no trick-play track is found, video ends up with
                    // no override at all.
                    p.clearOverridesOfType(C.TRACK_TYPE_VIDEO)

                    if (overrides.size != 0 && onOff) {
                        p.addOverride(TrackSelectionOverride(tracks, overrides))
                    }
                }
            }
        }

        if (onOff) {
            p.setTrackTypeDisabled(1, true) //audio
            p.setTrackTypeDisabled(3, true) //text
        } else {
            p.setTrackTypeDisabled(1, false)
            p.setTrackTypeDisabled(3, false)
        }
        trackSelector.setParameters(p)
    }

    /**
     * errorCount counts errors since the last STATE_READY, and it drives both the on-screen
     * message and how fast retries happen.
     */
    private inner class PlayerEventListener : Player.Listener {
        var errorCount = 0
            private set

        /**
         * Errors that are not ExoPlaybackException are ignored. An unexpected error within one
         * second of the asset's streamDuration is reported to the UI as STATE_ENDED instead of
         * being retried. For example, streamDuration 3600000 and duration 3599500 give 3600500,
         * which is greater, so it counts as ended.
         */
        override fun onPlayerError(e: PlaybackException) {
            if (e !is ExoPlaybackException) return

            val streamDuration = currentMediaAsset?.streamDuration
            if (streamDuration != null
                && e.type == ExoPlaybackException.TYPE_UNEXPECTED
                && streamDuration != 0
                && getDuration() + 1000 > streamDuration
            ) {
                // if stream end reached, do not attempt to reload and consider playback is in "ended" state
                // NB: the following code should reflect what happens on onPlaybackStateChanged()
                val playWhenReady = player?.playWhenReady ?: false
                uiPlayerEventListener?.onPlayWhenReadyChanged(playWhenReady, Player.STATE_ENDED)
                return
            }

            // Every error from here on leads to a reload attempt below; only the third one in a
            // row also shows a message.
            errorCount++
            Logger.warn("ExoPlayer: Playback error, reloading playback")

            // send an error message on screen after 3 attempts
            if (errorCount == 3) {
                val title: String
                val message: String

                when (e.type) {
                    ExoPlaybackException.TYPE_SOURCE -> {
                        Logger.error("ExoPlayer: Source error url on $failedUrl")
                        title = "ERROR TYPE SOURCE: " + e.sourceException.message
                    }

                    ExoPlaybackException.TYPE_RENDERER -> {
                        title =
                            "ERROR TYPE RENDERER: " + e.rendererException.message
                    }

                    ExoPlaybackException.TYPE_UNEXPECTED -> {
                        title = "ERROR TYPE UNEXPECTED: " + e.unexpectedException.message
                    }

                    ExoPlaybackException.TYPE_REMOTE -> {
                        title = "TYPE UNEXPECTED: " + e.message
                    }

                    else -> {
                        title = context.getString(R.string.player_error_generic)
                    }
                }

                // Source errors name the asset title, cut to its first 30 characters. Error codes
                // from ERROR_CODE_DRM_UNSPECIFIED up to 6999 get the DRM message, and all others
                // get the general one.
                if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                    val videoTitle =
                        currentMediaAsset?.title?.let {
                            // limit the title to no more than 30 characters
                            if (it.length > 30) {
                                it.substring(0, 30)
                            } else {
                                it
                            }
                        }
                    message = context.getString(R.string.player_error_source, videoTitle)
                } else if (e.errorCode >= PlaybackException.ERROR_CODE_DRM_UNSPECIFIED
                    && e.errorCode < 7000
                ) {
                    val asset = currentMediaAsset
                    Logger.error("ExoPlayer: DRM error on channel " + asset?.channelEpg + " (" + e.errorCode + ")")
                    message = context.getString(R.string.player_error_drm)
                } else {
                    message = context.getString(R.string.player_error_general)
                }

                // A DRM session failure that shows up as a source error is reported as NO_ACCESS
                // rather than FAILED.
                if (e.type == ExoPlaybackException.TYPE_SOURCE
                    && e.sourceException is DrmSession.DrmSessionException
                ) {
                    PlaybackTracker.instance?.setState(Product.OTT, State.NO_ACCESS)
                } else {
                    PlaybackTracker.instance?.setState(Product.OTT, State.FAILED)
                }

                uiPlayerEventListener?.onTrackSelected(title, message)
            }

            // A reload runs after 2 s for the first three errors and after 15 s from the fourth
            // on. It happens only if the player still has an error when the delay ends, so
            // recovering or starting a new play skips it.
            reloadJob?.cancel()
            reloadJob = CoroutineScope(Dispatchers.Main).launch {
                // if errors keep coming, reduce the rate of reload attempts
                val delayMs = if (errorCount > 3) 15000L else 2000L
                delay(delayMs)
                if (player?.playerError != null) reload()
            }
        }

        /**
         * Both state callbacks come here. It forwards the state to the UI first, then maps
         * buffering and ready states to tracker states.
         */
        fun updatePlayerState() {
            player?.run {
                val playWhenReady = playWhenReady
                val playbackState = playbackState

                uiPlayerEventListener?.onPlayWhenReadyChanged(
                    playWhenReady,
                    playbackState
                )
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // Buffering counts as a stall only after startup and outside seeks and
                        // fast forward or rewind.
                        if (!started && !isSeeking() && !isFastForwardOrRewind()) PlaybackTracker.instance?.setState(
                            Product.OTT,
                            State.STALLED
                        )
                    }

                    Player.STATE_READY -> {
                        // Resetting the count here means the next error run starts again at the 2
                        // s retry pace and shows its message on the third error.
                        errorCount = 0
                        // During fast forward or rewind the early return leaves started and
                        // seeking unchanged and reports nothing to the tracker.
                        if (isFastForwardOrRewind()) return

                        // started is true only for the first READY after play, so the startup
                        // statistics are sent once per play.
                        if (started) { // only first buffering after start matters
                            currentMediaAsset?.let { asset ->
                                PlaybackTracker.instance?.let { playbackTracker ->
                                    playbackTracker.setStreamUrl(
                                        asset.url, Product.OTT
                                    )
                                    playbackTracker.setFailedUrl(failedUrl, Product.OTT)
                                    playbackTracker.setRetryCount(retryCount, Product.OTT)
                                    playbackTracker.setVideoIndex(
                                        selectedVideoIndex,
                                        Product.OTT
                                    )
                                    playbackTracker.setDevice(
                                        settings.isATV,
                                        failedTrackCount,
                                        Product.OTT
                                    )
                                    // Sends the milliseconds from play to the first READY, as a
                                    // string.
                                    playbackTracker.setElapsed(
                                        (Clock.timer.now() - (startTime ?: 0)).toString()
                                    )
                                }
                                failedTrackCount = -1
                                retryCount = 0
                                selectedVideoIndex = -1
                                startTime = null
                            }
                        }

                        seeking = false
                        started = false

                        if (playWhenReady) PlaybackTracker.instance?.setState(
                            Product.OTT,
                            State.PLAYING
                        ) else PlaybackTracker.instance?.setState(Product.OTT, State.PAUSED)
                    }
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            updatePlayerState()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            updatePlayerState()
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            uiPlayerEventListener?.onPlayerError(timeline, reason)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            uiPlayerEventListener?.onPlaybackStateChanged(reason)
        }

        /**
         * When tunnelingApplied is set, this clears it, polls every 50 ms on the main thread until
         * the player is READY, then pauses and sets volume back to 1.
         */
        override fun onRenderedFirstFrame() {
            if (tunnelingApplied) {
                tunnelingApplied = false
                CoroutineScope(Dispatchers.Main).launch {
                    while (player == null || player!!.playbackState != Player.STATE_READY) {
                        delay(50)
                    }

                    pausePlayback()
                    player?.volume = 1f
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            uiPlayerEventListener?.onAudioOnlyChanged(isPlaying)
        }

        /**
         * For each selected, supported video group, every track whose sample MIME type matches the
         * current video format is recorded, and the last match wins. In a group of four tracks
         * that all share the MIME type, index 3 is kept: retryCount is 4 and failedTrackCount is
         * track 3's bitrate divided by 1000. These values are reported at the next startup READY.
         */
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val selectedTrackFormat = (player as ExoPlayer).videoFormat

            selectedTrackFormat?.sampleMimeType?.let { selectedVideoMimeType ->
                // find the selected video track by its sample MIME type
                val trackGroups = (player as ExoPlayer).currentTracks.groups
                for (trackGroup in trackGroups) {
                    if (!trackGroup.isSupported
                        || !trackGroup.isSelected
                        || trackGroup.type != C.TRACK_TYPE_VIDEO
                    ) {
                        continue
                    }
                    for (j in 0 until trackGroup.length) {
                        val format = trackGroup.getTrackFormat(j)
                        if (format.sampleMimeType == selectedVideoMimeType) {
                            retryCount = trackGroup.length
                            failedTrackCount = format.bitrate / 1000
                            selectedVideoIndex = j
                        }
                    }
                }
                uiPlayerEventListener?.onTracksChanged(getTracks())
            }
        }
    }

    /**
     * Every completed manifest load overwrites failedUrl, so with refreshing manifests it holds
     * the most recent URI.
     */
    private inner class AnalyticsEventAdapter : AnalyticsListener {
        override fun onLoadCompleted(
            eventTime: EventTime, loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
        ) {
            if (mediaLoadData.dataType == C.DATA_TYPE_MANIFEST) {
                failedUrl = loadEventInfo.uri.toString()
            }
        }
    }

    fun isFastForwardOrRewind(): Boolean {
        return fastForwardOrRewind
    }

    /**
     * This flag suppresses STALLED and skips the READY handling in updatePlayerState.
     */
    fun setFFWorRW(fastForwardOrRewind: Boolean) {
        this.fastForwardOrRewind = fastForwardOrRewind
    }

    open fun isLive(): Boolean {
        return live
    }

    open fun setLive(live: Boolean){
        this.live=live
    }

    /**
     * Reports STOPPED only when release is true. The player is released and detached, so the next
     * initPlayer builds a new one, and clearing currentMediaAsset makes the next play reapply
     * track preferences.
     */
    override fun release(release: Boolean) {
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        removeCallbacks(droppedFrameRunnable)

        if (release) {
            PlaybackTracker.instance?.setState(Product.OTT, State.STOPPED)
        }
        currentMediaAsset = null
        if (player != null) {
            player?.release()
            setPlayer(null)
        }
    }

    // Seeks to the given position and optionally resumes playback
    override fun seekTo(position: Long, play: Boolean) {
        // SEEK is reported only at the start of a seek run; seeking stays true until the next
        // READY, so repeated seeks do not report it again.
        if (!seeking) PlaybackTracker.instance?.setState(Product.OTT, State.SEEK)

        seeking = true
        // The UI hears the target position right away, before the player has reached it.
        player?.seekTo(position)
        uiPlayerEventListener?.onPositionChanged(position)
        if (play)
            player?.playWhenReady = true
    }

    /**
     * Rewrites low-latency URLs in place, records startup state, and builds and prepares the
     * source. Track preferences are reapplied only when the channel changes, and the stream starts
     * from the bookmark for non-live assets that have one.
     */
    override fun play(mediaAsset: MediaAsset, pause: Boolean) {
        Logger.debug("ExoPlayer: Play " + mediaAsset.title)

        val lowLatency = mediaAsset.isLL(hasLowLatency)
        if (lowLatency) {
            (player as? ExoPlayer)?.setSeekParameters(SeekParameters.EXACT)
            // This check keeps a URL that is already rewritten from being rewritten again, for
            // example when enableLowLatency calls play a second time.
            if (!mediaAsset.url.contains("/box-dash-ll/")) {
                val channelEpg = Uri.parse(mediaAsset.url).lastPathSegment
                // remove the ".mpd" suffix if it's there
                    ?.removeSuffix(".mpd")
                    // default to the EPG ID when the URL has no path segment
                    ?: mediaAsset.channelEpg
                // This changes the asset's own URL. For example, "/eds/box-dash-live/abc.mpd"
                // gives segment "abc" and becomes "/ram-disk/box-dash-ll/abcll.mpd".
                mediaAsset.url = mediaAsset.url
                    .replace("/$channelEpg/", "/$channelEpg" + "ll/")
                    .replace("/$channelEpg.", "/$channelEpg" + "ll.")
                    .replace("/eds/", "/ram-disk/")
                    .replace("/box-dash-live/", "/box-dash-ll/")

            }
        } else {
            (player as? ExoPlayer)?.setSeekParameters(SeekParameters.CLOSEST_SYNC)
        }

        // started is set and any pending reload is cancelled even when there is no player and the
        // method returns early.
        started = true

        reloadJob?.cancel()

        setLive(mediaAsset.isLive)

        if (player == null) {
            return
        }
        startTime = Clock.timer.now()

        PlaybackTracker.instance?.setMedia(
            PlaybackTracker.toMediaId(mediaAsset), if (mediaAsset.isVod)
                mediaAsset.title
            else if (mediaAsset.isLive && mediaAsset.isLL(hasLowLatency))
                mediaAsset.channelName + " LL"
            else if (mediaAsset.isLive)
                mediaAsset.channelName
            else
                mediaAsset.channelName + "/" + mediaAsset.id, mediaAsset.isLive
        )

        // On the first play currentMediaAsset is null, so preferences are applied unless the new
        // asset's channelEpg is also null.
        val updateTracks = currentMediaAsset?.channelEpg != mediaAsset.channelEpg

        currentMediaAsset = mediaAsset

        if (updateTracks) {
            applyTrackPreferences()
        }

        val factory =
            if (mediaAsset.fromCache && cacheDataSourceFactory != null) cacheDataSourceFactory!! else mediaSourceFactory
        val mediaSource = createMediaSource(factory, mediaAsset)

        // lastBookmark holds seconds, and Int.MAX_VALUE means there is no bookmark. A bookmark of
        // 90 starts the stream at 90000 ms; otherwise the source starts at its default position.
        if (!isLive() && mediaAsset.lastBookmark != Int.MAX_VALUE) {
            val pos = (mediaAsset.lastBookmark * 1000).toLong() // to Milliseconds
            (player as ExoPlayer).setMediaSource(mediaSource, pos)
        } else {
            (player as ExoPlayer).setMediaSource(mediaSource, true)
        }

        player?.prepare()

        // Setting this after prepare lets the source load while playback holds on the first frame.
        if (pause) {
            player?.playWhenReady = false
        }

        // Live playback is forced back to normal speed, clearing any speed left over from an
        // earlier asset.
        if (isLive()) {
            (player as ExoPlayer).playbackParameters = PlaybackParameters(1f)
        }

        // set remaining UI components
        setShutterBackgroundColor(if (mediaAsset.isVod) Color.BLACK else Color.TRANSPARENT)
        // Removing before posting keeps a single logging chain running across repeated play calls.
        removeCallbacks(droppedFrameRunnable)
        postDelayed(droppedFrameRunnable, 5000)
    }

    fun setSeeking(seeking: Boolean) {
        this.seeking = seeking
    }

    fun isSeeking(): Boolean {
        return seeking
    }


    abstract val hasLowLatency: Boolean
    abstract val livePresentationDelayMs: Long
    abstract val hasTunneling: Boolean
    /**
     * Reports the intent to play, not whether frames are actually advancing.
     */
    open fun isPlaying(): Boolean {
        return player?.playWhenReady ?: false
    }

    /**
     * Before the player has a positive duration this returns the cached value, which is 0 before
     * any update.
     */
    open val position: Long
        get() {
            // Always retrieve the current playback position only when the player is prepared,
            // because otherwise the player returns some useless arbitrary value.
            if ((player?.duration ?: 0) > 0 && player != null)
                lastPosition = player!!.currentPosition

            return lastPosition
        }

    open fun getDuration(): Long {
        return player?.duration ?: 0
    }

    open fun getContentPosition(): Long {
        return player?.contentPosition ?: 0
    }

    /**
     * The buffered position in milliseconds is truncated to Int.
     */
    open fun getContentBufferedPosition(): Int {
        return player?.bufferedPosition?.toInt() ?: 0
    }

    open fun getTimeline(): Timeline {
        return player?.currentTimeline ?: Timeline.EMPTY
    }

    /**
     * Returns 0 when there is no player, which is below every Player state constant.
     */
    open fun getPlaybackState(): Int {
        return player?.playbackState ?: 0
    }

    /**
     * Lists one option for each track in supported audio and text groups, each carrying its whole
     * group's selected flag. The player has to exist, because it is cast without a null check.
     */
    open fun getTracks(): MutableList<TrackOption> {
        val tracks: MutableList<TrackOption> = ArrayList()
        val trackGroups = (player as ExoPlayer).currentTracks.groups
        for (trackGroup in trackGroups) {
            if (!trackGroup.isSupported) continue

            if (trackGroup.type == C.TRACK_TYPE_TEXT || trackGroup.type == C.TRACK_TYPE_AUDIO) {
                for (j in 0 until trackGroup.length) {
                    val option = TrackOption(
                        context,
                        trackGroup, trackGroup.type, j,
                        trackGroup.isSelected
                    )
                    tracks.add(option)
                }
            }
        }
        return tracks
    }

    /**
     * selectionState 0 clears audio overrides and 2 clears text overrides before the chosen
     * track's override is added. For text, every text renderer is then disabled if the option is
     * none and enabled otherwise.
     */
    open fun selectTrack(track: TrackOption) {
        val parameters = trackSelector.buildUponParameters()
        val trackGroup = track.trackGroup

        when (track.selectionState) {
            0 -> parameters.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            2 -> parameters.clearOverridesOfType(C.TRACK_TYPE_TEXT)
        }

        // The none option has no group: it only turns the text renderers off below.
        if (trackGroup != null) parameters.addOverride(
            TrackSelectionOverride(
                trackGroup.mediaTrackGroup, track.trackIndex
            )
        )

        // Enable or disable the text renderers
        if (track.selectionState == 2) {
            val rendererCount = (player as ExoPlayer).rendererCount
            for (i in 0 until rendererCount) {
                if ((player as ExoPlayer).getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    parameters.setRendererDisabled(i, track.isNone)
                }
            }
        }

        trackSelector.setParameters(parameters)
    }

    /**
     * Makes up to two load retries; it is used by the DASH source and by the player's default
     * media source factory.
     */
    private val loadErrorPolicy = DefaultLoadErrorHandlingPolicy(2)
}
