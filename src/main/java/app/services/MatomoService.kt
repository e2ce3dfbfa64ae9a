package app.services

import timber.log.Timber
import android.content.Context

import fd.e_2
import fd.f_2

import hd.d_2

class MatomoService {

    companion object {
        private var instance: MatomoService? = null
        private val lock = Any()

        /**
         * Created lazily under the lock, so concurrent callers always get the same instance.
         */
        fun getInstance(): MatomoService {
            synchronized(lock) {
                if (instance == null) {
                    instance = MatomoService()
                }
                return instance!!
            }
        }
    }

    /**
     * trackEvent, trackScreen and setUserId throw UninitializedPropertyAccessException if
     * initTracker has not run first.
     */
    private lateinit var tracker: e_2

    fun initTracker(debug: Boolean, context: Context, visitorId: String) {
        val f = f_2.b("https://matomo.example:8443/matomo.php", if (debug) 14 else 16)

        tracker = f.a(fd.b_2.d(context))
        try {
            tracker.m(visitorId)
        } catch (e: Exception) {
            Timber.e("MatomoService: Incorrect visitorId: '" + visitorId + "'")
        }

    }

    /**
     * track custom event. category is optional, action is required
     */
    fun trackEvent(category: String? = null, action: String, name: String? = null)
    {
        var nameSection = name
        // With category "Menu" and name "Open" this gives "Menu - Open". A null or empty name
        // gives "Menu", and with no category the name is used as it is.
        if(category!=null)
            nameSection = category + (if (!name.isNullOrEmpty()) " - $name" else "")

        d_2.c()
            .a(action, nameSection)
            .c(tracker)
    }

    /**
     * track screen. screen is the screen-name
     */
    fun trackScreen(screen : String?)
    {
        d_2.c()
            .b(screen)
            .d(screen)
            .c(tracker)
    }

    fun setUserId(userId: String) {
        tracker.l(userId)
    }
}
