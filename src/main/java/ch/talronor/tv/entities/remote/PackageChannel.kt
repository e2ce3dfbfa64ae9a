/*
 * Names a channel in a package together with its optional channelEpg key.
 */
package ch.talronor.tv.entities.remote

class PackageChannel {

	var name: String? = null

	var channelEpg: String? = null

}
