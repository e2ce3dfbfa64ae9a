package ch.talronor.tv.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.profile.ProfileRepository
import testing.Host

/**
 * The profile repository is one object for the whole test run, while Robolectric drops what is
 * queued on the main looper between tests. A postValue whose delivery was dropped leaves its
 * LiveData "pending" for good, and later postValues are then never delivered; this clears that
 * and the last outcome code before a test.
 */
object LoginState {
    fun clear() {
        val repository = ProfileRepository.getInstance(Host.app)
        for (data in listOf(repository.getStatus(), repository.getProfileLiveData())) {
            val pending = LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
            pending.set(data, LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null))
        }
        (repository.getStatus() as MutableLiveData<Int?>?)?.value = null
    }
}
