package player

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import app.repository.ExtrasRepository
import app.services.MediaAssetFactory
import app.services.PipService
import app.services.PrefSettingsManager
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.player.UIPlayerView
import ch.talronor.tv.ui.MainActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.talronor.player.R
import java.time.Duration
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import player2.PreviewPlayerView
import soldevik.MainScreen
import testing.Host
import testing.await

/** The player as MainActivity runs it, against the stand-in's streams. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var activity: MainActivity
    private lateinit var ui: UIPlayerView

    private lateinit var base: String

    @Before
    fun openMainActivity() {
        // The extras (bookmarks) an earlier test left are dropped, as the app's logout does.
        ExtrasRepository.getInstance(Host.app).clearAll()
        activity = MainScreen.start()
        // standIn prefixes its paths with this host resource.
        base = activity.getString(R.string.backend_host)
        ui = activity.findViewById(R.id.main_fragment_player)
    }

    /**
     * The as? casts make exo null while the container holds no TvPlayerView or its player is not
     * an ExoPlayer. play's wait relies on that before anything is shown.
     */
    private val exo: ExoPlayer? get() = (ui.getChildAt(0) as? TvPlayerView)?.player as? ExoPlayer

    private val view: TvPlayerView get() = ui.getChildAt(0) as TvPlayerView

    private fun live() = await { MediaAssetFactory(activity).buildChannelLive("ch-news") }

    /** Plays through MainActivity and waits until ExoPlayer is READY or reports an error. */
    private fun play(asset: MediaAsset) {
        activity.playMediaAsset(asset)
        Host.runUntil { exo?.let { it.playbackState == Player.STATE_READY || it.playerError != null } == true }
    }

    /** A show of yesterday on ch-news, as the details endpoint gives it. */
    private fun pastShow(): Show {
        // The id carries yesterday's date as yyyyMMdd in Europe/Zurich time. The show starts
        // exactly 86 400 000 ms before now and lasts 1 800 000 ms, so it has ended.
        val day = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Zurich")).minusDays(1).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
        val start = System.currentTimeMillis() - 86_400_000L
        return Show().apply { showId = "ch-news-$day-3"; channelEpg = "ch-news"; showTitle = "past"; showStartTime = start; showEndTime = start + 1_800_000L }
    }

    private fun stop() = activity.stopPlayer()

    private fun standIn(path: String): String {
        val request = Request.Builder().url(base + path)
            .header("MannyToken", Host.app.backendSettings.mannyToken!!).build()
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    @Test
    fun playOnAChannelLoadsTheStandInStream() {
        play(live())
        val player = exo!!
        // The manifest and segments were loaded and parsed; only the device's decoder is missing.
        val error = player.playerError as ExoPlaybackException?
        assertTrue("${error?.message}", error == null || error.type == ExoPlaybackException.TYPE_RENDERER)
        assertTrue(player.currentTracks.groups.any { it.getTrackFormat(0).sampleMimeType == "audio/mp4a-latm" })
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("stream/live/ch-news/index.m3u8"))
    }

    @Test
    fun pauseAndSeekChangeThePlayerState() {
        play(await { MediaAssetFactory(activity).build(pastShow()) })
        // Pausing first shows that the later seek resumes play, since playWhenReady has to return
        // to true.
        ui.togglePlayPause()
        assertFalse(exo!!.playWhenReady)
        ui.seek(true, true)
        assertTrue(exo!!.playWhenReady)
        // From the start, the forward seek is expected to land at 10 s. The upper bound of 11 000
        // ms leaves a second for playback before the check.
        assertTrue("${exo!!.currentPosition}", exo!!.currentPosition in 10_000L..11_000L)
    }

    @Test
    fun stoppingStoresTheBookmarkAndTheNextPlayResumesThere() {
        val show = pastShow()
        play(await { MediaAssetFactory(activity).build(show) })
        ui.togglePlayPause()
        // Two forward seeks while paused leave the position at 20 s, and the bookmark must store
        // 20.
        ui.seek(true, false)
        ui.seek(true, false)
        // The play count is read before stop so the value after stop can be compared with it.
        val plays = await { activity.serviceManager!!.nbPlay.first() }
        stop()
        // The bookmark reaches the backend after stop, not at once, so the test polls the extras
        // until the show's entry reads 20.
        Host.runUntil { standIn("mobile/show/extras").contains("\"${show.id}\":20") }
        // Each stopped play counts towards the review request after 50 plays.
        assertEquals(plays + 1, await { activity.serviceManager!!.nbPlay.first() })
        assertTrue(standIn("mobile/show/extras").contains("\"${show.id}\":20"))

        play(await { MediaAssetFactory(activity).build(show) })
        // The second play of the same show must resume from the stored 20 s, not from the start.
        assertTrue("${exo!!.currentPosition}", exo!!.currentPosition in 20_000L..21_000L)
    }

    @Test
    fun aMinuteOfViewingIsReportedToTheBackend() {
        play(live())
        // 61 s of viewing: the start is moved back rather than the host's clock forward.
        val start = EventService::class.java.getDeclaredField("streamStartMillis").apply { isAccessible = true }
        val events = EventService.getInstance(activity)
        // Moving the private start time 61 000 ms into the past makes stop see more than a minute
        // of viewing.
        start.setLong(events, start.getLong(events) - 61_000L)
        stop()
        // The event arrives after stop, so the test polls until the backend's event log holds a
        // LIVEPLAY entry.
        Host.runUntil { standIn("mobile/event").contains("LIVEPLAY") }
        val posted = standIn("mobile/event")
        assertTrue(posted, posted.contains("LIVEPLAY") && posted.contains("ch-news"))
    }

    @Test
    fun choosingNoSubtitlesTurnsTheTextOff() {
        await { PrefSettingsManager(activity).updateDefaultSubtitle("en") }
        play(live())
        // With English subtitles preferred, the renderer checked here starts enabled, so disabling
        // it below is a real change.
        assertFalse(view.trackSelector.parameters.getRendererDisabled(2))
        // The first entry of getTracks is the empty choice, as isNone confirms below.
        val none = view.getTracks()[0]
        view.selectTrack(none)
        assertTrue(none.isNone && view.trackSelector.parameters.getRendererDisabled(2))
    }

    @Test
    fun theLanguagesOfTheSettingsLeadTheTrackChoice() {
        await { PrefSettingsManager(activity).updateDefaultLanguage("it"); PrefSettingsManager(activity).updateDefaultSubtitle("en") }
        play(live())
        // The audio language only has to lead its list, while the text preference must be the
        // whole list.
        assertEquals("it", view.trackSelector.parameters.preferredAudioLanguages[0])
        assertEquals(listOf("en"), view.trackSelector.parameters.preferredTextLanguages)
    }

    @Test
    fun theBitrateCapFollowsTheSettingOfTheNetworkInUse() {
        // The mobile and Wi-Fi settings get different values, so the cap must move when the active
        // network changes: 1 000 000 before the switch, 2 900 000 after.
        await { PrefSettingsManager(activity).updateBitrateMobileMax(0); PrefSettingsManager(activity).updateBitrateWifiMax(1) }
        play(live())
        assertTrue(Host.runUntil { view.trackSelector.parameters.maxVideoBitrate == 1_000_000 })
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(wifi)
        // Besides changing the shadow's active network, the connectivity broadcast is sent so the
        // app is told of the switch and does not only have it available to read.
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", wifi))
        assertTrue(Host.runUntil { view.trackSelector.parameters.maxVideoBitrate == 2_900_000 })
    }

    @Test
    fun startOverPlaysTheShowOnAirFromItsStart() {
        // Counts the third argument of MainScreen.show up from 0 until a show reports isCurrent.
        // The sequence has no bound, so it relies on one show being current.
        val onAir = generateSequence(0) { it + 1 }.map { MainScreen.show("ch-news", 0, it) }.first { it.isCurrent() }
        // buildStartOver hands its asset to a callback, and suspendCoroutine turns that callback
        // into a value the await block can return.
        play(await { suspendCoroutine { done -> MediaAssetFactory(activity).buildStartOver(onAir) { done.resume(it) } } })
        assertTrue(exo!!.currentMediaItem!!.localConfiguration!!.uri.toString().contains("stream/replay/ch-news/${onAir.id}/"))
        // A position under 5 000 ms means playback began at the show's start rather than at the
        // live edge.
        assertTrue("${exo!!.currentPosition}", exo!!.currentPosition < 5_000L)
    }

    @Test
    fun channelKeysSwitchToTheNextChannelAndBack() {
        // From ch-kids: its neighbours show nothing that asks for the PIN at any hour.
        play(await { MediaAssetFactory(activity).buildChannelLive("ch-kids") })
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        // Any channel other than ch-kids counts, because the test does not assume which neighbour
        // comes next.
        assertTrue(Host.runUntil { ui.getCurrentMediaAsset()?.channelEpg.let { it != null && it != "ch-kids" } })
        val next = ui.getCurrentMediaAsset()!!.channelEpg
        // The player's URL must follow the new asset, not only the channel the UI reports.
        assertTrue(exo!!.currentMediaItem!!.localConfiguration!!.uri.toString().contains("stream/live/$next/"))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        assertTrue(Host.runUntil { ui.getCurrentMediaAsset()?.channelEpg == "ch-kids" })
    }

    @Test
    fun playingFillsTheScreenAndBackLeavesTheMiniPlayerPlaying() {
        play(live())
        assertTrue(activity.isFullscreen)
        // Back leaves full screen but must not stop playback, so the view stays shown and keeps
        // playing.
        activity.onBackPressed()
        assertFalse(activity.isFullscreen)
        assertTrue(ui.isShown && exo!!.playWhenReady)
    }

    @Test
    fun homeEntersPictureInPictureWhosePauseButtonPauses() {
        play(live())
        // This broadcast with reason homekey is how the test presses Home. Picture-in-picture must
        // follow from it.
        activity.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        assertTrue(Host.runUntil { activity.isInPictureInPictureMode })
        // What the system does next: it tells the activity, then the window's button broadcasts.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        activity.sendBroadcast(Intent("media_control").putExtra("control_type", 2))
        // The pause is observed through playWhenReady going false, polled because the broadcast is
        // handled later.
        assertTrue(Host.runUntil { !exo!!.playWhenReady })
    }

    @Test
    fun aFocusedCardPlaysAPreviewOnATv() {
        val asset = live()
        // Previews in cards are a TV feature: this install becomes a TV one.
        Host.app.setBackendSettings(BackendSettings(Host.app, true, false, "acmetv", R.raw.tvmobile_cert))
        val card = FrameLayout(activity).apply { isFocusableInTouchMode = true }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(card)
        card.requestFocus()
        PipService.getInstance().startPipForAsset(activity, card, card, asset)
        // Advancing the main looper by a second lets the preview view be added to the card before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val preview = card.getChildAt(0) as PreviewPlayerView
        // The preview nests its StyledPlayerView one level down. These casts fail the test if that
        // layout differs.
        val player = ((preview.getChildAt(0) as ViewGroup).getChildAt(0) as StyledPlayerView).player!!
        // The stand-in's streams are sound only, which a (muted) preview leaves out: loaded, none selected.
        assertTrue(Host.runUntil { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO } })
        assertFalse(player.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO))
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("stream/live/ch-news/index.m3u8"))
        PipService.getInstance().removePipView(card)
        // Removing the preview must leave the card empty again.
        assertEquals(0, card.childCount)
    }

    @Test
    fun aStreamThatKeepsFailingIsReportedAfterThreeTries() {
        val asset = live().apply { url = "${base}stream/live/no-channel/index.m3u8" }
        play(asset)
        // The expected toast quotes at most the first 30 characters of the title.
        val message = activity.getString(R.string.player_error_source, asset.title.take(30))
        // The retries wait 2 s each, on the host's clock.
        assertTrue(Host.runUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); ShadowToast.getTextOfLatestToast() == message })
        assertEquals(ExoPlaybackException.TYPE_SOURCE, (exo!!.playerError as ExoPlaybackException).type)
    }

    @Test
    fun aMinuteOfViewingCountsTowardsTheChannelsPlaytime() {
        // The playtime is read before playing, so any change after the minute counts.
        val before = standIn("mobile/channels/playtime")
        play(live())
        // 61 s of looper time pass, just over the minute the test is named for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(Host.runUntil { standIn("mobile/channels/playtime") != before })
    }
}
