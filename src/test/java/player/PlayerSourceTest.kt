package player

import ch.talronor.tv.entities.local.MediaAsset
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host

/** What the player decides before ExoPlayer plays: the source for an asset, its data, its labels. */
@RunWith(RobolectricTestRunner::class)
class PlayerSourceTest {
    private lateinit var base: String

    @Before
    fun start() {
        base = Host.backend().baseUrl()
    }

    /**
     * setup runs on the asset after url is set, so a test can add DRM, VOD or subtitle fields.
     * getDeclaredMethod only finds methods declared by the class itself, hence the lookup on
     * CommonExoPlayerView and the invocation on the TvPlayerView.
     */
    private fun source(url: String, setup: MediaAsset.() -> Unit = {}): MediaSource {
        val view = TvPlayerView(Host.app)
        val asset = MediaAsset().apply { this.url = url; setup() }
        val dataSource = OkHttpDataSource.Factory(OkHttpClient())
        return CommonExoPlayerView::class.java
            .getDeclaredMethod("createMediaSource", DataSource.Factory::class.java, MediaAsset::class.java)
            .apply { isAccessible = true }.invoke(view, dataSource, asset) as MediaSource
    }

    @Test
    fun theSourceFollowsTheStreamType() {
        assertTrue(source("${base}a/index.m3u8") is HlsMediaSource)
        assertTrue(source("${base}a/manifest.mpd") is DashMediaSource)
        assertTrue(source("${base}a/b.ism/Manifest") is SsMediaSource)
        assertTrue(source("${base}a/file.mp4") is ProgressiveMediaSource)
        // A contentType query parameter overrides the extension. A URL with no extension becomes
        // HLS, and an .m3u8 URL with contentType=progressive becomes progressive.
        assertTrue(source("${base}a/stream?contentType=hls") is HlsMediaSource)
        assertTrue(source("${base}a/index.m3u8?contentType=progressive") is ProgressiveMediaSource)
    }

    @Test
    fun aWidevineAssetIsDashWithItsOwnLicenseUrl() {
        // A Widevine scheme yields a DASH source even for a URL ending in .m3u8.
        // forceDefaultLicenseUri makes the asset's drmUrl win over any license URL found in the
        // manifest.
        val source = source("${base}a/index.m3u8") { drmSchemeUUID = C.WIDEVINE_UUID; drmUrl = "${base}rights/consume/t/" }
        assertTrue(source is DashMediaSource)
        val drm = source.mediaItem.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.scheme)
        assertEquals("${base}rights/consume/t/", drm.licenseUri.toString())
        assertTrue(drm.forceDefaultLicenseUri)
    }

    @Test
    fun vodSubtitlesAreSideLoadedOnlyForVod() {
        // A subtitle URL is merged in as a separate source only when isVod is set. Without it the
        // plain HLS source comes back and the subtitle is left out.
        assertTrue(source("${base}a/index.m3u8") { isVod = true; subtitleUrl = "${base}a/sub.ttml" } is MergingMediaSource)
        assertTrue(source("${base}a/index.m3u8") { subtitleUrl = "${base}a/sub.ttml" } is HlsMediaSource)
    }

    private fun read(spec: DataSpec): ByteArray {
        // Reads in 4096-byte chunks until the source reports end of input, then closes it. open
        // throws for an error status, which the 404 test relies on.
        val source = OkHttpDataSource.Factory(OkHttpClient()).setUserAgent("tester").createDataSource()
        source.open(spec)
        val bytes = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val n = source.read(buffer, 0, buffer.size)
            if (n == C.RESULT_END_OF_INPUT) break
            bytes.write(buffer, 0, n)
        }
        source.close()
        return bytes.toByteArray()
    }

    @Test
    fun theDataSourceReadsWholeFilesAndRanges() {
        val url = android.net.Uri.parse("${base}stream/live/ch-news/seg7.aac")
        val whole = read(DataSpec(url))
        assertEquals(94 * 13, whole.size)
        // DataSpec(url, 13, 26) asks for 26 bytes starting at position 13. Those are bytes 13 to
        // 38 of the whole file, hence copyOfRange(13, 39).
        assertArrayEquals(whole.copyOfRange(13, 39), read(DataSpec(url, 13, 26)))
        // A server that ignores the range answers 200 with everything: the start is skipped.
        val playlist = android.net.Uri.parse("${base}stream/live/ch-news/index.m3u8")
        val text = read(DataSpec(playlist))
        // C.LENGTH_UNSET asks for everything from byte 7 on. The result must equal the whole text
        // minus its first 7 bytes.
        assertArrayEquals(text.copyOfRange(7, text.size), read(DataSpec(playlist, 7, C.LENGTH_UNSET.toLong())))
    }

    @Test
    fun theDataSourceReportsAnErrorAnswer() {
        try {
            read(DataSpec(android.net.Uri.parse("${base}stream/live/no-channel/index.m3u8")))
            fail()
        } catch (e: HttpDataSource.InvalidResponseCodeException) {
            // A missing channel gives a 404, which surfaces as the exception's responseCode rather
            // than as an empty read.
            assertEquals(404, e.responseCode)
        }
    }

    @Test
    fun trackLabelsNameLanguagesRolesAndTheOperatorCodes() {
        val labels = TrackLabelFormatter(Host.app)
        val audio = Format.Builder().setSampleMimeType("audio/mp4a-latm")
        assertEquals("French", labels.getTrackName(audio.setLanguage("fr").build()))
        // The code qaa gets the app's own original-version label instead of a language name.
        assertEquals(Host.app.getString(com.talronor.player.R.string.player_audio_vo), labels.getTrackName(audio.setLanguage("qaa").build()))
        val text = Format.Builder().setSampleMimeType("text/vtt").setLanguage("de").setRoleFlags(C.ROLE_FLAG_CAPTION).build()
        // A caption role adds the hearing-impaired label to the name. Only containment is checked,
        // since the language name is also part of it.
        assertTrue(labels.getTrackName(text).contains(Host.app.getString(com.talronor.player.R.string.player_hearing_impaired)))
        // A format with no language and no MIME type falls back to ExoPlayer UI's unknown-track
        // string.
        assertEquals(Host.app.getString(com.google.android.exoplayer2.ui.R.string.exo_track_unknown), labels.getTrackName(Format.Builder().build()))
    }
}
