/*
 * Application entry that forces dark mode and sets backend settings before the base onCreate runs.
 * It then plants a Crashlytics logging tree, registers itself for token refresh callbacks and
 * starts the Matomo tracker with the device's Android ID. When a token refresh is requested, it
 * relaunches the login screen as a fresh task.
 */
package ch.talronor.tv

import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import app.backend.BackendClient
import app.common.CommonApplication
import app.services.MatomoService
import app.util.CommonUtils
import app.util.CrashlyticsLogTree
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.ui.LoginActivity
import com.talronor.player.R
import timber.log.Timber

class MyApplication : CommonApplication(),
    BackendClient.TokenRefreshListener {

    /**
     * Runs at construction, before any activity is created, so every screen starts in night mode.
     */
    init {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
    }


    override fun getAppIdentifier(): String {
        return "com.acmetv.player-5.2.1"
    }

    override fun refreshToken() {
        // Needs FLAG_ACTIVITY_NEW_TASK because it starts from the application context. CLEAR_TASK
        // drops the existing back stack, so login replaces every open screen.
        val intent = Intent(applicationContext, LoginActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("EXTRA_GARFIELD_MAXCONNECT", true)
        startActivity(intent)
    }

    override fun onCreate() {
        // Keep this before super.onCreate() so the settings are already set when the base class's
        // onCreate runs.
        setBackendSettings(
                BackendSettings(
                        applicationContext,
                        false,
                        false,
                        "acmetv",
                        R.raw.tvmobile_cert
                )
        )
        super.onCreate()
        Timber.plant(CrashlyticsLogTree())
        // Links this application to the client returned by getBackendClient(), so refreshToken()
        // is called back from there.
        BackendClient.addTokenRefreshListener(getBackendClient(), this)
        MatomoService.getInstance().initTracker(false, applicationContext, CommonUtils.getAndroidId(applicationContext))
    }

}
