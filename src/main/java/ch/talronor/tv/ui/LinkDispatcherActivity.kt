package ch.talronor.tv.ui

import android.os.Bundle
import app.util.PairingIntentHandler
import app.logging.Logger
import androidx.appcompat.app.AppCompatActivity

/**
 * Hands the incoming link intent to the pairing handler and closes itself.
 */
class LinkDispatcherActivity : AppCompatActivity() {
    private val pairingIntentHandler = PairingIntentHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Only IllegalArgumentException is caught; any other exception propagates, but finally
            // still closes the activity.
            pairingIntentHandler.handleIntent(intent)
        } catch(e: IllegalArgumentException) {
            // The link is malformed: log it and go on.
            Logger.error("LinkDispatcherActivity: Invalid URI $e")
        } finally {
            // Finish the activity. Its job is done once it has dispatched the intent.
            finish()
        }
    }

}
