/*
 * Shows the applications of the currently selected box in a grid and lets the user launch one on
 * that box. The app list comes from ProfileRepository and is read once per view creation. Each app
 * becomes a map with IMAGE and NAME keys for AppsAdapter. The click listener indexes that same
 * selectedApps list, so grid positions match list entries. A tap sends an open request through
 * NetboxService and then leaves the screen.
 */
package soldevik

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import adapters.AppsAdapter
import app.download.BaseKeyFragment
import ch.talronor.tv.MyApplication
import ch.talronor.tv.services.NetboxService
import com.talronor.player.R
import app.profile.ProfileRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

class AppsFragment : BaseKeyFragment() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        // Clears items already in the menu before the superclass runs, so this screen starts with
        // an empty options menu.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }
    override val title = "AppsFragment"

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_apps, container, false)

        // With no selected box, or no applications on it, the list is empty and the grid shows
        // nothing.
        val selectedApps =
                ProfileRepository.getInstanceWithSettings((requireActivity().application as MyApplication).backendSettings).getSelectedBox()?.applications ?: emptyList()

        val appsGridView = view.findViewById<GridView>(R.id.apps_gridview)
        appsGridView.setOnItemClickListener { parent, view, position, id ->
            val appId = selectedApps[position].appId!!
            // Ask the box to open the selected app; the result is ignored
            NetboxService.getInstance((requireActivity().application as MyApplication).backendSettings).getNetBoxService()!!
                    .openApplication(appId)
                    .enqueue(object : Callback<Void> {
                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        }

                        override fun onFailure(call: Call<Void>, t: Throwable) {
                        }
                    })
            // Pops the back stack right after enqueueing, without waiting for the box's reply.
            activity?.supportFragmentManager?.popBackStack()
        }

        val dataSource: MutableList<Map<String, String>> = mutableListOf()
        for (app in selectedApps)
        {
            val ret = HashMap<String, String>()
            ret["IMAGE"] = app.iconUrl!!
            ret["NAME"] = app.displayName!!
            dataSource.add(ret)
        }
        appsGridView.adapter = AppsAdapter(requireContext(), dataSource)

        // Enables the onCreateOptionsMenu callback above.
        setHasOptionsMenu(true)
        return view
    }

}
