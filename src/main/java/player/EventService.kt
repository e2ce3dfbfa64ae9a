/*
 * Reports how long a stream was watched to the backend. A caller gets the shared instance through
 * getInstance, which also refreshes its backend settings. It then calls startStream to note the
 * start time, sets streamStarted, and later calls stopStream. stopStream measures the elapsed
 * seconds and drops short sessions. On an IO coroutine it then reads the user login and posts
 * either a live event with start and end timestamps or a replay event with a duration. stopStream
 * clears the shared start time after each report.
 */
package player

import timber.log.Timber
import android.content.Context
import app.common.CommonApplication
import app.backend.BackendClient
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import app.repository.ExtrasRepository
import app.services.PrefSettingsManager
import app.util.Clock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EventService {

    /**
     * Formats epoch milliseconds with millisecond precision and a numeric zone offset, used for
     * the live event's from and to fields.
     */
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    /**
     * Assigned by getInstance on every call, and both send methods read it, so getInstance must
     * have run before any event is sent.
     */
    lateinit var settings: BackendSettings
    private var streamStartMillis: Long = 0
    /**
     * Set by callers, not by startStream, and stopStream reports nothing while it is false.
     */
    var streamStarted: Boolean = false

    private suspend fun sendLiveEvent(channel: String, from: Long, to: Long, username: String) {
        val e = Event().apply {
            event = "LIVEPLAY"
            data = Event.LiveData().apply {
                this.channel = channel
                this.from = isoFormat.format(from)
                this.to = isoFormat.format(to)
                this.username = username
            }
        }
        Timber.d("EventService: Send Live event for channel $channel from ${Date(from)} to ${Date(to)}")

        try {
            // Failures building the client or posting the event are only logged, so the caller
            // never sees them.
            val service: BackendClient.BackendService = BackendClient.Factory.obtain(settings).service
            service.postEvent(e)

        } catch (e: Exception) {
            Timber.e("EventService: ${e.message}")
        }
    }

    private suspend fun sendReplayEvent(id: String, duration: Int, username: String) {
        var context = "replay"

        // The context field is recording when the repository reports this id as a recording, and
        // replay otherwise.
        if (ExtrasRepository.getInstanceWithSettings(settings).isRecording(id)) {
            context = "recording"
        }

        val e = Event().apply {
            event = "PLAY"
            data = Event.ReplayData().apply {
                this.epgId = id
                this.duration = duration
                this.context = context
                this.username = username
            }
        }
        Timber.d("EventService: Send Replay event for show $id with duration $duration for context $context")
        try {
            val service: BackendClient.BackendService = BackendClient.Factory.obtain(settings).service
            service.postEvent(e)
        } catch (e: Exception) {
            Timber.e("EventService: ${e.message}")
        }
    }

    fun startStream(mediaAsset: MediaAsset?) {

        if (mediaAsset == null) {
            Timber.e("EventService: startStream: mediaAsset is null")
            return
        }
        // Only the start time is recorded here, so streamStarted must be set separately for
        // stopStream to report.
        streamStartMillis = Clock.timer.now()
    }

    fun stopStream(context: Context, mediaAsset: MediaAsset?) {

        if (mediaAsset == null) {
            Timber.e("EventService: stopStream: mediaAsset is null")
            return
        }

        // A zero start means startStream has not run since the last report, so there is nothing to
        // measure.
        if (!streamStarted || streamStartMillis == 0L) {
            return
        }

        val nowMillis: Long = Clock.timer.now()
        // Whole seconds, truncated: 90500 ms gives 90, which passes the check below, while 60999
        // ms gives 60 and is dropped.
        val s = ((nowMillis - streamStartMillis) / 1000).toInt()

        // only streams watched for more than a minute are reported
        if (s <= 60) {
            return
        }

        // Copied before the launch because streamStartMillis is reset to 0 below, and the
        // coroutine may run after that reset.
        val startMillis = streamStartMillis
        CoroutineScope(Dispatchers.IO).launch {
            val storage = PrefSettingsManager(context)
            // Suspends until the first login value is emitted, so the event is sent only after it
            // arrives.
            val username = storage.userLogin.first()

            if (mediaAsset.isLive) {
                sendLiveEvent(
                    channel = mediaAsset.channelEpg,
                    from = startMillis,
                    to = nowMillis,
                    username = username
                )
            } else {
                sendReplayEvent(
                    id = mediaAsset.id, duration = s, username = username
                )
            }
        }
        // Clearing the start keeps a second stopStream from reporting the same session again.
        streamStartMillis = 0
    }

    fun getElapsedSeconds(): Int {
        return ((Clock.timer.now() - streamStartMillis) / 1000).toInt()
    }

    companion object Companion {
        @Volatile
        private var instance: EventService? = null

        fun getInstance(context: Context?): EventService {
            if (instance == null) {
                synchronized(EventService::class.java) {
                    if (instance == null) instance = EventService()
                }
            }
            // Runs on every call, so the settings always follow the application's current backend
            // settings.
            instance?.settings = (context?.applicationContext as CommonApplication).backendSettings
            return instance!!
        }
    }
}
