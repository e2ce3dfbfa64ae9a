/*
 * Exposes the current wall-clock time in milliseconds through a nested timer object.
 */
package app.util

object Clock {
    val timer = Timer

    object Timer {
        fun now(): Long {
            return System.currentTimeMillis()
        }
    }
}
