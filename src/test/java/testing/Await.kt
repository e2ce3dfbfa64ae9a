package testing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs [block] in a coroutine on the main thread, as a screen does, turning the main looper until it ends. */
fun <T> await(block: suspend CoroutineScope.() -> T): T {
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
    check(Host.runUntil { result != null }) { "the coroutine did not finish" }
    return result!!.getOrThrow()
}

/**
 * Logs in as [Host.login] does, after dropping the profile an earlier test left in the shared
 * repository (the login is seen as done once a profile is held).
 */
fun freshLogin(user: String, password: String) {
    logOut()
    Host.login(user, password)
}

/** Drops the session the repositories hold, as the app's logout does, so the next test starts without one. */
fun logOut() {
    await { app.profile.ProfileRepository.getInstance(Host.app).invalidateCache() }
}
