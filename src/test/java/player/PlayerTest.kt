package player

import app.repository.ExtrasRepository
import app.services.MediaAssetFactory
import com.talronor.player.R
import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.player.UIPlayerView
import ch.talronor.tv.ui.MainActivity
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.Host
import testing.await

/** The player as MainActivity runs it, against the stand-in's streams. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [player.NoCrashReports::class])
class PlayerTest {
    private lateinit var activity: MainActivity
    private lateinit var ui: UIPlayerView

    private lateinit var base: String

    @Before
    fun openMainActivity() {
        base = Host.backend().baseUrl()
        // The extras (bookmarks) an earlier test left are dropped, as the app's logout does.
        ExtrasRepository.getInstance(Host.app).clearAll()
        Host.login("alice", "alice-pass")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runUntil { true }
        ui = activity.findViewById(R.id.main_fragment_player)
    }

    private val exo: ExoPlayer? get() = (ui.getChildAt(0) as? TvPlayerView)?.player as? ExoPlayer

    /** Plays through MainActivity and waits until ExoPlayer is READY or reports an error. */
    private fun play(asset: MediaAsset) {
        activity.playMediaAsset(asset)
        Host.runUntil { exo?.let { it.playbackState == Player.STATE_READY || it.playerError != null } == true }
    }

    /** A show of yesterday on ch-news, as the details endpoint gives it. */
    private fun pastShow(): Show {
        val day = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Zurich")).minusDays(1).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
        val start = System.currentTimeMillis() - 86_400_000L
        return Show().apply { showId = "ch-news-$day-3"; channelEpg = "ch-news"; showTitle = "past"; showStartTime = start; showEndTime = start + 1_800_000L }
    }

    /** What MainActivity.stopPlayer does with the player (the rest needs Firebase, absent here). */
    private fun stop() {
        ui.saveBookmark(ui.getCurrentMediaAsset(), true)
        ui.stop()
    }

    private fun standIn(path: String): String {
        val request = Request.Builder().url(base + path)
            .header("MannyToken", Host.app.backendSettings.mannyToken!!).build()
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    @Test
    fun playOnAChannelLoadsTheStandInStream() {
        play(await { MediaAssetFactory(activity).buildChannelLive("ch-news") })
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
        ui.togglePlayPause()
        assertFalse(exo!!.playWhenReady)
        ui.seek(true, true)
        assertTrue(exo!!.playWhenReady)
        assertTrue("${exo!!.currentPosition}", exo!!.currentPosition in 10_000L..11_000L)
    }

    @Test
    fun stoppingStoresTheBookmarkAndTheNextPlayResumesThere() {
        val show = pastShow()
        play(await { MediaAssetFactory(activity).build(show) })
        ui.togglePlayPause()
        ui.seek(true, false)
        ui.seek(true, false)
        stop()
        Host.runUntil { standIn("mobile/show/extras").contains("\"${show.id}\":20") }
        assertTrue(standIn("mobile/show/extras").contains("\"${show.id}\":20"))

        play(await { MediaAssetFactory(activity).build(show) })
        assertTrue("${exo!!.currentPosition}", exo!!.currentPosition in 20_000L..21_000L)
    }

    @Test
    fun aMinuteOfViewingIsReportedToTheBackend() {
        play(await { MediaAssetFactory(activity).buildChannelLive("ch-news") })
        // 61 s of viewing: the start is moved back rather than the host's clock forward.
        val start = EventService::class.java.getDeclaredField("streamStartMillis").apply { isAccessible = true }
        val events = EventService.getInstance(activity)
        start.setLong(events, start.getLong(events) - 61_000L)
        stop()
        Host.runUntil { standIn("mobile/event").contains("LIVEPLAY") }
        val posted = standIn("mobile/event")
        assertTrue(posted, posted.contains("LIVEPLAY") && posted.contains("ch-news"))
    }
}
