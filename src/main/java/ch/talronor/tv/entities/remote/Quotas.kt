/*
 * Serializable quota counters mapped from capitalized JSON keys.
 */
package ch.talronor.tv.entities.remote

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Quotas : Serializable {
    @SerializedName("ArchiveQuotaMax")
    var archiveQuotaMax = 0
    @SerializedName("ArchiveQuotaUsed")
    var archiveQuotaUsed = 0
    @SerializedName("RecQuotaMax")
    var recQuotaMax = 0
    @SerializedName("RecQuotaUsed")
    var recQuotaUsed = 0

    // helpers
    fun isRecQuotaAlmostReached(): Boolean {
        // True only when over 90% is used and fewer than 20 remain: max 100 with 91 used gives
        // true, while max 1000 with 950 used gives false.
        return recQuotaUsed > recQuotaMax * 90 / 100 && recQuotaMax - recQuotaUsed < 20
    }
}
