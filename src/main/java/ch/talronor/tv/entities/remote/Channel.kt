package ch.talronor.tv.entities.remote

import la.c_2
import java.io.Serializable

/**
 * Equality, hash and ordering all use channelEpg only, so sets and sorted collections hold one
 * channel per channelEpg.
 */
class Channel : Serializable, Comparable<Channel> {

	@c_2("channel_name")
	var name: String? = null

	var channelEpg: String = ""

	@c_2("channel_ott_live_url")
	var ottLiveUrl: String? = null

	@c_2("channel_ott_replay_url")
	var ottReplayUrl: String? = null

	@c_2("channel_ott_archive_url")
	var ottArchiveUrl: String? = null

	@c_2("channel_multicast_url")
	var multicastUrl: String? = null

	@c_2("channel_encrypted")
	var encrypted: Boolean = false

	@c_2("channel_startoverable")
	var startoverable: Boolean = false

	@c_2("channel_recordable")
	var recordable: Boolean = false

	@c_2("channel_mobile_playable")
	var mobilePlayable: Boolean = false

	@c_2("channel_castable")
	var castable: Boolean = false

	@c_2("channel_language")
	var language: String? = null

	@c_2("channel_number")
	var number: Int = 0

	@c_2("channel_pad_in")
	var padIn: Int = 0

	@c_2("channel_pad_out")
	var padOut: Int = 0

	@c_2("channel_transport_types")
	var transportTypes: ArrayList<String>? = null

	@c_2("channel_dvb_frequency")
	var dvbFrequency: Int? = null

	@c_2("channel_dvb_qam")
	var dvbCQam: String? = null

	@c_2("channel_dvb_symbolrate")
	var dvbCSymbolRate: Int? = null

	@c_2("channel_dvb_bandwidth")
	var dvbBandwidth: Int? = null

	@c_2("channel_dvb_networkid")
	var dvbNetworkId: Int? = null

	@c_2("channel_dvb_transportid")
	var dvbTransportId: Int? = null

	@c_2("channel_dvb_serviceid")
	var dvbServiceId: Int? = null

	/**
	 * Defaults to 168 hours, which is 7 days of 24 hours.
	 */
	@c_2("channel_replayable_hours")
	var replayableHours: Int = 168

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other == null || javaClass != other.javaClass) return false

		val channel = other as Channel?

		return channelEpg == channel!!.channelEpg

	}

	/**
	 * Ordering matches equals, so compareTo returns 0 exactly when equals is true.
	 */
	override fun compareTo(other: Channel): Int {
		return channelEpg.compareTo(other.channelEpg)

	}

	override fun hashCode(): Int {
		return channelEpg.hashCode()

	}

	/**
	 * Returns false when transportTypes is null. The strings must match exactly, with the same
	 * case.
	 */
	fun isTvViewCompatible(): Boolean {
		transportTypes?.let {
			return it.contains("dvb-c") || it.contains("dvb-t") || it.contains("multicast")
		}

		return false

	}

	/**
	 * Copies only the nine fields listed below. Every other field, such as the URLs other than
	 * ottLiveUrl, keeps its current value.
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
