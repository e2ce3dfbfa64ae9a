/*
 * Plays the channel built as next after the asset's EPG channel, unsubscribed ones included; a
 * null result plays nothing.
 */
package ch.talronor.tv.ui

import app.services.MediaAssetFactory
import ch.talronor.tv.entities.local.MediaAsset

internal suspend fun MainActivity.swipeLeftEpgCoroutine(asset: MediaAsset) {
    MediaAssetFactory(applicationContext)
        .buildChannelNext(asset.channelEpg, includeUnsubscribed = true)
        ?.let { playMediaAsset(it) }
}
