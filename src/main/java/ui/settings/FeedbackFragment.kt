/*
 * Shows a feedback form and, when Send is pressed, posts the typed message together with the
 * stored user login to the backend. The request is built inside the fragment's lifecycle scope,
 * and FeedbackSendCallback receives the result.
 */
package ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import app.backend.BackendClient
import app.download.BaseKeyFragment
import app.services.PrefSettingsManager
import ch.talronor.tv.MyApplication
import ch.talronor.tv.entities.remote.Contact
import com.talronor.player.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FeedbackFragment : BaseKeyFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_feedback, container, false)
        val messageEditText = view.findViewById<EditText>(R.id.feedback_edittext_message)
        val sendButton = view.findViewById<Button>(R.id.feedback_button_send)
        // Passes the fragment so the callback can show dialogs and close the screen.
        sendButton.setOnClickListener { sendFeedback(messageEditText, this@FeedbackFragment, it) }
        return view
    }

    private fun sendFeedback(editText: EditText, fragment: FeedbackFragment, view: View) {
        val message = editText.text.toString()

        // An empty message sends nothing and shows no hint; a message made only of spaces is still
        // sent.
        if (message.isNotEmpty()) {
            fragment.lifecycleScope.launch {
                val context = fragment.requireContext()
                val prefSettingsManager = PrefSettingsManager(context)
                // Suspends until the preference flow emits its first login value.
                val userLogin = prefSettingsManager.userLogin.first()
                val application = fragment.requireActivity().application as MyApplication
                // The client is built from the application's backend settings on every send.
                val backendClient = BackendClient.Factory.obtain(application.backendSettings)
                val apiService = backendClient.service
                val contact = Contact(userLogin, message)

                val call = apiService.postContact(contact)
                // enqueue returns at once, and the result reaches FeedbackSendCallback later.
                call.enqueue(FeedbackSendCallback(fragment))
            }
        }
    }

    override val title = "FeedbackFragment"
}
