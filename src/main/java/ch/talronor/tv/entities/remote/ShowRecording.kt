/*
 * Recording entry with an optional recording id and old-archive flag.
 */
package ch.talronor.tv.entities.remote

class ShowRecording : Show() {

    var showRecId: String? = null
    var oldArchive: Boolean? = null

}
