package ui.settings

import android.app.AlertDialog
import android.content.DialogInterface
import app.util.CommonUtils
import com.talronor.player.R

class FeedbackSendCallback internal constructor(fragment: FeedbackFragment) :
    od.d_2<Void> {
    private val fragment = fragment

    override fun b(call: od.b_2<Void>, t: Throwable) {
        CommonUtils.showDefaultError(fragment.activity)
    }

    override fun a(
        call: od.b_2<Void>,
        response: od.s_2<Void>
    ) {
        // A response is dropped when g0 is false. b shows its error without this check.
        if (!fragment.g0()) {
            return
        }
        // Any response that fails this check shows the default error instead of the success
        // dialog.
        if (response.e()) {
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
        private fun closeFeedbackDialog(
            fragment: FeedbackFragment,
            dialog: DialogInterface,
            which: Int
        ) {
            // Confirming the success dialog also leaves the feedback screen.
            fragment.requireActivity().supportFragmentManager.c1()
        }
    }
}
