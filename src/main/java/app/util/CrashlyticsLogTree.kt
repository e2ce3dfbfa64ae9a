/*
 * Forwards Timber logs of WARN priority and above to Crashlytics. VERBOSE, DEBUG and INFO are
 * dropped. Each remaining call overwrites the priority, message and tag custom keys, and records
 * any throwable as a non-fatal exception.
 */
package app.util

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsLogTree : Timber.Tree() {
    override fun log(priority:Int, tag:String?, message:String, t:Throwable?) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
            return
        }

        FirebaseCrashlytics.getInstance().setCustomKey("priority", priority)
        FirebaseCrashlytics.getInstance().setCustomKey("message", message)
        tag?.let { FirebaseCrashlytics.getInstance().setCustomKey("tag", it) }
        t?.let { FirebaseCrashlytics.getInstance().recordException(it) }
    }
}
