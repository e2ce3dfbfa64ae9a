/*
 * Shows LoginFragment in the standard layout with the toolbar hidden, and applies the app theme
 * before setting the content view.
 */
package ch.talronor.tv.ui

import android.os.Bundle
import android.view.View
import app.theme.AppTheme
import com.talronor.player.R
import soldevik.LoginFragment
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppTheme.applyTo(this)
        setContentView(R.layout.activity_standard)
        findViewById<View>(R.id.toolbar).visibility = View.GONE

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            val smilesLoginFragment = LoginFragment();
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.container, smilesLoginFragment)
                    .commit()
        }
    }
}
