/*
 * Immutable bundle of quota usage texts, progress values, a maximum and a full flag.
 */
package ch.talronor.tv.entities.local

class QuotaInformation(
    val quotaAppUsed: String,
    val quotaAvailable: String,
    val quotaSystemUsed: String?,
    val quotaProgress: Int,
    val quotaSecondaryProgress: Int,
    val quotaMax: Int,
    val isQuotaFull: Boolean
)
