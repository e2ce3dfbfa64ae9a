/*
 * Serializable search hit: a nullable score with the channel and EPG names.
 */
package ch.talronor.tv.entities.remote

import java.io.Serializable

class ChannelSearch : Serializable {

	var score: Float? = null

	var channelName: String? = null

	var epgName: String? = null

}
