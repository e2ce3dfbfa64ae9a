/*
 * Serializable record of network and operator codes and names, all nullable.
 */
package ch.talronor.tv.entities.remote

import java.io.Serializable

class Provider : Serializable {
    var networkCode: String? = null
    var networkName: String? = null
    var operatorCode: String? = null
    var operatorName: String? = null
}
