package app.epg

import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show

/**
 * Callbacks for EPG chunk loading, time changes, selection, clicks, long presses, focus and scroll end.
 */
interface EpgListener {
    fun onTimeChanged(time: Long)
    fun onChannelSelected(channelId: Int, channel: Channel)
    fun onProgramSelected(epgIndex: EpgIndex, channelEpg: String, programIndex: Int)
    fun onShowClicked(channelId: Int, show: Show)
    fun onChannelLongPressed(channelId: Int, channel: Channel)
    fun onShowLongPressed(channelId: Int, show: Show)
    fun onShowFocused(channelId: Int, show: Show)
    fun onScrollEnded()
}
