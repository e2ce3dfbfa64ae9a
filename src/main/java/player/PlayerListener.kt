/*
 * Callbacks through which player code reports playback state, errors, available and selected
 * tracks, audio-only mode and position changes to its owner.
 */
package player

import com.google.android.exoplayer2.Timeline

interface PlayerListener {
    fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int)

    fun onPlaybackStateChanged(playbackState: Int)

    fun onPlayerError(message: Timeline?, errorCode: Int)

    fun onTracksChanged(trackNames: List<TrackOption>)

    fun onTrackSelected(trackType: String, trackName: String)

    fun onAudioOnlyChanged(audioOnly:Boolean)

    fun onPositionChanged(position: Long?)
}
