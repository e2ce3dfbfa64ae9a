/*
 * Handles the reply to a feedback post. A successful HTTP status shows a confirmation dialog whose
 * OK button closes the feedback screen, while a failed request or an error status shows the
 * default error.
 */
package ui.settings

import android.app.AlertDialog
import android.content.DialogInterface
import app.util.CommonUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.talronor.player.R

class FeedbackSendCallback internal constructor(fragment: FeedbackFragment) :
    Callback<Void> {
    /**
     * Kept so the callback can check that the fragment is still added and can reach its activity.
     */
    private val fragment = fragment

    override fun onFailure(call: Call<Void>, t: Throwable) {
        // The throwable is not shown; the user sees only the default error.
        CommonUtils.showDefaultError(fragment.activity)
    }

    override fun onResponse(
        call: Call<Void>,
        response: Response<Void>
    ) {
        // A response is dropped when the fragment is not added. onFailure shows its error without this check.
        if (!fragment.isAdded) {
            return
        }
        // Retrofit counts 2xx status codes as successful; any other code goes to the default
        // error.
        if (response.isSuccessful) {
            val builder = AlertDialog.Builder(fragment.requireActivity())
                .setTitle(R.string.feedback_success)
                .setPositiveButton(R.string.ok) { dialogInterface, i ->
                    closeFeedbackDialog(fragment, dialogInterface, i)
                }
            builder.create().show()
        } else {
            CommonUtils.showDefaultError(fragment.activity)
        }
    }

    companion object {
        /**
         * The dialog and which arguments are unused; only the back stack is popped.
         */
        private fun closeFeedbackDialog(
            fragment: FeedbackFragment,
            dialog: DialogInterface,
            which: Int
        ) {
            // requireActivity throws if the fragment has left its activity by the time OK is
            // pressed.
            fragment.requireActivity().supportFragmentManager.popBackStack()
        }
    }
}
