package app.util

import android.net.Uri
import java.util.TimeZone

/**
 * Constants for the Android TV notifications provider and the time zone.
 */
object NotificationConfig {
    /** Default timezone used for day computations. */
    val zurichTimeZone: TimeZone = TimeZone.getTimeZone("Europe/Zurich")

    // Platform notifications provider
    private val notificationsUri: Uri = Uri.parse("content://com.android.tv.notifications.NotificationContentProvider/notifications")

    /** Columns of the Android TV notifications provider. */
    private val notificationColumns: Array<String> = arrayOf("sbn_key", "text")
}
