/*
 * Plays the channel built as previous to the asset's EPG channel, unsubscribed ones included; a
 * null result plays nothing.
 */
package ch.talronor.tv.ui

import app.services.MediaAssetFactory
import ch.talronor.tv.entities.local.MediaAsset

internal suspend fun MainActivity.swipeRightEpgCoroutine(asset: MediaAsset) {
    MediaAssetFactory(applicationContext)
        .buildChannelPrevious(asset.channelEpg, includeUnsubscribed = true)
        ?.let { playMediaAsset(it) }
}
