package player

import ch.talronor.tv.entities.local.MediaAsset

/**
 * The playback commands of a player view. play() with pause loads the asset paused; without it,
 * playWhenReady stays as it is (CommonExoPlayerView.enableLowLatency replays the current asset
 * this way).
 */
interface PlayerControls {
    fun play(mediaAsset: MediaAsset, pause: Boolean = false)

    fun seekTo(position: Long, play: Boolean)

    fun release(release: Boolean)
}
