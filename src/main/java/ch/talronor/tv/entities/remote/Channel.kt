/*
 * Models a TV channel that Gson fills from channel_-prefixed keys, including transport, DVB tuning
 * and replay details. Equality, ordering and hashing all use channelEpg only, so channels sort by
 * that string and a hashed set keeps one channel per channelEpg. merge copies a subset of fields
 * from a fuller channel and leaves recordable, startoverable, mobilePlayable, the replay and
 * archive URLs, transport types and the DVB fields unchanged.
 */
package ch.talronor.tv.entities.remote

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Channel : Serializable, Comparable<Channel> {

	@SerializedName("channel_name")
	var name: String? = null

	/**
	 * Has no SerializedName and defaults to an empty string rather than null, which equals,
	 * compareTo and hashCode rely on.
	 */
	var channelEpg: String = ""

	@SerializedName("channel_ott_live_url")
	var ottLiveUrl: String? = null

	@SerializedName("channel_ott_replay_url")
	var ottReplayUrl: String? = null

	@SerializedName("channel_ott_archive_url")
	var ottArchiveUrl: String? = null

	@SerializedName("channel_multicast_url")
	var multicastUrl: String? = null

	@SerializedName("channel_encrypted")
	var encrypted: Boolean = false

	@SerializedName("channel_startoverable")
	var startoverable: Boolean = false

	@SerializedName("channel_recordable")
	var recordable: Boolean = false

	@SerializedName("channel_mobile_playable")
	var mobilePlayable: Boolean = false

	@SerializedName("channel_castable")
	var castable: Boolean = false

	@SerializedName("channel_language")
	var language: String? = null

	@SerializedName("channel_number")
	var number: Int = 0

	@SerializedName("channel_pad_in")
	var padIn: Int = 0

	@SerializedName("channel_pad_out")
	var padOut: Int = 0

	@SerializedName("channel_transport_types")
	var transportTypes: ArrayList<String>? = null

	@SerializedName("channel_dvb_frequency")
	var dvbFrequency: Int? = null

	@SerializedName("channel_dvb_qam")
	var dvbCQam: String? = null

	@SerializedName("channel_dvb_symbolrate")
	var dvbCSymbolRate: Int? = null

	@SerializedName("channel_dvb_bandwidth")
	var dvbBandwidth: Int? = null

	@SerializedName("channel_dvb_networkid")
	var dvbNetworkId: Int? = null

	@SerializedName("channel_dvb_transportid")
	var dvbTransportId: Int? = null

	@SerializedName("channel_dvb_serviceid")
	var dvbServiceId: Int? = null

	/**
	 * Keeps 168 hours, seven days, when the JSON omits the key, because Gson leaves the default
	 * from the no-argument constructor in place.
	 */
	@SerializedName("channel_replayable_hours")
	var replayableHours: Int = 168

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other == null || javaClass != other.javaClass) return false

		val channel = other as Channel?

		return channelEpg == channel!!.channelEpg

	}

	override fun compareTo(other: Channel): Int {
		return channelEpg.compareTo(other.channelEpg)

	}

	override fun hashCode(): Int {
		return channelEpg.hashCode()

	}

	/**
	 * Returns true only when the transport types list dvb-c, dvb-t or multicast; a null list gives
	 * false.
	 */
	fun isTvViewCompatible(): Boolean {
		transportTypes?.let {
			return it.contains("dvb-c") || it.contains("dvb-t") || it.contains("multicast")
		}

		return false

	}

	/**
	 * Overwrites nine fields with the other channel's values, nulls included. Because channelEpg
	 * changes too, merging a channel while it is a HashSet element or HashMap key breaks later
	 * lookups.
	 */
	fun merge(completeChannel: Channel) {
		name = completeChannel.name
		channelEpg = completeChannel.channelEpg
		ottLiveUrl = completeChannel.ottLiveUrl
		castable = completeChannel.castable
		number = completeChannel.number
		language = completeChannel.language
		encrypted = completeChannel.encrypted
		padIn = completeChannel.padIn
		padOut = completeChannel.padOut

	}

}
