package ch.talronor.tv.ui

import app.channel.ChannelRepository
import app.profile.ProfileRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StandInBackend
import testing.Host
import ui.settings.Screens

/** The live socket: erin's profile enables it, and changes made on another device reach the app. */
@RunWith(RobolectricTestRunner::class)
class ProfileSocketTest {
    private lateinit var backend: StandInBackend
    private val http = OkHttpClient()

    @Before
    fun connect() {
        backend = Host.backend()
        Host.login("erin", "erin-pass")
        Screens.main()
        // Waiting for the first channel list as well keeps the initial load from being mistaken
        // for the reload a test later waits for.
        Host.runUntil { backend.socketClients("SUB-1005") > 0 && ChannelRepository.peekInstance()?.channelsLive?.value != null }
        assertTrue(backend.socketClients("SUB-1005") > 0)
    }

    /** Another device of the same user changes something on the stand-in. */
    private fun otherDevice(method: String, path: String, body: String) {
        val json = "application/json".toMediaType()
        // A different device_id makes this a second device of the same user, with its own token
        // from the auth endpoint.
        val login = JSONObject(mapOf("username" to "erin", "password" to "erin-pass", "device_id" to "tablet-of-erin")).toString()
        val token = http.newCall(Request.Builder().url(backend.baseUrl() + "mobile/auth/").post(login.toRequestBody(json)).build()).execute()
            .use { JSONObject(it.body!!.string()).getString("token") }
        // The token travels in the MannyToken header. Any answer other than 200 fails the test
        // here, before any polling starts.
        http.newCall(Request.Builder().url(backend.baseUrl() + path).header("MannyToken", token).method(method, body.toRequestBody(json)).build()).execute()
            .use { assertEquals(200, it.code) }
    }

    @Test
    fun aChangedLineupReloadsTheChannels() {
        // The new lineup numbers ch-docu 1, so after the reload the lowest-numbered channel must
        // be ch-docu.
        otherDevice("PUT", "mobile/lineup/", """{"ch-docu": 1, "ch-news": 2, "ch-kids": 3}""")
        val first = { ChannelRepository.peekInstance()!!.channelsLive.value?.minByOrNull { it.number }?.channelEpg }
        Host.runUntil { first() == "ch-docu" }
        assertEquals("ch-docu", first())
    }

    @Test
    fun aRenamedBoxReloadsTheProfile() {
        otherDevice("PUT", "mobile/stb/001122334499/rename/", """{"name": "Pantry"}""")
        // The renamed box is expected to be the first box in the reloaded profile. A null profile
        // or an empty list simply keeps the poll waiting.
        val name = { ProfileRepository.getInstance(Host.app).getProfile()?.boxes?.first()?.name }
        Host.runUntil { name() == "Pantry" }
        assertEquals("Pantry", name())
    }
}
