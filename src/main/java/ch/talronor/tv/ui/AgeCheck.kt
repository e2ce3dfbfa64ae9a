/*
 * Gates an action behind a strong-biometric prompt when parental control asks for one. onSuccess
 * runs only after the user authenticates. Every early return skips it: abort, no service manager,
 * no biometric setting, or the setting switched off.
 */
package ch.talronor.tv.ui

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.talronor.player.R
import kotlinx.coroutines.flow.first

internal suspend fun checkAge(abort: Boolean, activity: MainActivity, onSuccess: (String?) -> Unit) {
    if (abort) return

    val manager = activity.serviceManager ?: return
    val biometric = manager.parentalControlBiometric ?: return
    // The prompt is only shown when biometric parental control is enabled
    if (!biometric.first()) return

    // Only success is overridden. Errors, failed matches and the Cancel button fall through to the
    // base callback, so onSuccess is never called for them, and it always receives null.
    BiometricPrompt(
        activity, ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onSuccess(null)
            }
        }).apply {
        authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.parentalcontrol_check_title))
                .setDescription(activity.getString(R.string.parentalcontrol_check_biometric))
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                )
                .build()
        )
    }
}
