/*
 * Channel built from a TV provider channel, copying its id, display name, package and app link
 * intent, with a program list that starts empty.
 */
package ch.talronor.tv.entities.remote

import android.content.Intent
import androidx.tvprovider.media.tv.Channel as RecordingChannel

class ShowRecChannel() {

    var id: Long = 0
    var displayName: String = ""
    var packageName: String? = null
    var appLinkIntent: Intent? = null

    // Programs
    var programs: MutableList<ShowRecProgram> = mutableListOf()

    /**
     * Copies from a provider channel; programs stay empty here.
     */
    constructor(pc: RecordingChannel) : this() {
        id = pc.id
        displayName = pc.displayName.toString()
        packageName = pc.packageName
        appLinkIntent = pc.appLinkIntent
    }

}
