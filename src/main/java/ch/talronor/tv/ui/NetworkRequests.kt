package ch.talronor.tv.ui

import app.channel.ChannelRepository
import app.profile.ProfileRepository
import app.repository.ExtrasRepository
import app.repository.RecordingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.loadNetworkData(activity: MainActivity) {
    awaitAll(
        async(Dispatchers.IO) { ProfileRepository.getInstance(activity).refreshProfile() },
        async(Dispatchers.IO) { ChannelRepository.getInstance(activity).getChannels() },
        async(Dispatchers.IO) { ExtrasRepository.getInstance(activity).loadExtrasFromServer() },
        async { RecordingRepository.getInstance(activity).loadShowsIfStale() }
    )

    // Reached only after all four concurrent IO loads finish; if any throws, awaitAll rethrows and
    // neither flag is set.
    activity.isDataReady = true
    activity.isUiReady = true
}
