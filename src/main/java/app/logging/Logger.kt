/*
 * Passes each log call to Timber at one fixed priority, so nothing is written until a Timber tree
 * is planted; several names share a level.
 */
package app.logging

import timber.log.Timber

/**
 * The app's log, written through Timber.
 */
object Logger {
    fun trace(message: String) = Timber.v(message)

    /**
     * log, logMessage, debug and d all log at debug priority, and differ only in name.
     */
    fun log(message: String) = Timber.d(message)

    fun logMessage(message: String) = Timber.d(message)

    fun debug(message: String) = Timber.d(message)

    fun d(message: String) = Timber.d(message)

    fun d(t: Throwable) = Timber.d(t)

    fun info(message: String) = Timber.i(message)

    fun warn(message: String) = Timber.w(message)

    fun error(message: String) = Timber.e(message)

    fun e(message: String) = Timber.e(message)

    fun exception(t: Throwable) = Timber.e(t)

    fun logException(t: Throwable) = Timber.e(t)
}
