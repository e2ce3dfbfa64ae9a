package ui.settings

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import ch.talronor.tv.MyApplication
import app.backend.BackendClient
import app.channel.ChannelRepository
import app.download.BaseKeyFragment
import app.profile.ProfileRepository
import app.repository.EventRepository
import app.repository.ExploreDetailsRepository
import app.repository.ExtrasRepository
import app.repository.HomeFeedRepository
import app.repository.LiveRepository
import app.repository.ParentalControlRepository
import app.repository.PeopleRepository
import app.repository.RecordingRepository
import ch.talronor.tv.app.services.PrefSettingsManager
import app.util.CommonUtils
import ch.talronor.tv.entities.remote.Quotas
import ch.talronor.tv.ui.LoginActivity
import ch.talronor.tv.ui.MainActivity

import com.talronor.player.R

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import timber.log.Timber

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyAccountFragment: BaseKeyFragment() {
    private var quotaTitleTextView: TextView? = null
    private var archiveQuotaView: View? = null
    private var recordingQuotaView: View? = null
    private lateinit var parentalControlValueTextView: TextView

    private lateinit var parentalControlLevels: Array<String>


    override fun getTitle(): String {
        return "MyAccountFragment"
    }

    private fun openParentalControl(pin: String?) {
        val data = Bundle()
        data.putString("EXTRA_PARENTALCONTROL_PIN", pin)
        (activity as MainActivity).navigateTo("MOBILE_MENU_PARENTALCONTROL", null, null, null, data)
    }

    private fun openHomeManage(view: View) {
        (activity as MainActivity).navigateTo("MOBILE_MENU_HOMEMANAGE")
    }

    private fun openChannelOrder(view: View) {
        (activity as MainActivity).navigateTo("MOBILE_MENU_CHANNELORDER")
    }

    private fun openFaq(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setData(Uri.parse(getString(R.string.general_faq_url)))
        startActivity(intent)
    }

    private fun openPrivacyPolicy(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setData(Uri.parse(getString(R.string.myaccount_privacy_url)))
        startActivity(intent)
    }

    private fun openFeedback(view: View) {
        (activity as MainActivity).navigateTo("MOBILE_MENU_FEEDBACK")
    }

    private fun onParentalControlClick(container: ViewGroup, view: View) {
        // A stored limit of 999 opens the parental control screen straight away with no PIN; any
        // other value first goes through the PIN check, and the PIN it yields is passed on to the
        // screen.
        if (ParentalControlRepository.obtain(requireContext()).getCurrentAgeLimit() == 999) {
            openParentalControl(null)
        } else {
            val activity = this.activity as MainActivity
            activity.checkParentalControl(container, 99, null, null, true) { openParentalControl(it) }
        }
    }

    private fun onParentalControlChanged(value: Int?) {
        refreshParentalControlValue()
    }

    private fun refreshParentalControlValue() {
        val currentParentalControlLevel = ParentalControlRepository.obtain(requireContext()).getCurrentAgeLimit()
        // Both 99 and 999 show the same age99 text; any other limit gets a minus prefix, so 16
        // becomes "-16".
        val readableLimit = if (currentParentalControlLevel == 99 || currentParentalControlLevel == 999) getString(R.string.parentalcontrol_configuration_age99) else "-$currentParentalControlLevel"
        parentalControlValueTextView.text = getString(R.string.myaccount_parentalcontrol_restriction, readableLimit)
    }

    private fun showDisconnectDialog(progressDialog: ProgressDialog, view: View) {
        AlertDialog.Builder(requireActivity()).run {
            setMessage(R.string.myaccount_disconnect_message)
            setPositiveButton(R.string.ok) { dialog, which -> disconnect(progressDialog, dialog, which) }
            setNegativeButton(R.string.cancel, null)
            create()
        }.show()
    }


    /**
     * The session is reset on both a response and a failure. Local logout therefore always
     * completes, even when the server is unreachable or rejects the call.
     */
    private fun disconnect(progressDialog: ProgressDialog, dialogInterface: DialogInterface, which: Int) {
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(true)
        progressDialog.show()
        BackendClient.factory.obtain((requireActivity().application as MyApplication).backendSettings).getService().logout().enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                resetSession(progressDialog)
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                resetSession(progressDialog)
            }
        })
    }

    private fun resetSession(progressDialog: ProgressDialog) {
        // The logout callback can arrive after the fragment has been detached. Returning here
        // keeps requireActivity() and requireContext() from throwing.
        if (!isAdded) return

        // Caches, favourites and the parental lock are cleared before LoginActivity starts, so the
        // next session begins with no data from this account.
        lifecycleScope.launch {
            ProfileRepository.getInstanceWithSettings((requireActivity().application as MyApplication).backendSettings).invalidateCache()
            ExtrasRepository.obtain(context).clearAll()
            RecordingRepository.obtain(context).reloadShows(false)
            ExploreDetailsRepository.factory.obtain(context).clearCache()
            ChannelRepository.getInstance(context).invalidateCache()
            EventRepository.factory.obtain(context).refresh(false)
            LiveRepository.obtain(context).invalidateCache()
            ParentalControlRepository.obtain(context).lock()
            PeopleRepository.obtain(context).resetShowsTimestamp()
            PeopleRepository.obtain(context).clearFavorites()
            PeopleRepository.obtain(context).resetPeopleTimestamp()
            val homeFeedRepository = HomeFeedRepository.getInstance(context)
            homeFeedRepository.invalidate(requireContext(), false)
            val intent = Intent(activity, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK drops MainActivity from the back stack, so Back cannot
            // return to the logged-out screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            // The progress dialog is dismissed before the activity finishes, because the dialog's
            // window belongs to that activity.
            progressDialog.dismiss()
            requireActivity().finish()
        }
    }

    /**
     * A non-successful response or an empty body shows the default error. An exception is only
     * logged, and the quota views keep their layout defaults.
     */
    private fun refreshQuota() {
        lifecycleScope.launch {
            try {
                val response = BackendClient.factory.obtain((requireActivity().application as MyApplication).backendSettings).getService().getRecordingQuotas()

                val quotas = response.body()

                if (response.isSuccessful && quotas != null) {
                    updateQuotas(quotas)
                } else {
                    CommonUtils.showDefaultError(activity)
                }
            } catch (e: Exception) {
                Timber.e("MyAccountFragment: ${e.message}")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_myaccount, container, false)

        quotaTitleTextView = view.findViewById(R.id.myaccount_textview_quotatitle)
        archiveQuotaView = view.findViewById(R.id.myaccount_view_quota_archives)
        recordingQuotaView = view.findViewById(R.id.myaccount_view_quota_recordings)

        parentalControlLevels = resources.getStringArray(R.array.parentalcontrol_level)

        view.findViewById<View>(R.id.myaccount_textview_managehome).setOnClickListener(::openHomeManage)

        if (ProfileRepository.getInstance(activity).getProfile()?.hasLineupPermission() == true) {
            val channelOrderTextView = view.findViewById<View>(R.id.myaccount_textview_channelorder)
            channelOrderTextView.visibility = View.VISIBLE
            channelOrderTextView.setOnClickListener(::openChannelOrder)
        }
        view.findViewById<View>(R.id.myaccount_textview_faq).setOnClickListener(::openFaq)
        view.findViewById<View>(R.id.myaccount_textview_privacy).setOnClickListener(::openPrivacyPolicy)

        val rootLayout = view.findViewById<ViewGroup>(R.id.myaccount_layout_root)

        // Parental Control
        parentalControlValueTextView = view.findViewById(R.id.myaccount_textview_parentalcontrol_value)
        // The root layout is handed to the PIN check as its container.
        view.findViewById<View>(R.id.myaccount_layout_parentalcontrol).setOnClickListener { onParentalControlClick(rootLayout, it) }

        // A single progress dialog is created per view and reused by every disconnect attempt from
        // it.
        val progressDialog = ProgressDialog(activity)

        // Disconnect login
        val disconnectLoginTextView = view.findViewById<TextView>(R.id.myaccount_textview_disconnectlogin)

        // The disconnect listener is attached only after the stored login has been read. Until
        // then, tapping disconnect does nothing.
        lifecycleScope.launch {
            val userLogin = PrefSettingsManager(requireContext()).getUserLogin().first()
            disconnectLoginTextView.text = userLogin
            view.findViewById<View>(R.id.myaccount_testview_disconnect).setOnClickListener { showDisconnectDialog(progressDialog, it) }
        }




        // Contact
        val contactTextView = view.findViewById<View>(R.id.myaccount_textview_contact)
        if ("streamco".contains("brandx")) {
            contactTextView.visibility = View.GONE
        } else {
            contactTextView.setOnClickListener(::openFeedback)
        }

        // Version
        val versionTextView = view.findViewById<TextView>(R.id.myaccount_textview_version)
        versionTextView.text = String.format(String.format(getString(R.string.myaccount_version), getString(R.string.tv_app_name), CommonUtils.getVersionName(requireActivity().applicationContext)))

        refreshQuota()
        // Observing with viewLifecycleOwner ties updates to this view's lifetime. The label is
        // refreshed on every age limit change, including the initial value.
        ParentalControlRepository.obtain(requireContext()).getAgeLimit().observe(viewLifecycleOwner, { value -> onParentalControlChanged(value) })
        return view
    }

    /**
     * A row is filled only when its max is above 0, which also guards the percentage division
     * against zero. Rows with a max of 0 or less are hidden.
     */
    private fun updateQuotas(quotas: Quotas) {
        if (quotas.recQuotaMax > 0) {
            recordingQuotaView!!.findViewById<TextView>(R.id.myaccount_quota_textview_name).setText(R.string.myaccount_recordings)
            // The max is shown divided by 60 with integer division, so 150 is shown as 2.
            recordingQuotaView!!.findViewById<TextView>(R.id.myaccount_quota_textview_max).text = String.format(getString(R.string.myaccount_max), quotas.recQuotaMax / 60)
            // For example, used 45 of max 120 gives 37.5, which roundToInt turns into 38. If used
            // exceeds max, the text can go above 100 %.
            val percentage = (quotas.recQuotaUsed.toFloat() * 100f / quotas.recQuotaMax.toFloat()).roundToInt()
            recordingQuotaView!!.findViewById<TextView>(R.id.myaccount_quota_textview_percentage).text = String.format("%d %%", percentage)
            recordingQuotaView!!.findViewById<ProgressBar>(R.id.myaccount_quota_progressbar_evolution).progress = percentage
        } else {
            recordingQuotaView!!.visibility = View.GONE
        }

        if (quotas.archiveQuotaMax > 0) {
            archiveQuotaView!!.findViewById<TextView>(R.id.myaccount_quota_textview_name).setText(R.string.myaccount_archives)
            archiveQuotaView!!.findViewById<TextView>(R.id.myaccount_quota_textview_max).text = String.format(getString(R.string.myaccount_max), quotas.archiveQuotaMax / 60)
            val percentage = (quotas.archiveQuotaUsed.toFloat() * 100f / quotas.archiveQuotaMax.toFloat()).roundToInt()
            archiveQuotaView!!.findViewById<TextView>(R.id.myaccount_quota_textview_percentage).text = String.format("%d %%", percentage)
            archiveQuotaView!!.findViewById<ProgressBar>(R.id.myaccount_quota_progressbar_evolution).progress = percentage
        } else {
            archiveQuotaView!!.visibility = View.GONE
        }

        // The title is hidden only when both maxima are exactly 0.
        if (quotas.recQuotaMax == 0 && quotas.archiveQuotaMax == 0) {
            quotaTitleTextView!!.visibility = View.GONE
        }
    }
}
