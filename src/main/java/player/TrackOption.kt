/*
 * Holds one entry of a track selection menu. It keeps a display label from TrackLabelFormatter,
 * whether the audio is surround, selection flags, and the group and index it came from.
 * setNoneOption turns an empty instance into a none entry.
 */
package player

import android.content.Context
import com.google.android.exoplayer2.Tracks
import com.talronor.player.R.string as RecordingStringIds

class TrackOption {
    var isNone = false
    var language: String = ""
    var codec: String = ""
    var label: String = ""
    var isSurround: Boolean = false
    var isSelected: Boolean = false
    var selectionState: Int = 0
    var trackIndex: Int = 0
    var trackGroup: Tracks.Group?=null


    constructor()

    fun setNoneOption(context: Context):TrackOption{
        // A none entry always starts with selectionState 2 and its label from the none string.
        selectionState = 2
        isNone=true
        label = context.getString(RecordingStringIds.player_subtitles_none)
        return this
    }

    constructor(context:Context,track:Tracks.Group, playbackState:Int,trackIndex:Int,isSelected:Boolean):this(){
        val trackFormatter = TrackLabelFormatter(context)
        val format = track.getTrackFormat(trackIndex)
        this.isSelected = isSelected
        this.label = trackFormatter.getTrackName(format)
        // Surround is decided only by whether the sample MIME type is in this list.
        this.isSurround = arrayOf(
            "audio/ac3",
            "audio/eac3",
            "audio/eac3-joc",
            "audio/ac4",
            "audio/true-hd").contains(
            format.sampleMimeType)

        // Any playbackState other than 1 or 3 leaves selectionState at its default of 0.
        if (playbackState == 1) {
            selectionState = 0
        }
        if (playbackState == 3) {
            selectionState = 2
        }
        this.trackIndex = trackIndex
        this.trackGroup = track
    }

    companion object
}
