/*
 * Turns an incoming http or https link whose path is exactly /pair into a start of the main
 * activity with the pairing action, passing along the link's code query value when it has one.
 */
package app.util

import android.content.Context
import android.content.Intent
import ch.talronor.tv.ui.MainActivity

class PairingIntentHandler (private val context: Context)
{
	private fun startPairing(pairingCode: String?)
	{
		val intent = Intent(context, MainActivity::class.java)

		intent.action = "ch.talronor.tv.androidtv.ACTION.ACTION_OTP_PAIR"
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		if (pairingCode != null)
		{
			intent.putExtra("EXTRA_OTP_PAIRING_CODE", pairingCode)
		}

		context.startActivity(intent)
	}

	fun handleIntent(intent: Intent)
	{
		val data = intent.data ?: return

		if (data.scheme == "http" || data.scheme == "https")
		{
			val path = data.path
			if (path != null)
			{
				// matches needs the whole path to equal /pair, so paths like /pair/ or /app/pair
				// are ignored.
				if (Regex("/pair").matches(path))
				{
					startPairing(data.getQueryParameter("code"))
				}
			}
		}
	}

}
