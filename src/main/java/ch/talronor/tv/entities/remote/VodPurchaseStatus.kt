package ch.talronor.tv.entities.remote

import java.io.Serializable

/**
 * Entity class for Remote Response.
 */
class VodPurchaseStatus : Serializable {
    var duration: String? = null
    var price: Float? = null
    /**
     * success defaults to false; duration and price stay null until set.
     */
    var success: Boolean = false
}
