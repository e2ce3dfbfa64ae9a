/*
 * Holds the stored form of a channel, mirroring the remote Channel type field by field.
 * fromChannel fills an existing instance from a Channel, and toChannel builds a new Channel from
 * the stored values. Neither method reads or writes id, so a row keeps whatever id its constructor
 * gave it. equals and hashCode replace the data class versions and compare id alone.
 */
package ch.talronor.tv.entities.db

import ch.talronor.tv.entities.remote.Channel

/**
 * id defaults to 0, so all instances created without an id are equal to one another under equals
 * below.
 */
data class ChannelDb(var id : Long = 0) {

    var number : Int = 0

    var name : String? = null

    var epgId : String = ""

    var imageURL : String? = null

    //  ****** OTT Info ******
    var ottLiveUrl : String? = null
    var ottReplayUrl : String? = null
    var ottArchiveUrl : String? = null

    /**
     * Defaults to 7 * 24 = 168 hours, which is one week, until fromChannel overwrites it.
     */
    var replayableHours : Int = 7 * 24

    var recordable : Boolean = false
    var replayable : Boolean = false

    /**
     * Added to existing tables by migration 2 to 3, whose column default 0 matches the false
     * default here.
     */
    var mobilePlayable : Boolean = false
    var startoverable : Boolean = false
    var castable : Boolean = false

    var language : String? = null

    var encrypted : Boolean = false

    var padIn : Int = 0
    var padOut : Int = 0

    //  ****** IPTV/OTT Info ******
    var transportTypes : ArrayList<String>? = null
    var multicastUrl : String? = null

    // ******* DVB Regular ********
    var dvbFrequency : Int? = null
    var dvbBandwidth : Int? = null
    var dvbNetworkId : Int? = null
    var dvbTransportId : Int? = null
    var dvbServiceId : Int? = null

    var dvbCQam : String? = null
    var dvbCSymbolRate : Int? = null

    /**
     * Overwrites the listed fields of this instance with values from channel. id is left as it
     * was.
     */
    fun fromChannel(channel: Channel) {
        this.name = channel.name
        this.epgId = channel.channelEpg
        this.ottLiveUrl = channel.ottLiveUrl
        this.ottReplayUrl = channel.ottReplayUrl
        this.ottArchiveUrl = channel.ottArchiveUrl
        this.replayableHours = channel.replayableHours
        this.recordable = channel.recordable
        this.mobilePlayable = channel.mobilePlayable
        this.startoverable = channel.startoverable
        this.castable = channel.castable
        this.number = channel.number
        this.language = channel.language
        this.encrypted = channel.encrypted
        this.padIn = channel.padIn
        this.padOut = channel.padOut
        this.transportTypes = channel.transportTypes
        this.multicastUrl = channel.multicastUrl
        this.dvbFrequency = channel.dvbFrequency
        this.dvbBandwidth = channel.dvbBandwidth
        this.dvbNetworkId = channel.dvbNetworkId
        this.dvbTransportId = channel.dvbTransportId
        this.dvbServiceId = channel.dvbServiceId
        this.dvbCQam = channel.dvbCQam
        this.dvbCSymbolRate = channel.dvbCSymbolRate
    }


    /**
     * Creates a new Channel on each call and copies the same fields in the reverse direction. A
     * fromChannel then toChannel round trip therefore returns those fields unchanged.
     */
    fun toChannel() : Channel {
        val channel = Channel()
        channel.name = name
        channel.channelEpg = epgId
        channel.ottLiveUrl = ottLiveUrl
        channel.ottReplayUrl = ottReplayUrl
        channel.ottArchiveUrl = ottArchiveUrl
        channel.replayableHours = replayableHours
        channel.recordable = recordable
        channel.mobilePlayable = mobilePlayable
        channel.startoverable = startoverable
        channel.castable = castable
        channel.number = number
        channel.language = language
        channel.encrypted = encrypted
        channel.padIn = padIn
        channel.padOut = padOut
        channel.transportTypes = transportTypes
        channel.multicastUrl = multicastUrl
        channel.dvbFrequency = dvbFrequency
        channel.dvbBandwidth = dvbBandwidth
        channel.dvbNetworkId = dvbNetworkId
        channel.dvbTransportId = dvbTransportId
        channel.dvbServiceId = dvbServiceId
        channel.dvbCQam = dvbCQam
        channel.dvbCSymbolRate = dvbCSymbolRate
        return channel
    }

    /**
     * Only id counts. For example, two rows with id 5 but different names are equal, so a HashSet
     * keeps just one of them. hashCode below must keep using id alone to stay consistent with
     * this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is ChannelDb)
            return false

        return (id == other.id)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
