package player

import ch.talronor.tv.entities.local.MediaAsset

/**
 * The playback commands of a player view. play() without pause starts the asset without forcing
 * playWhenReady (CommonExoPlayerView.enableLowLatency replays the current asset this way).
 */
interface PlayerControls {
    fun play(mediaAsset: MediaAsset, pause: Boolean = false)

    fun seekTo(position: Long, play: Boolean)

    fun release(release: Boolean)
}
