/*
 * Shows a list of Show items as cards in a vertical grid whose column count comes from
 * Utils.calculateColumns for the given card width. The adapter and the list may arrive before the
 * view exists: setGridAdapter and updateShows store them in fields, and onCreateView applies them
 * once the grid is inflated. Later updateShows calls rewrite the adapter contents in place through
 * syncItems and toggle the empty-state text.
 */
package soldevik

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.GridLayoutManager
import app.util.Utils
import ch.talronor.tv.entities.remote.Show
import com.talronor.player.R

class ChildPageFragment(
    // dimen resource id of the card width
    private val cardWidth: Int = R.dimen.card_standard_width
) : Fragment() {

    /**
     * Null until onCreateView runs; the private setter leaves callers read-only access.
     */
    var gridView: VerticalGridView? = null
        private set
    private var adapter: ArrayObjectAdapter? = null
    private var shows: List<Show>? = null
    private var isTablet: Boolean = false
    private var noContentView: TextView? = null

    /**
     * Makes target hold exactly items, position by position, reusing existing slots: with 5 stored
     * and 3 new, positions 3–4 are removed and 0–2 replaced; with 2 stored and 4 new, 0–1 are
     * replaced and 2–3 appended.
     */
    private fun syncItems(target: ArrayObjectAdapter, items: List<Show>) {
        // drop extra items
        if (target.size() > items.size) {
            target.removeItems(items.size, target.size() - items.size)
        }
        // replace existing items, add the missing ones
        for (i in items.indices) {
            if (i > target.size() - 1) {
                target.add(i, items[i])
            } else {
                target.replace(i, items[i])
            }
        }
        // refresh the whole range
        target.notifyArrayItemRangeChanged(0, items.size)
    }

    fun updateShows(
        displayedShows: List<Show>,
        updateLayout: Boolean,
        showEmptyView: Boolean = true
    ) {
        // context is null while the fragment is detached, and requireContext would then throw, so
        // columns are recomputed only when attached.
        if (updateLayout && context != null) {
            val nColumns =
                Utils.calculateColumns(
                    this.requireContext(),
                    isTablet,
                    cardWidth
                )
            gridView?.layoutManager =
                GridLayoutManager(context, nColumns, GridLayoutManager.VERTICAL, false)
        }
        shows = displayedShows
        // Before onCreateView, or before an adapter is set, only the list is stored, and
        // onCreateView replays it.
        if (gridView?.adapter != null) {
            noContentView?.visibility =
                if (showEmptyView && displayedShows.isEmpty()) View.VISIBLE else View.GONE
            if (adapter != null) {
                syncItems(adapter!!, displayedShows)
            }
        }
    }

    /**
     * The adapter is kept even while the grid is null, so onCreateView can attach it later.
     */
    fun setGridAdapter(arrayObjectAdapter: ArrayObjectAdapter) {
        adapter = arrayObjectAdapter
        gridView?.setAdapter(Utils.createListRowPresenter(arrayObjectAdapter))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val scrollView = inflater.inflate(
            R.layout.fragment_child_page, container,
            false /* attachToRoot */
        )
        isTablet = this.resources.getBoolean(R.bool.is_tablet)

        noContentView =
            scrollView.findViewById(R.id.child_textview_nocontent)

        gridView = scrollView.findViewById(R.id.child_verticalgridview)
        val nColumns =
            Utils.calculateColumns(
                this.requireContext(),
                isTablet,
                cardWidth
            )

        gridView!!.layoutManager =
            GridLayoutManager(
                gridView!!.context,
                nColumns,
                GridLayoutManager.VERTICAL,
                false
            )
        gridView!!.setHasFixedSize(true)

        // Force l'affichage des données car la fragment est créé, la vue est prête
        if (adapter != null) {
            setGridAdapter((adapter)!!)
        }
        if (shows != null) {
            // The layout manager was just set above, so updateLayout is false here.
            updateShows(shows!!, false)
        }
        return scrollView
    }
}
