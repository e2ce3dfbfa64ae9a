/*
 * Checks whether the boxes in the current profile answer on the network. loadBoxes reads the box
 * list from ProfileRepository, then, on an IO coroutine, starts one thread per box. Each thread
 * sends a digest-authenticated GET to that box's volume endpoint and writes the result into
 * box.lastStatusCode. The coroutine joins all threads and then hands the same list, now updated,
 * to the callback on the main thread. The settings only matter on the first getInstance call.
 */
package app.services

import timber.log.Timber
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Box

import app.profile.ProfileRepository

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import okhttp3.OkHttpClient
import okhttp3.Request

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import java.util.concurrent.TimeUnit

class NetboxWatcher private constructor(settings: BackendSettings) {

    companion object {
        private var instance: NetboxWatcher? = null
        private val lock = Any()

        /**
         * Settings passed after the first call are ignored, because the existing instance is
         * returned.
         */
        fun getInstance(settings: BackendSettings): NetboxWatcher {
            synchronized(lock) {
                if (instance == null) {
                    instance = NetboxWatcher(settings)
                }
                return instance!!
            }
        }
    }

    private val client = ProfileRepository.getInstanceWithSettings(settings)

    /**
     * Each box gets a new client and interceptor, so digest state is never shared between boxes.
     * The 1.5 s timeouts limit how long an unreachable box delays the callback.
     */
    private fun buildClient(username: String?, password: String?): OkHttpClient {
        val clientBuilder = OkHttpClient.Builder()

        clientBuilder.addInterceptor(DigestAuthInterceptor(username!!, password!!))
        clientBuilder.readTimeout(1500, TimeUnit.MILLISECONDS)
        clientBuilder.connectTimeout(1500, TimeUnit.MILLISECONDS)

        return clientBuilder.build()
    }

    fun loadBoxes(callback: (List<Box>?) -> Unit) {
        // The profile is read on the caller's thread. If the profile or its boxes are null, no
        // request is sent and the callback gets null.
        val boxes = client.getProfile()?.boxes

        CoroutineScope(Dispatchers.IO).launch {
            boxes?.also { boxList ->

                // query every box on its own thread and wait for all of them
                val callbacks = ArrayList<Thread>(boxList.size)

                for(box in boxList)
                {
                    // The thread is named after the box, or gets an empty name when the box has
                    // none.
                    val t = Thread(Runnable {
                        try {
                            val response = FirebasePerfOkHttpClient.execute(
                                buildClient(
                                    box.username,
                                    box.password
                                ).newCall(
                                    Request.Builder()
                                        .url("http://" + box.ipAddress + "/RemoteControl/Volume/get")
                                        .build()
                                )
                            )

                            // isSuccessful covers only 2xx codes, so lastStatusCode ends up as a
                            // 2xx code or -1. For example, a 401 that is still there after the
                            // digest retry is stored as -1.
                            if (!response.isSuccessful) {
                                Timber.w("NetboxWatcher: BOX: " + box.ipAddress + " - ERROR: " + response.message)
                                box.lastStatusCode = -1
                            } else {
                                Timber.i("NetboxWatcher: BOX: " + box.ipAddress + " - STATUS CODE: " + response.code)
                                box.lastStatusCode = response.code
                            }
                            response.close()
                        }
                        catch(ex:java.lang.Exception)
                        {
                            Timber.w("NetboxWatcher: BOX: " + box.ipAddress + " - EXCEPTION: " + ex)
                            box.lastStatusCode = -1
                        }
                    }, box.name ?: "")
                    callbacks.add(t)
                    t.start()
                }

                // If the coroutine's thread is interrupted, the interruption is logged, the
                // remaining threads are not awaited, and the callback still runs.
                try {
                    for (it in callbacks)
                        it.join()
                }
                catch(ex:InterruptedException)
                {
                    Timber.e("NetboxWatcher: " + ex.message)
                }
            }

            // This is a child of the IO coroutine, so the callback runs on the main thread with
            // the same Box objects the threads modified.
            launch(Dispatchers.Main) {
                callback(boxes)
            }
        }
    }
}
