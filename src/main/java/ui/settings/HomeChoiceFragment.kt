/*
 * Shows a settings list of home feeds that can be switched on or off, with a second level of
 * category rows for feed 105. prepareItems builds the top-level rows from
 * HomeFeedRepository.limitedFeedList, and showCategoryItems replaces them with one row per
 * category. Both refill the shared items list that the adapter reads, then call
 * notifyDataSetChanged. The adapter sends every row tap and switch change to one callback set in
 * onCreateView, which either toggles the feed in the repository or opens the category level. The
 * showingCategories flag decides whether back returns to the feed list or leaves the fragment.
 */
package ui.settings

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.BaseKeyFragment
import app.profile.ProfileRepository
import app.repository.HomeFeedRepository
import app.repository.PeopleRepository
import app.util.Utils
import com.talronor.player.R
import kotlinx.coroutines.launch

class HomeChoiceFragment : BaseKeyFragment() {

    /**
     * One row: feedId with arg identifies the entry passed to toggleFeed, checked is mutable so
     * rebinding keeps the state last set by the switch, and locked disables the switch.
     */
    class ChoiceItem(val name: String = "", val subtitle: String? = null, val icon: Drawable? = null, val feedId: Int, val arg: String? = null, val hasSwitch: Boolean, var checked: Boolean, val locked: Boolean)

    private var recyclerView: RecyclerView? = null
    /**
     * The adapter holds this same list, so it is cleared and refilled in place; reassigning it
     * would leave the adapter showing the old rows.
     */
    private val items = mutableListOf<ChoiceItem>()
    /**
     * Set by showCategoryItems, cleared by prepareItems, read by isBackHandled.
     */
    private var showingCategories = false

    class HomeChoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootLayout: View = itemView.findViewById(R.id.homechoice_item_layout_root)
        val iconView: ImageView = itemView.findViewById(R.id.homechoice_item_imageview_icon)
        val nameView: TextView = itemView.findViewById(R.id.homechoice_item_textview_name)
        val subnameView: TextView = itemView.findViewById(R.id.homechoice_item_textview_subname)
        val switchView: SwitchCompat = itemView.findViewById(R.id.homechoice_item_switch)
    }

    /**
     * The holder is passed to onClick with the item so the callback can read the switch's state
     * after it has toggled.
     */
    class HomeChoiceAdapter(private val items: List<ChoiceItem>, private val onClick: (HomeChoiceViewHolder, ChoiceItem) -> Unit)
        : RecyclerView.Adapter<HomeChoiceViewHolder>() {

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeChoiceViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_homechoice, parent, false)
            return HomeChoiceViewHolder(v)
        }

        override fun onBindViewHolder(holder: HomeChoiceViewHolder, position: Int) {
            val item = items[position]
            holder.nameView.text = item.name
            holder.iconView.setImageDrawable(item.icon)
            holder.switchView.visibility = if (item.hasSwitch) View.VISIBLE else View.GONE
            if (item.subtitle.isNullOrEmpty()) holder.subnameView.visibility = View.GONE else {
                holder.subnameView.visibility = View.VISIBLE
                holder.subnameView.text = item.subtitle
            }
            // The old listener is removed before isChecked is set, otherwise restoring the state
            // on a recycled view would fire the previous row's listener and toggle the wrong feed.
            holder.switchView.setOnCheckedChangeListener(null)
            holder.switchView.isChecked = item.checked
            holder.switchView.isEnabled = !item.locked

            // rows with a switch forward the click to the switch
            if (!item.hasSwitch) {
                // Rows without a switch are feeds with child settings, so a tap is reported as
                // navigation.
                holder.rootLayout.setOnClickListener { view ->
                    onClick(holder, item)
                }
            } else {
                holder.rootLayout.setOnClickListener { view ->
                    if (!item.locked) {
                        // Clicking the row toggles the switch, and the checked listener below then
                        // reports it, so one tap is handled once; locked rows report the click directly.
                        holder.switchView.performClick()
                    } else {
                        onClick(holder, item)
                    }
                }
            }
            holder.switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                onClick(holder, item)
            }
        }

        override fun getItemId(position: Int): Long = items[position].feedId.toLong()
    }

    override val title: String
        get() = "HomeChoiceFragment"

    /**
     * menu.clear removes entries already added to the menu, so this screen shows no options.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Back from the category level rebuilds the feed list, which also resets showingCategories;
     * otherwise the fragment pops the back stack. Either way the event is consumed.
     */
    override fun isBackHandled(): Boolean {
        if (showingCategories) {
            lifecycleScope.launch {
                prepareItems()
            }
            return true
        } else {
            activity?.supportFragmentManager?.popBackStack()
            return true
        }
    }

    private suspend fun prepareItems() {
        items.clear()
        showingCategories = false
        val list = HomeFeedRepository.limitedFeedList.toMutableList()
        val feedIds = HomeFeedRepository.getInstance(activity).getFeeds().map { it.feedId }
        // compareValues puts false before true, so feeds present in feedIds come first; the sort
        // is stable, so each group keeps limitedFeedList's order.
        if (list.size > 1)
            list.sortWith { feed, other ->
                // sort inactive ones to bottom
                compareValues(!feedIds.contains(feed.feedId), !feedIds.contains(other.feedId))
            }

        // Loaded once before the loop; it decides locked for feeds 110 and 111.
        val hasSub = PeopleRepository.obtain(activity).loadFavoritePeople().isNotEmpty()
        list.forEach { feed ->
            if (HomeFeedRepository.limitedFeedList.contains(feed)) {
                // A null profile counts as no permission, so feeds 106, 103 and 113 are left out
                // unless the profile grants the named permission.
                if ((feed.feedId == 106) && !(ProfileRepository.getInstance(activity).getProfile()?.hasMysportsPermission() ?: false))
                    return@forEach
                if ((feed.feedId == 103 || feed.feedId == 113) && !(ProfileRepository.getInstance(activity).getProfile()?.hasRecordingsPermission() ?: false))
                    return@forEach
                // The lookup uses feedId together with arg, so one feed with two args has two
                // separate entries.
                val active = HomeFeedRepository.getInstance(activity).indexOf(feed.feedId, feed.arg) != -1
                // people feeds need at least one favorite person
                val locked = (feed.feedId == 111 || feed.feedId == 110) && !hasSub
                // Only feed 105 gets a subtitle, naming the categories currently active.
                val subtitle = if (feed.feedId == 105) categoryNames() else null
                // hasSwitch is the inverse of hasChildSettings: a feed with child settings shows
                // no switch and opens a sub-list instead.
                items.add(ChoiceItem(feed.getTitle(requireContext()), subtitle, feed.getIcon(requireContext()),
                    feed.feedId, feed.arg, !feed.hasChildSettings(), active, locked));
            }
        }
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Builds feed 105's subtitle from key "0" for all categories plus the profile's categories,
     * keeping those present as an arg of feed 105. Example: if only "0" and one other id are
     * active, the result is their two names joined with ", "; if none are active, the "none"
     * string is returned.
     */
    private fun categoryNames(): String {
        val categoriesFull = mutableMapOf("0" to getString(R.string.settings_home_choice_category_all))
        ProfileRepository.getInstance(context).getProfile()?.showCategories?.let {
            categoriesFull.putAll(it)
        }
        val categoryNames = ArrayList<String>()
        categoriesFull.forEach { (id, name) ->
            if (HomeFeedRepository.getInstance(context).indexOf(105, id) != -1) {
                categoryNames.add(name)
            }
        }
        if (categoryNames.isEmpty())
            return getString(R.string.settings_home_choice_category_none)
        return categoryNames.joinToString()
    }

    /**
     * Every category row uses feedId 105 with the category id as arg, so toggling it calls
     * toggleFeed(105, id). These rows are never locked.
     */
    private fun showCategoryItems() {
        items.clear()
        showingCategories = true
        val categories = mutableMapOf("0" to getString(R.string.settings_home_choice_category_all))
        ProfileRepository.getInstance(activity).getProfile()?.showCategories?.let {
            categories.putAll(it)
        }
        categories.forEach { (id, name) ->
            val active = HomeFeedRepository.getInstance(activity).indexOf(105, id) != -1
            items.add(ChoiceItem(name, null, null, 105, id, true, active,false));
        }
        recyclerView?.adapter?.notifyDataSetChanged()
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_homechoice, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.adapter = HomeChoiceAdapter(items) { holder, item ->
            if (item.hasSwitch) {
                if (!item.locked) {
                    // The switch has already toggled here, so its state is copied into the item.
                    // The repository toggle is launched and not awaited, and the list is not
                    // rebuilt, so feed 105's subtitle keeps its old text until prepareItems runs
                    // again.
                    item.checked = holder.switchView.isChecked
                    lifecycleScope.launch {
                        HomeFeedRepository.getInstance(context)
                            .toggleFeed(requireContext(), item.feedId, item.arg)
                    }
                } else if (item.feedId == 110 || item.feedId == 111) {
                    // Only feeds 110 and 111 are ever locked in prepareItems, and they get a
                    // message instead of a toggle.
                    Utils.showMessageResource(context, R.string.settings_home_choice_people)
                }
            } else {
                // Among rows without a switch, only feed 105 reacts to a tap.
                if (item.feedId == 105)
                    showCategoryItems()
            }
        }

        // Rows load asynchronously, so the list stays empty until prepareItems finishes and
        // notifies the adapter.
        lifecycleScope.launch {
            prepareItems()
        }

        // Needed for onCreateOptionsMenu to be called, which then clears the menu.
        setHasOptionsMenu(true)

        return view
    }
}
