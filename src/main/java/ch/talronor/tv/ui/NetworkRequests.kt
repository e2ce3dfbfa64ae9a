/*
 * Runs five startup loads concurrently: profile, channels, extras, backup restore and stale
 * recordings. After all of them finish, it marks the activity's data and UI as ready.
 */
package ch.talronor.tv.ui

import app.channel.ChannelRepository
import app.common.CommonApplication
import app.profile.ProfileRepository
import app.repository.ExtrasRepository
import app.repository.RecordingRepository
import app.util.BackupHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Four loads run on Dispatchers.IO, and the recordings load uses the caller's dispatcher. The
 * function suspends until every deferred completes.
 */
suspend fun CoroutineScope.loadNetworkData(activity: MainActivity) {
    awaitAll(
        async(Dispatchers.IO) { ProfileRepository.getInstance(activity).refreshProfile() },
        async(Dispatchers.IO) { ChannelRepository.getInstance(activity).getChannels() },
        async(Dispatchers.IO) { ExtrasRepository.getInstance(activity).loadExtrasFromServer() },
        async(Dispatchers.IO) { BackupHelper.getInstance().restoreIfNeeded(activity, (activity.application as CommonApplication).backendSettings.isATV) },
        async { RecordingRepository.getInstance(activity).loadShowsIfStale() }
    )

    // Reached only after all five concurrent IO loads finish; if any throws, awaitAll rethrows and
    // neither flag is set.
    activity.isDataReady = true
    activity.isUiReady = true
}
