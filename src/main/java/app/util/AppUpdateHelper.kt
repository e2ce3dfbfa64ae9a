package app.util

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.talronor.player.R

/**
 * Manages in-app updates through the Play Core update API.
 */
class AppUpdateHelper {
    private var appUpdateManager: AppUpdateManager? =
        null

    /**
     * Checks for available updates and starts an update flow depending on their priority
     *
     * @param activity The activity that initiated the update check
     */
    fun checkForUpdate(activity: Activity) {
        // Each check creates a new manager and replaces the field, so later completeUpdate calls
        // go through the most recent one.
        appUpdateManager = AppUpdateManagerFactory.create(activity)

        appUpdateManager?.appUpdateInfo
            ?.addOnSuccessListener { appUpdateInfo ->
                handleUpdateInfo(activity, appUpdateInfo)
            }
    }

    /**
     * Checks for an update that is already in progress and resumes it
     *
     * @param activity The activity that initiated the update check
     */
    fun checkForDownloadedUpdate(activity: Activity) {
        appUpdateManager = AppUpdateManagerFactory.create(activity)

        appUpdateManager?.appUpdateInfo
            ?.addOnSuccessListener { appUpdateInfo ->
                handleDownloadInfo(activity, appUpdateInfo)
            }
    }

    /**
     * Handles the update info for initial update check
     *
     * @param activity The activity that initiated the update check
     * @param info The app update info
     */
    private fun handleUpdateInfo(
        activity: Activity,
        info: AppUpdateInfo
    ) {
        // An immediate update is started only when it is allowed and priority is at least 5.
        // Otherwise a flexible update needs priority at least 3 and a staleness that is unknown
        // (null) or at least 10 days. For example, priority 4 with 12 days gives flexible,
        // priority 4 with 3 days gives nothing, and priority 6 where immediate is not allowed
        // still gets the flexible check.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                && info.updatePriority() >= 5
            ) {
                startUpdate(activity, info, AppUpdateType.IMMEDIATE)
            } else if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                && info.updatePriority() >= 3
                && (info.clientVersionStalenessDays() == null
                        || (info.clientVersionStalenessDays() ?: 0) >= 10)
            ) {
                startUpdate(activity, info, AppUpdateType.FLEXIBLE)
            }
        }
    }

    /**
     * Handles the update info when checking for an update in progress
     *
     * @param activity The activity that initiated the update check
     * @param info The app update info
     */
    private fun handleDownloadInfo(
        activity: Activity,
        info: AppUpdateInfo
    ) {
        // Only developer-triggered updates are resumed, always as IMMEDIATE and with the same
        // request code 1001 that startUpdate uses.
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // If an in-app update is already running, resume the update.
            appUpdateManager?.startUpdateFlowForResult(
                info,
                AppUpdateType.IMMEDIATE,
                activity,
                1001
            )
        }
    }

    // For flexible updates, offers a restart once the download has finished
    private fun startUpdate(activity: Activity, info: AppUpdateInfo, type: Int) {
        // Only the DOWNLOADED status shows the restart snackbar; every other install state is
        // ignored.
        val listener = object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    appUpdateManager?.unregisterListener(this)
                    val message = activity.getString(R.string.general_update_available)
                    val restartString = activity.getString(R.string.general_update_restart)
                    CommonUtils.showSnackbar(activity, message, restartString, R.color.secondary_200) {
                        appUpdateManager?.completeUpdate()
                    }
                }
            }
        }
        // The listener is registered only for FLEXIBLE, so an immediate update never shows the
        // snackbar.
        if (type == AppUpdateType.FLEXIBLE) {
            appUpdateManager?.registerListener(listener)
        }
        appUpdateManager?.startUpdateFlowForResult(info, type, activity, 1001)
    }

    companion object {
        @Volatile
        private var instance: AppUpdateHelper? = null

        /**
         * Returns one shared helper, created on the first call.
         */
        fun getInstance(): AppUpdateHelper {
            if (instance == null) {
                synchronized(AppUpdateHelper::class.java) {
                    if (instance == null) instance = AppUpdateHelper()
                }
            }
            return instance!!
        }
    }
}
