package app.epg

import app.epgdata.EpgTable
import app.epgdata.Program
import java.nio.ByteBuffer

/**
 * Maps each channel id to its position in the EpgTable read from the buffer. load must run before
 * any lookup, since buffer is lateinit.
 */
class EpgIndex {
    private lateinit var buffer: ByteBuffer
    private var channelIds = HashMap<String, Int>(300)
    private var loaded = false
    private var ready = false

    fun getProgram(channelEpg: String, programIndex: Int): Program {
        val channelId = getChannelId(channelEpg)
        return if (channelId != null && programIndex >= 0) {
            // A missing channel or program gives an empty Program instead of null.
            getIndexTable().getChannel(channelId)?.getProgram(programIndex) ?: Program()
        } else
            Program()
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    /**
     * Find a program index within a channel epg table.
     *
     * @param channelEpg ID of channel to find a program on
     * @param time Time point the program has to cover
     * @return the index of the program running at the time point or -1 if failed.
     */
    fun findProgramIndex(channelEpg: String, time: Long): Int {
        val channelId = getChannelId(channelEpg)
        if (channelId != null) {
            val channel = getIndexTable().getChannel(channelId)
            // Every id in channelIds came from this table during load, so this lookup is expected
            // to succeed.
            checkNotNull(channel)
            // Linear scan with start and stop both inclusive, so at a shared boundary the earlier
            // program wins.
            for (i in 0 until channel.count()) {
                val program = channel.getProgram(i)
                if (program != null && program.start <= time && program.stop >= time) {
                    return i
                }
            }
        }
        return -1
    }

    fun getChannelId(channelEpg: String): Int? {
        return channelIds[channelEpg]
    }

    fun getIndexTable(): EpgTable {
        return EpgTable.from(buffer)
    }

    fun setReady(value: Boolean) {
        ready = value
    }

    fun isReady(): Boolean {
        return ready
    }

    fun load(buf: ByteBuffer) {
        buffer = buf
        val table = getIndexTable()
        for (i in 0 until table.count()) {
            // Keys are the table's channel ids as strings, and values are table positions.
            channelIds[table.channelIdAt(i).toString()] = i
        }
        // Set only after every channel is registered.
        loaded = true
    }
}
