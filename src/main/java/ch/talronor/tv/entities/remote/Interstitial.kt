/*
 * Says whether to display a message for the channel identified by channelEpg.
 */
package ch.talronor.tv.entities.remote

class Interstitial {

	var channelEpg: String = ""

	var message: String = ""

	var display: Boolean = false

}
