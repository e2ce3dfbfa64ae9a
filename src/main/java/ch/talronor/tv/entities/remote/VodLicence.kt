package ch.talronor.tv.entities.remote

import java.io.Serializable

/**
 * Entity class for Remote Response.
 */
class VodLicence : Serializable {
    var url = ""
    var drm = ""
    /**
     * url and drm default to empty; streamId and encoding may be null.
     */
    var streamId: String? = null
    var encoding: String? = null
}
