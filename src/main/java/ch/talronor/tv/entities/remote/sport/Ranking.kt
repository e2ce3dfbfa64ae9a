/*
 * Lists the competitors of one ranking; id is -1 until set.
 */
package ch.talronor.tv.entities.remote.sport

import java.io.Serializable

class Ranking : Serializable {
    var id: Int = -1
    var type: String = ""
    var competitors: List<Competitor>? = null
}
