/*
 * Records one event timeline entry; isTeam1 marks the side, and the other text fields may be null.
 */
package ch.talronor.tv.entities.remote.sport

import java.io.Serializable

class Timeline : Serializable {
    var isTeam1: Boolean = false
    var player: String? = null
    var team: String? = null
    var text: String? = null
    var type: String = ""
    var time: String? = null
    var newScore: String? = null

}
