/*
 * Pairs both competitors' values for one statistic, named by type.
 */
package ch.talronor.tv.entities.remote.sport

import java.io.Serializable

class Statistics : Serializable {
    var competitor1: Int = 0
    var competitor2: Int = 0
    var type: String = ""

}
