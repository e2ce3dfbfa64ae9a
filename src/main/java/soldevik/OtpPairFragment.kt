/*
 * Lets the user confirm a one-time pairing code. The code arrives in the EXTRA_OTP_PAIRING_CODE
 * argument and fills the input, and the validate button sends it with a true flag to the backend's
 * verifyOtpCode in a coroutine. A 200 reply shows a success toast and goes back; any other status
 * or a thrown exception shows the failure text. Cancel goes back without a request.
 */
package soldevik

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.common.CommonApplication
import app.backend.BackendClient
import app.download.BaseKeyFragment
import ch.talronor.tv.entities.remote.OtpTokenValidate
import com.talronor.player.R
import kotlinx.coroutines.launch

class OtpPairFragment : BaseKeyFragment() {

    override val title = "OtpPairFragment"

    private var codeEditText: EditText? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_otp_pair, container, false)

        // Missing arguments and a missing key both fall back to an empty field.
        val pairingCode = arguments?.getString("EXTRA_OTP_PAIRING_CODE", null) ?: ""

        codeEditText = view.findViewById(R.id.otppair_edittext_code)
        codeEditText?.setText(pairingCode)

        view.findViewById<Button>(R.id.otppair_button_validate).apply {
            setOnClickListener {
                lifecycleScope.launch {
                    try {

                        // The client is obtained from the application's current backend settings
                        // on each click, so settings replaced after a login are used here.
                        val settings = (context?.applicationContext as CommonApplication).backendSettings
                        val client = BackendClient.Factory.obtain(settings).service
                        val data = OtpTokenValidate(codeEditText?.text?.toString(), true)
                        val response = client.verifyOtpCode(data)
                        // Only exactly 200 counts as success; e.g. 204 or 400 both show the
                        // failure text.
                        if (response.code() == 200) {
                            // show success toast
                            Toast.makeText(requireContext(), getString(R.string.atv_otppair_pairing_success), Toast.LENGTH_LONG).show()
                            // go back
                            activity?.onBackPressed()

                        }
                        else {
                            view.findViewById<TextView>(R.id.otppair_textview_error).text = getString(R.string.atv_otppair_pairing_failed)
                        }

                    }
                    catch (e: Exception) {
                        view.findViewById<TextView>(R.id.otppair_textview_error).text = getString(R.string.atv_otppair_pairing_failed)
                    }

                }
            }
        }

        view.findViewById<Button>(R.id.otppair_button_cancel).setOnClickListener {
            activity?.onBackPressed()
        }

        return view
    }

}
