package ch.talronor.tv.ui

import app.repository.DetailsRepository
import app.util.Utils
import ch.talronor.tv.entities.local.MediaAsset
import com.talronor.player.R

internal suspend fun startVideoCoroutine(asset: MediaAsset, activity: MainActivity) {
    // Assets not from cache are cast directly; cached ones are cast only if their show is found
    // and mobile-playable.
    if (!asset.fromCache) {
        MainActivity.castAssetOf(activity, asset)
        return
    }

    val show = DetailsRepository
        .getInstance(activity.applicationContext)
        .getShow(asset.id, null)

    if (show == null) {
        Utils.showMessageResource(activity, R.string.cast_notplayable)
        return
    }

    if (show.isMobilePlayable(activity.applicationContext)) {
        MainActivity.castAssetOf(activity, asset)
        return
    }

    Utils.showMessageResource(activity, R.string.cast_notplayable)
}
