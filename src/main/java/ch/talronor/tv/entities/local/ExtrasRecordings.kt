package ch.talronor.tv.entities.local

import ch.talronor.tv.entities.remote.Archive
import ch.talronor.tv.entities.remote.Show
import java.io.Serializable
import java.util.HashMap
import java.util.HashSet

/**
 * Object wrapper for recordings and archives.
 * It contains the ids of the recorded shows, a map of archives and a map of serials.
 */
class ExtrasRecordings : Serializable {
    /**
     * Holds show ids, compared against show.id in isRecorded.
     */
    var recordings: HashSet<String> = HashSet()
    var serials: HashMap<String, Int> = HashMap()
    var archives: HashMap<String, Archive> = HashMap()

    /**
     * @param show the searched show
     * @return boolean: true if the id of the show exists in the list of archived shows
     */
    fun isArchived(show: Show): Boolean {
        return archives.containsKey(show.id)
    }

    /**
     * Checks only the recordings set; an archived show is not reported as recorded unless its id
     * is also in that set.
     */
    fun isRecorded(show: Show): Boolean {
        return recordings.contains(show.id)
    }
}
