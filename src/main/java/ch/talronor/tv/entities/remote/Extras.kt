/*
 * Holds per-show recordings, serials, bookmarks, archives and seen ids. setExtrasRecordings
 * replaces three of these collections from an ExtrasRecordings and leaves bookmarks and seen
 * unchanged.
 */
package ch.talronor.tv.entities.remote

import ch.talronor.tv.entities.local.ExtrasRecordings
import java.io.Serializable

class Extras : Serializable {

	var recordings = HashSet<String>()

	var serials = HashMap<String, Int>()

	var bookmarks = HashMap<String, Int>()

	var archives = HashMap<String, Archive>()

	var seen = ArrayList<String>()

	fun setExtrasRecordings(extrasRecordings: ExtrasRecordings) {
		recordings = extrasRecordings.recordings

		serials = extrasRecordings.serials

		archives = extrasRecordings.archives

	}

	/**
	 * Checks whether show.id is a key in archives; isRecorded does the same membership test on the
	 * recordings set.
	 */
	fun isArchived(show: Show): Boolean {
		return archives.containsKey(show.id)

	}

	fun isRecorded(show: Show): Boolean {
		return recordings.contains(show.id)

	}

}
