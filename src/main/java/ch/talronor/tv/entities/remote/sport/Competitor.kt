/*
 * Holds one competitor's row in a ranking table, with a derived match count.
 */
package ch.talronor.tv.entities.remote.sport

import java.io.Serializable

class Competitor : Serializable {
    var rank: Int = 0
    var name: String = ""
    var urlTeam: String = ""
    var gamesWon: Int = 0
    var gamesWonAfterOvertime: Int = 0
    var gamesDraw: Int = 0
    var gamesLostAfterOvertime: Int = 0
    var gamesLost: Int = 0
    var goalPlus: Int = 0
    var goalMinus: Int = 0
    var points: Int = 0


    /**
     * Sums the five result counts, e.g. 3 won, 1 won after overtime and 2 lost give 6; goals and
     * points are not counted.
     */
    val matchs: Int
        get() = gamesWon + gamesWonAfterOvertime + gamesDraw + gamesLostAfterOvertime + gamesLost

}
