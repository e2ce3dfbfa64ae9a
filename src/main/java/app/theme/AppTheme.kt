package app.theme

import android.app.Activity
import com.talronor.player.R

/**
 * The app's theme for activities that set it themselves before their content view.
 */
object AppTheme {
    fun applyTo(activity: Activity) {
        activity.setTheme(R.style.Theme_Talronor)
    }
}
