/*
 * Drives a login screen: the typed name and password, plus the device's Android ID and device
 * name, go to LoginViewModel.authenticate, and the answer comes back through the view model's
 * profile LiveData into onProfileChanged. That handler reads the separate profileCount value to
 * choose the outcome. Values 1 and 2 store the login, install new backend settings and restart the
 * task in MainActivity, while 3, 4 and 5 show an error with a password-recovery link. A progress
 * dialog is shown on submit and dismissed on each profile update and when the view is destroyed. A
 * launch intent carrying EXTRA_GARFIELD_MAXCONNECT also invalidates the profile cache and shows a
 * dialog.
 */
package soldevik

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.download.BaseKeyFragment
import app.home.LoginViewModel
import app.common.CommonApplication
import app.profile.ProfileRepository
import app.services.PrefSettingsManager
import app.util.CommonUtils
import app.logging.Logger
import app.util.hideKeyboard
import ch.talronor.tv.MyApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Profile
import ch.talronor.tv.entities.remote.User
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import kotlinx.coroutines.launch

class LoginFragment : BaseKeyFragment() {



    override val title = "LoginFragment"

    private val viewModel: LoginViewModel by viewModels()

    /**
     * Trimmed name from the last submit, kept so onProfileChanged can save it once authentication
     * answers.
     */
    private var username: String = ""
    private var usernameEditText: EditText? = null
    private var passwordEditText: EditText? = null
    private var errorTextView: TextView? = null
    private var passwordForgottenTextView: TextView? = null
    /**
     * Created in onCreateView and released in onDestroyView, so it is null outside the view's
     * lifetime and every use goes through a safe call.
     */
    private var progressDialog: ProgressDialog? = null
    private var repository: ProfileRepository? = null

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_login, container, false)

        usernameEditText = view.findViewById(R.id.login_edittext_username)
        passwordEditText = view.findViewById(R.id.login_edittext_password)
        errorTextView = view.findViewById(R.id.login_textview_info)
        passwordForgottenTextView = view.findViewById(R.id.login_textview_passwordforgotten)

        repository = ProfileRepository.getInstanceWithSettings(
                (requireActivity().application as MyApplication).backendSettings)

        // initialize progressdialog
        progressDialog = ProgressDialog(activity)

        // handle garfield-auth request
        val intent = requireActivity().intent
        if (intent != null) {
            val garfieldAuth = intent.getBooleanExtra("EXTRA_GARFIELD_MAXCONNECT", false)
            if (garfieldAuth) {
                // Removing the extra from the activity's intent keeps the cache invalidation and
                // dialog from repeating when the view is created again for the same activity.
                intent.removeExtra("EXTRA_GARFIELD_MAXCONNECT")
                // Runs in the fragment's lifecycle scope, so the invalidation is cancelled if the
                // fragment is destroyed before it finishes.
                lifecycleScope.launch {
                    val repository = ProfileRepository.getInstanceWithSettings(
                            (requireActivity().application as MyApplication).backendSettings)
                    repository.invalidateCache()
                }
                if (isAdded)
                    AlertDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.garfield_maxuser_title))
                        .setPositiveButton(getString(R.string.ok), null)
                        .create()
                        .show()
            }
        }

        // set link
        val infoLink: TextView = view.findViewById(R.id.login_textview_link)
        infoLink.text = CommonUtils.toHtmlLink(getString(R.string.general_faq_url), getString(R.string.login_info_link))
        infoLink.movementMethod = LinkMovementMethod.getInstance()

        // submit login on Done
        passwordEditText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action submits; returning false for any other action leaves it to
                // the default keyboard handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitLogin()
                    return true
                }
                return false
            }
        })

        // connect button
        val connectButton: View = view.findViewById(R.id.login_button_connect)
        connectButton.setOnClickListener { submitLogin() }

        // Bound to the view's lifecycle, so updates stop once the view is destroyed and never
        // reach released widgets.
        viewModel.profile.observe(viewLifecycleOwner) { profile -> onProfileChanged(profile) }

        return view

    }

    override fun onDestroyView() {
        // Dismissing here keeps a dialog that is still showing from outliving the view's window.
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroyView()
    }

    private fun showError(error: Int) {
        errorTextView?.setText(error)
        errorTextView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.red))
        passwordForgottenTextView?.visibility = View.VISIBLE
        // The recovery URL is the url_password_recovery string formatted with the current text of
        // the username field, so the link carries the name the user typed.
        passwordForgottenTextView?.text = CommonUtils.toHtmlLink(getString(
            R.string.url_password_recovery,
            usernameEditText?.getText().toString()
        ), getString(R.string.login_passwordforgotten))
        passwordForgottenTextView?.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun submitLogin() {
        usernameEditText?.let { it.hideKeyboard(requireContext()) }
        // The name is trimmed, while the password on the next line is passed exactly as typed.
        username = usernameEditText?.text.toString().trim()
        val password = passwordEditText?.text.toString()
        progressDialog?.setMessage(getString(R.string.login_loading))
        progressDialog?.isIndeterminate = true
        // Cancelling only closes the dialog; authentication keeps running, and a later profile
        // update still reaches onProfileChanged.
        progressDialog?.setCancelable(true)
        progressDialog?.show()
        viewModel.authenticate(User(
            username,
            password,
                CommonUtils.getAndroidId(requireContext()),
                CommonUtils.getDeviceName()
        ))
    }



    private fun onProfileChanged(profile: Profile?) {

        progressDialog?.dismiss()
        // The outcome comes from profileCount, not from the profile argument; null or any value
        // outside 1 to 5 only dismisses the dialog.
        val profileCount = viewModel.profileCount?.value

        Logger.log("LoginFragment: onProfileChange $profileCount")
        if (profileCount == 1 || profileCount == 2) {

            // For 1 or 2, a null profile ends here without storing the login.
            if (profile == null) return
            // One box with an empty username fails the whole login, e.g. boxes with usernames "a"
            // and "" show login_failed_remote and nothing is stored.
            for (box in profile.boxes) {
                if (box.username.length == 0) {
                    showError(R.string.login_failed_remote)
                    return
                }
            }

            PrefSettingsManager(requireContext()).setUserLogin(username)

            // update backendsettings
            val app = context?.applicationContext as CommonApplication
            // Replaces the application's backend settings with a new instance before MainActivity
            // starts, so the next screen works with them.
            val settings = BackendSettings(requireContext(), false, false, "talronor", R.raw.tvmobile_cert)
            app.setBackendSettings(settings)

            // Value 2 takes the same success path but also shows the general_time_error toast; the
            // application context keeps the toast valid after the activity finishes below.
            if (profileCount == 2) {
                Toast.makeText(requireContext().applicationContext, R.string.general_time_error, Toast.LENGTH_LONG).show()
            }

            val activity: Activity? = getActivity()
            // Skips navigation when the activity is gone or already finishing, so a late update
            // does not start another MainActivity.
            if (activity != null && !activity.isFinishing()) {
                val intent = Intent(activity, MainActivity::class.java)
                // CLEAR_TASK together with NEW_TASK makes MainActivity the root of a fresh task,
                // so Back cannot return to this login screen.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                // The action and extras the current activity was launched with are passed on to
                // MainActivity.
                val action = requireActivity().intent.getStringExtra("EXTRA_INTENT_ACTION")
                if (action != null) intent.action = action
                val extras = requireActivity().intent.getBundleExtra("EXTRA_INTENT_EXTRAS")
                if (extras != null) intent.putExtras(extras)
                startActivity(intent)
                requireActivity().finish()
            }

        }

        else if  (profileCount == 3) {
            // Values 3, 4 and 5 map to the standard, subscription and connection error texts; each
            // also reveals the password recovery link through showError.
            showError(R.string.login_failed_standard)
        }

        else if  (profileCount == 4) {
            showError(R.string.login_failed_subscription)
        }

        else if  (profileCount == 5) {
            showError(R.string.connection_failed)
        }

    }

}
