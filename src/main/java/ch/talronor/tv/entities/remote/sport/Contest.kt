/*
 * Describes one contest season; phases stays null until set.
 */
package ch.talronor.tv.entities.remote.sport

import java.io.Serializable

class Contest : Serializable {
    var contestId: String = ""
    var key: String = ""
    var phases: List<Phase>? = null
    var year: String = ""
    var name: String = ""
    var seasonType: String = ""

}
