/*
 * Pairs a date with a resource string, stored per show id in Extras.archives.
 */
package ch.talronor.tv.entities.remote

class Archive {

	var date: String? = null

	var resource: String? = null

}
