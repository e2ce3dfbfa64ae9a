/*
 * Shows the home feeds as a list the user can reorder by long-press drag, and writes the new order
 * back to HomeFeedRepository. prepareItems sorts the repository's feeds by position and wraps each
 * one as a FeedItem. HomeOrderAdapter works on that same list: each move reorders it, copies every
 * row's index into the matching feed's position, and saves the repository.
 * BackupHelper.beginBackup is launched when items are prepared, and endBackup runs when back is
 * handled.
 */
package ui.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.BaseKeyFragment
import app.repository.HomeFeedRepository
import app.util.BackupHelper
import app.util.Utils
import ch.talronor.tv.entities.local.HomeFeed
import com.talronor.player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class HomeOrderFragment : BaseKeyFragment() {

    /**
     * Sorts ascending by position. sortWith is stable, so feeds with equal positions keep the
     * order getFeeds returned.
     */
    class FeedPositionComparator : Comparator<HomeFeed> {
        override fun compare(o1: HomeFeed, o2: HomeFeed): Int {
            return compareValues(o1.position, o2.position)
        }
    }

    class FeedItem(
        val name: String,
        val icon: Drawable?,
        val feedId: Int,
        val arg: String?
    ) {
        /**
         * Draws from one counter shared by every FeedItem, so rebuilding the list for the same
         * feed still gives a new id.
         */
        val stableId: Long = nextStableId++

        private companion object {
            var nextStableId = 0L
        }
    }

    class ItemViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
        val nameView: TextView
        val iconView: ImageView

        init {
            nameView = itemView.findViewById(R.id.homeorder_item_textview_name)
            iconView = itemView.findViewById(R.id.homeorder_item_imageview_icon)
        }
    }

    class HomeOrderAdapter(
        private val context: Context,
        private val items: MutableList<FeedItem>
    ): RecyclerView.Adapter<ItemViewHolder>(),
        DraggableItemAdapter<ItemViewHolder> {

        init {
            setHasStableIds(true)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_homeorder, parent, false)
            return ItemViewHolder(v)
        }
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = items[position]
            holder.nameView.text = item.name
            holder.iconView.setImageDrawable(item.icon)
        }

        /**
         * Stable ids come from each item's own stableId, so list changes can keep each row's view.
         */
        override fun getItemId(position: Int): Long {
            return items[position].stableId
        }

        /**
         * Any row may start a drag from any touch point. When a drag actually begins is set on the
         * drag manager in onCreateView.
         */
        override fun onCheckCanStartDrag(holder: ItemViewHolder, position: Int, x: Int, y: Int): Boolean {
            return true
        }

        override fun onItemDragStarted(position: Int) {
        }

        override fun onCheckCanDrop(from: Int, to: Int): Boolean {
            return true
        }

        override fun onItemDragFinished(from: Int, to: Int, result: Boolean) {
        }

        /**
         * Returning null puts no limit on the drag, so a row can be dropped at any index.
         */
        override fun onGetItemDraggableRange(holder: ItemViewHolder, position: Int): ItemDraggableRange? {
            return null
        }

        /**
         * Example: items [A,B,C] with from=0, to=2. removeAt gives [B,C], and add(2, A) gives
         * [B,C,A]. The loop then sets the positions to B=0, C=1, A=2.
         */
        override fun onMoveItem(from: Int, to: Int) {
            val movingItem = items.removeAt(from)
            items.add(to, movingItem)
            val homeFeedRepository = HomeFeedRepository.getInstance(context)
            for ((index, item) in items.withIndex()) {
                // Finds the repository entry with the same feedId and arg. The returned index is
                // used into getFeeds().
                val localFeed = HomeFeedRepository.getInstance(context).indexOf(
                    item.feedId,
                    item.arg
                )
                // Only the position field of the repository's feed object is changed. The
                // repository list is not reordered; prepareItems sorts by this field later.
                homeFeedRepository.getFeeds()[localFeed].position = index
            }
            // This scope is not tied to the fragment lifecycle, so the save still runs if
            // the screen closes right after a move.
            CoroutineScope(Dispatchers.Main).launch {
                homeFeedRepository.save(context)
            }
        }
    }

    /**
     * The adapter receives this exact list instance. prepareItems replaces it, so it must run
     * before the adapter is built in onCreateView.
     */
    private var items = mutableListOf<FeedItem>()

    private fun prepareItems() {
        lifecycleScope.launch {
            BackupHelper.getInstance().beginBackup(requireContext())
        }
        items = mutableListOf<FeedItem>()
        val homeFeeds = HomeFeedRepository
            .getInstance(activity).getFeeds() as MutableList<HomeFeed>
        // A list with zero or one feed is already in order, so the sort is skipped.
        if (homeFeeds.size > 1) {
            homeFeeds.sortWith(FeedPositionComparator())
        }
        for (homeFeed in homeFeeds) {
            items.add(
                FeedItem(
                    homeFeed.getTitle(requireContext()),
                    homeFeed.getIcon(requireContext()),
                    homeFeed.feedId,
                    homeFeed.arg
                )
            )
        }
    }

    override fun isBackHandled(): Boolean {
        // runBlocking holds the calling thread until endBackup finishes. The base back handling
        // then runs only after that.
        runBlocking {
            BackupHelper.getInstance().endBackup(requireContext())
        }
        return super.isBackHandled()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes existing items before the base class adds its own.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_homeorder, container, false)
        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)
        val mdt = RecyclerViewDragDropManager()
        // A drag starts only after a long press, never from a plain touch move.
        mdt.setInitiateOnMove(false)
        mdt.setInitiateOnLongPress(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Must come before the adapter is created, so the adapter gets the filled list rather than
        // the earlier empty one.
        prepareItems()
        recyclerView.adapter = mdt.createWrappedAdapter(HomeOrderAdapter(requireContext(), items))
        // Attached after the wrapped adapter is set on the RecyclerView.
        mdt.attachRecyclerView(recyclerView)
        Utils.showMessageResource(activity, R.string.settings_homeorder_hint)
        setHasOptionsMenu(true)
        return root
    }

    override val title = "HomeOrderFragment"

}
