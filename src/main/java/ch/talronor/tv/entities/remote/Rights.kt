/*
 * Serializable key system id and token, both empty strings by default.
 */
package ch.talronor.tv.entities.remote

import java.io.Serializable

class Rights: Serializable {
    var keySystemId = ""
    var token = ""
}
