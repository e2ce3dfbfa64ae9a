/*
 * Reads device identifiers from a content provider at construction when readIds is true; otherwise
 * all four fields stay empty strings. Each row's name column selects which field receives its
 * value column, and rows with unknown names are ignored.
 */
package ch.talronor.tv.entities.local

import android.content.Context
import android.net.Uri

class TechnicolorIds(context: Context, readIds: Boolean) {

    var googleId: String
    var technicolorSn: String
    var socId: String
    var ethernetMac: String

    init {

        // These defaults remain when readIds is false, when the query returns null, or when the
        // cursor has no rows.
        googleId      = ""
        technicolorSn = ""
        socId         = ""
        ethernetMac   = ""

        if(readIds) {
            var cursor = context.contentResolver?.query(
                Uri.parse("content://technicolor/ids"),
                arrayOf("name", "value"),
                null,
                null,
                null
            )

            if(cursor != null) {

                if(cursor.moveToFirst()) {

                    do {

                        var name  = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        var value = cursor.getString(cursor.getColumnIndexOrThrow("value"))

                        if(name != null) {
                            // Both serial-number keys write technicolorSn, so whichever of those
                            // rows comes later in cursor order wins.
                            when(name) {
                                "persist.vendor.ethernetmac" -> {ethernetMac = value}
                                "persist.vendor.serialno"    -> {technicolorSn = value}
                                "ro.customer.serialno"       -> {technicolorSn = value}
                                "ro.serialno"                -> {googleId = value}
                                "socid"                      -> {socId = value}
                            }
                        }
                    } while(cursor.moveToNext())
                }
                // Runs after the loop whether or not any row was present.
                cursor.close()
            }
        }
    }
}
