/*
 * Lets the user set or change a parental-control PIN, choose an age limit on a tick seek bar and,
 * where the device allows, turn on biometric unlock. onCreateView binds the views, fills both PIN
 * fields from the "EXTRA_PARENTALCONTROL_PIN" argument, and moves the seek bar to the repository's
 * current limit through selectAge. A text watcher shared by both fields enables the confirm button
 * only while they match. The click handler sends the old PIN, the new PIN and the chosen age to
 * the repository in a coroutine, saves the biometric choice on success and pops the back stack.
 * ageToTickMap links tick positions and ages in both directions.
 */
package ui.settings

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.lifecycle.lifecycleScope
import app.download.BaseKeyFragment
import app.repository.ParentalControlRepository
import app.services.PrefSettingsManager
import app.util.CommonUtils
import app.util.Utils
import ch.talronor.tv.ui.elements.tickseekbar.OnSeekChangeListener
import ch.talronor.tv.ui.elements.tickseekbar.SeekParams
import ch.talronor.tv.ui.elements.tickseekbar.TickSeekBar
import com.talronor.player.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ParentalControlFragment : BaseKeyFragment() {

    private var pinEditText: EditText? = null
    private var pinConfirmEditText: EditText? = null
    private var infoAgeTextView: TextView? = null
    private var confirmButton: Button? = null
    private var progressDialog: ProgressDialog? = null
    private lateinit var tickSeekBar: TickSeekBar
    private lateinit var biometricCheckBox: CheckBox
    /**
     * PIN taken from the fragment arguments, or null when none was passed; it is sent as the first
     * argument of createOrUpdatePin.
     */
    private var initialPin: String? = null
    private var biometricHelper: PrefSettingsManager? = null

    override val title: String
        get() = "ParentalControlFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_parentalcontrol, container, false)

        biometricHelper = PrefSettingsManager(requireContext())
        pinEditText = view.findViewById(R.id.parentalcontrol_edittext_pin)
        pinConfirmEditText = view.findViewById(R.id.parentalcontrol_edittext_pinconfirmation)
        confirmButton = view.findViewById(R.id.parentalcontrol_button_confirm)

        // Check arguments passed to this fragment
        val arguments = arguments
        if (arguments != null)
            initialPin = arguments.getString("EXTRA_PARENTALCONTROL_PIN")

        // With a passed PIN both fields hold the same text, so the button starts enabled before
        // any edit triggers the watcher.
        if (initialPin != null) {
            pinEditText?.setText(initialPin)
            pinConfirmEditText?.setText(initialPin)
            confirmButton?.isEnabled = true
        }

        progressDialog = ProgressDialog(activity)

        // Add text watcher to check for pin / confirm matches
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}
            // Runs after edits in either field and compares the two texts, so two empty fields
            // also count as a match and enable the button.
            override fun afterTextChanged(s: Editable) {
                if (confirmButton != null) {
                    confirmButton?.isEnabled =
                        pinEditText?.text.toString() == pinConfirmEditText?.text.toString()
                }
            }
        }

        biometricCheckBox = view.findViewById(R.id.parentalcontrol_checkbox_biometric)
        val biometricManager = BiometricManager.from(
            requireContext()
        )
        val canAuthenticate = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        // The checkbox is shown only when strong biometrics can authenticate; that visibility
        // later decides whether the preference is saved at all.
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            biometricCheckBox.visibility = View.VISIBLE
            // Reads the first stored value of the preference flow, and falls back to unchecked
            // when the helper or value is null.
            lifecycleScope.launch {
                biometricCheckBox.isChecked =
                    biometricHelper?.parentalControlBiometric?.first()
                        ?: false
            }
        } else biometricCheckBox.visibility = View.GONE

        infoAgeTextView = view.findViewById(R.id.parentalcontrol_textview_infoage)

        //Parental control SeekBar
        tickSeekBar = view.findViewById(R.id.parentalcontrol_tickseekbar)
        tickSeekBar.setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekBar: SeekParams) {
                // Converts the tick position to an age. For example, progress 3 gives 12, which is
                // formatted into the info string, while progress 0 gives 99 and shows the "none"
                // text instead.
                val tickValue: Int? = ageToTickMap[tickSeekBar.progress]
                infoAgeTextView?.let { textView ->
                    textView.text = if (tickValue == 99) {
                        getString(R.string.parentalcontrol_configuration_info_none)
                    } else {
                        String.format(
                            getString(R.string.parentalcontrol_configuration_info),
                            tickValue
                        )
                    }

                }

            }

            override fun onStartTrackingTouch(seekBar: TickSeekBar) {}
            override fun onStopTrackingTouch(seekBar: TickSeekBar) {}
        })

        (ParentalControlRepository.obtain(requireContext()).getCurrentAgeLimit()).also(::selectAge)

        pinEditText?.addTextChangedListener(textWatcher)
        pinConfirmEditText?.addTextChangedListener(textWatcher)
        confirmButton?.setOnClickListener { createOrUpdateParentalControl() }
        return view
    }

    private fun createOrUpdateParentalControl() {
        val pin = pinEditText?.text.toString()

        // A tick missing from the map falls back to 99, the same age tick 0 stands for.
        val age = ageToTickMap[tickSeekBar.progress]?.toInt() ?: 99

        lifecycleScope.launch {
            progressDialog?.setMessage(getString(R.string.parentalcontrol_loading))
            progressDialog?.isIndeterminate = true
            progressDialog?.setCancelable(true)
            progressDialog?.show()
            val result = ParentalControlRepository.obtain(requireContext())
                .createOrUpdatePin(initialPin, pin, age)
            // Dismissed only after the suspending repository call returns, so the dialog covers
            // the whole request.
            progressDialog!!.dismiss()
            if (!result) {
                Utils.showMessageResource(requireActivity(), R.string.connection_failed)
            } else {
                // Skips saving the biometric choice when the checkbox was hidden because
                // biometrics are unavailable.
                if (biometricCheckBox.visibility == View.VISIBLE) {
                    biometricHelper?.updateParentalControlBiometric(biometricCheckBox.isChecked)
                }

                // Leaves the screen only after a successful save; on failure the user stays here
                // to retry.
                requireActivity().supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Inverts ageToTickMap into age to tick, so 16 maps to tick 2. currentAge must be 999 or one
     * of the mapped ages, otherwise the lookup is null and !! throws.
     */
    private fun selectAge(currentAge: Int) {
        val reverseMap = HashMap<Int, Int>()
        for ((key, value) in ageToTickMap) {
            reverseMap[value] = key
        }
        val age = if (currentAge == 999) 99 else currentAge // Cas sp√©cial pour la valeur 999

        tickSeekBar.progress = reverseMap[age]!!
    }

    companion object {
        /**
         * Keys are tick positions 0 to 4 and values are ages; 99 at tick 0 is the value shown with
         * the "none" info text.
         */
        val ageToTickMap: HashMap<Int, Int> = hashMapOf(
            0 to 99,
            1 to 18,
            2 to 16,
            3 to 12,
            4 to 10,
        )
    }
}
