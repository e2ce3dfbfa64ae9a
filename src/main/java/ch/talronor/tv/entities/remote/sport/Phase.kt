/*
 * Describes one contest phase with its inner phases and optional ranking; order is -1 until set.
 */
package ch.talronor.tv.entities.remote.sport

import java.io.Serializable

class Phase : Serializable {
    var name = ""
    var key = ""
    var order = -1
    var sport = ""
    var innerPhases: List<InnerPhase>? = null
    var urlPhase = ""
    var isActual: Boolean = false
    var ranking: Ranking? = null
}
