/*
 * Describes one match between two teams, with its score, timeline, statistics and linked shows,
 * and tells whether it is running now.
 */
package ch.talronor.tv.entities.remote.sport

import app.util.Clock
import ch.talronor.tv.entities.remote.ShowEvent
import java.io.Serializable
import com.google.gson.annotations.SerializedName

class Event : Serializable {
    var eventId = -1
    var team1 = ""
    var team2 = ""
    var score = ""
    var city = ""
    var stadium = ""
    /**
     * Gson reads this field from the JSON key url_team_1, and urlTeam2 from url_team_2.
     */
    @SerializedName("url_team_1")
    var urlTeam1 = ""
    @SerializedName("url_team_2")
    var urlTeam2 = ""
    var finished: Boolean =  false
    var timeline: List<Timeline>? = null
    var stats: List<Statistics>? = null
    var startDate: Long = 0
    var shows: List<ShowEvent>? = null


    // An event is current once it has started and is not finished yet
    val isCurrent: Boolean  get() {
        val currentTime = Clock.timer.now()
        // A startDate of 0 means no start time, so the event is never current; e.g. startDate
        // 1000, now 1500 and not finished gives true.
        return 0L != startDate && startDate <= currentTime && !finished
    }

}
