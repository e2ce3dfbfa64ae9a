/*
 * Wraps one Matomo tracker in a process-wide singleton. initTracker must be called before
 * trackEvent, trackScreen or setUserId, since the tracker is lateinit and reading it earlier
 * throws UninitializedPropertyAccessException. Events and screen views go out through TrackHelper
 * on that tracker.
 */
package app.services

import timber.log.Timber
import android.content.Context

import org.matomo.sdk.Matomo
import org.matomo.sdk.Tracker
import org.matomo.sdk.TrackerBuilder
import org.matomo.sdk.extra.TrackHelper

class MatomoService {

    companion object {
        private var instance: MatomoService? = null
        private val lock = Any()

        fun getInstance(): MatomoService {
            synchronized(lock) {
                if (instance == null) {
                    instance = MatomoService()
                }
                return instance!!
            }
        }
    }

    private lateinit var tracker: Tracker

    fun initTracker(debug: Boolean, context: Context, visitorId: String) {
        // The second argument is the Matomo site id, chosen by the debug flag.
        val f = TrackerBuilder.createDefault("https://matomo.example:8443/matomo.php", if (debug) 14 else 16)

        tracker = f.build(Matomo.getInstance(context))
        try {
            // A rejected visitor id is only logged; the built tracker stays in use.
            tracker.setVisitorId(visitorId)
        } catch (e: Exception) {
            Timber.e("MatomoService: Incorrect visitorId: '" + visitorId + "'")
        }

    }

    /**
     * track custom event. category is optional, action is required
     */
    fun trackEvent(category: String? = null, action: String, name: String? = null)
    {
        // Examples: category "Player" and name "Play" give "Player - Play"; category "Player" with
        // a null or empty name gives "Player"; a null category leaves the name unchanged.
        var nameSection = name
        if(category!=null)
            nameSection = category + (if (!name.isNullOrEmpty()) " - $name" else "")

        TrackHelper.track()
            .event(action, nameSection)
            .with(tracker)
    }

    /**
     * track screen. screen is the screen-name
     */
    fun trackScreen(screen : String?)
    {
        // The same value serves as both the screen path and its title.
        TrackHelper.track()
            .screen(screen)
            .title(screen)
            .with(tracker)
    }

    fun setUserId(userId: String) {
        tracker.setUserId(userId)
    }
}
