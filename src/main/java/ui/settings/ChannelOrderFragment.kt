/*
 * Lets the user reorder channels by dragging rows in a list of 999 numbered slots, then saves or
 * resets the order through the channel repository. reloadChannelItems fills the shared
 * channelItems list, which ChannelOrderAdapter holds and edits in place during drags, so the
 * adapter and the fragment work on the same items. On back, isOrderMatching compares the slot
 * numbers with the repository's channel numbers and, when they differ, offers to save them as a
 * map from channelEpg to number. The reset menu action resets the order in the repository and
 * rebuilds the slots.
 */
package ui.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.channel.ChannelRepository
import app.download.BaseKeyFragment
import app.repository.HomeFeedRepository
import app.util.CommonUtils
import app.util.Utils
import coil.Coil
import coil.request.ImageRequest
import ch.talronor.tv.entities.remote.Channel
import com.talronor.player.R
import kotlinx.coroutines.launch
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class ChannelOrderFragment : BaseKeyFragment() {

    /**
     * Null until onCreateView runs; reloadChannelItems uses it only to notify the adapter.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Owned by the fragment and passed by reference to ChannelOrderAdapter, so drags reorder and
     * renumber the same list that the save and compare steps read.
     */
    private val channelItems: MutableList<ChannelOrderItem> = ArrayList()

    /**
     * One row, either a real channel or an empty slot whose channelEpg stays null. The id is the
     * slot's starting number and never changes, while number is rewritten after drags.
     */
    class ChannelOrderItem(
        var name: String = "",
        var logoUrl: String? = null,
        var id: Int = 0,
        var number: Int = 0,
        var channelEpg: String? = null
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_channelorder, container, false)
        recyclerView = view.findViewById(R.id.recycler_view)
        // Runs before the adapter is set, so its notifyDataSetChanged finds no adapter yet, and
        // the adapter starts with the full list.
        reloadChannelItems()

        val touchHelper = RecyclerViewDragDropManager()
        // Drags start only on a long press, not when a row is touched and moved.
        touchHelper.setInitiateOnMove(false)
        touchHelper.setInitiateOnLongPress(true)

        recyclerView?.layoutManager = LinearLayoutManager(activity)
        // The drag manager's wrapped adapter is the one set on the list, and the drag manager
        // forwards moves to ChannelOrderAdapter.
        recyclerView?.adapter = touchHelper.createWrappedAdapter(ChannelOrderAdapter(channelItems))
        touchHelper.attachRecyclerView(recyclerView!!)

        Utils.showMessageResource(activity, R.string.myaccount_channelorder_hint)
        setHasOptionsMenu(true)
        return view
    }

    /**
     * Rebuilds the list from the repository's current channel value without waiting for it to
     * load. With no repository or no value, all 999 slots become empty spots.
     */
    private fun reloadChannelItems() {
        channelItems.clear()

        val channelRepository = ChannelRepository.peekInstance()
        val data: LiveData<List<Channel>>? = channelRepository?.channelsLive
        val channels = channelRepository?.let { data?.value }

        val emptySpotName = getString(R.string.settings_channel_order_emptyspot)

        // Covers slots 1 to 999. For each slot it searches the channel list for a channel with
        // that number, and if several channels share the number, the first one wins.
        for (number in 1 until 1000) {
            val item = ChannelOrderItem()
            item.number = number
            // The id equals the starting number, which gives each row a stable adapter id that
            // stays with it while it moves.
            item.id = number

            val channel = channels?.firstOrNull { it.number == number }
            if (channel != null) {
                item.name = channel.name ?: ""
                item.logoUrl = CommonUtils.getChannelImageUrl(
                    requireContext(),
                    channel.channelEpg,
                    false
                )
                item.channelEpg = channel.channelEpg
            } else {
                item.name = emptySpotName
            }

            channelItems.add(item)
        }
        // Needed after a reset, when the adapter already shows the old items.
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menu.clear()
        menuInflater.inflate(R.menu.menu_channelorder, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The dialog starts the reset only on confirm; the menu result still comes from super.
        if (menuItem.itemId == R.id.action_reset) {
            AlertDialog.Builder(context)
                .setMessage(R.string.settings_channel_reset_confirmation)
                .setPositiveButton(R.string.settings_channel_reset_positive) { dialogInterface, i ->
                    resetChannelOrder(this, dialogInterface, i)
                }
                .setNegativeButton(R.string.cancel) { dialogInterface, i -> }
                .create().show()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Always returns true, so back is handled here. A changed or unknown order shows the save
     * dialog; otherwise the screen closes at once.
     */
    override fun isBackHandled(): Boolean {
        if (isOrderMatching()) {
            AlertDialog.Builder(context)
                .setMessage(R.string.settings_channel_order_confirmation)
                .setPositiveButton(R.string.settings_channel_order_positive) { dialogInterface, i ->
                    saveChannelOrder(this, dialogInterface, i)
                }
                .setNegativeButton(R.string.cancel) { dialogInterface, i -> dismissOrderDialog(this, dialogInterface, i) }
                .create().show()
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
        return true
    }

    /**
     * Returns true when an item's number differs from the stored channel order,
     * or when the channel list is not available.
     */
    private fun isOrderMatching(): Boolean {
        val channelRepository = ChannelRepository.peekInstance() ?: return true
        val data: LiveData<List<Channel>> = channelRepository.channelsLive ?: return true
        val channels = data.value ?: return true

        // Maps each channelEpg to its current number; if two channels share a channelEpg, the
        // later one wins.
        val channelsById = channels.associate { it.channelEpg to it.number }

        // Empty spots have a null channelEpg and are skipped. Example: a channel stored as 3 that
        // now sits in a row numbered 5 makes this true.
        return channelItems.any { it.channelEpg != null && channelsById[it.channelEpg] != it.number }
    }

    /**
     * Runs from the confirm button; the dialog arguments are unused.
     */
    private fun saveChannelOrder(p: ChannelOrderFragment, dialogInterface: DialogInterface, i: Int) {
        p.lifecycleScope.launch {
            // LinkedHashMap keeps the rows' order, and only rows with a channelEpg are sent.
            val items: MutableMap<String, Int> = LinkedHashMap()
            for (item in p.channelItems) {
                if (item.channelEpg == null) continue
                items[item.channelEpg!!] = item.number
            }

            val channelRepository = ChannelRepository.getInstance(p.activity)
            val result = channelRepository.orderChannels(items)
            // The home feed is flagged for reload whether or not the order was saved.
            HomeFeedRepository.getInstance(p.context).needsReload = true

            Utils.showMessageResource(
                p.activity,
                if (result) R.string.settings_channel_order_success else R.string.settings_channel_order_fail
            )

            // The screen closes after both success and failure.
            p.activity?.supportFragmentManager?.popBackStack()
        }
    }

    /**
     * Discarding only closes the screen and leaves the stored order unchanged.
     */
    private fun dismissOrderDialog(p: ChannelOrderFragment, dialogInterface: DialogInterface, i: Int) {
        p.activity?.supportFragmentManager?.popBackStack()
    }

    private fun resetChannelOrder(p: ChannelOrderFragment, dialogInterface: DialogInterface, i: Int) {
        p.lifecycleScope.launch {
            val channelRepository = ChannelRepository.getInstance(p.activity)
            val result = channelRepository.resetChannels()

            Utils.showMessageResource(
                p.context,
                if (result) R.string.settings_channel_reset_success else R.string.settings_channel_reset_fail
            )
            // Rebuilds the rows from whatever channel value the repository holds now, whether or
            // not the reset succeeded.
            p.reloadChannelItems()
        }
    }

    override val title = "ChannelOrderFragment"

    /**
     * Works on the fragment's own list, not on a copy.
     */
    internal class ChannelOrderAdapter(
        private val items: MutableList<ChannelOrderItem>
    ) : RecyclerView.Adapter<ChannelOrderViewHolder>(), DraggableItemAdapter<ChannelOrderViewHolder> {

        init {
            // Stable ids come from ChannelOrderItem.id, which stays with an item while it moves.
            setHasStableIds(true)
        }

        override fun onCheckCanStartDrag(holder: ChannelOrderViewHolder, position: Int, x: Int, y: Int): Boolean = true


        override fun onGetItemDraggableRange(holder: ChannelOrderViewHolder, position: Int): ItemDraggableRange? = null

        override fun onCheckCanDrop(fromPosition: Int, toPosition: Int): Boolean = true

        /**
         * Only moves the item; numbers are corrected in onItemDragFinished once the drag ends.
         */
        override fun onMoveItem(fromPosition: Int, toPosition: Int) {
            val item = items.removeAt(fromPosition)
            items.add(toPosition, item)
        }

        // Renumber the items between the two positions to match their new order.
        override fun onItemDragFinished(fromPosition: Int, toPosition: Int, ascending: Boolean) {
            // Positions start at 0 and numbers at 1, so the row at position p gets number p + 1.
            // Example: dragging from position 5 to 2 renumbers positions 2 to 5 as 3 to 6, and
            // rows outside that span keep their numbers.
            val startPosition = Math.min(fromPosition, toPosition)
            val endPosition = Math.max(fromPosition, toPosition)
            var number = startPosition

            for (i in startPosition..endPosition) {
                items[i].number = ++number
            }
            // Refreshes only the renumbered rows.
            notifyItemRangeChanged(startPosition, endPosition - startPosition + 1)
        }

        override fun onItemDragStarted(position: Int) {}

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelOrderViewHolder {
            val view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_channelorder, parent, false)
            return ChannelOrderViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChannelOrderViewHolder, position: Int) {
            val item = items[position]
            holder.numberView.text = item.number.toString()
            holder.nameView.text = item.name
            val view = holder.logoView
            val logoUrl = item.logoUrl
            // Each bind queues a new Coil request into the logo view; empty spots pass a null
            // logoUrl.
            val imageLoader = Coil.imageLoader(view.getContext())
            val requestBuilder = ImageRequest.Builder(view.getContext())
                .data(logoUrl)
                .target(view)
            imageLoader.enqueue(requestBuilder.build())
        }

        override fun getItemId(position: Int): Long = items[position].id.toLong()

        override fun getItemCount(): Int = items.size
    }

    /**
     * Looks up the three row views once, when the holder is created.
     */
    internal class ChannelOrderViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
        val numberView: TextView = itemView.findViewById(R.id.channelorder_item_textview_number)
        val nameView: TextView = itemView.findViewById(R.id.channelorder_item_textview_name)
        val logoView: ImageView = itemView.findViewById(R.id.channelorder_item_imageview_logo)
    }
}
