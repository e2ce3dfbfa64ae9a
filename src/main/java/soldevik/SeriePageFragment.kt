/*
 * Shows a list of shows in a single-column vertical grid with a placeholder text for an empty
 * list. The row adapter and the shows can be handed in before or after the view exists. Both are
 * kept in fields, and onCreateView replays them in order: setAdapter first, then setShows.
 * setShows only binds rows once the grid has an adapter. bindRows then updates that same adapter
 * in place.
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

class SeriePageFragment : Fragment() {
    private var shows: List<Show>? = null
    private var noContentTextView: TextView? = null
    private var gridView: VerticalGridView? = null
    private var adapter: ArrayObjectAdapter? = null

    /**
     * Keeps the same adapter object and edits it in place. For example, 5 rows and 3 shows removes
     * rows 3 and 4, then replaces rows 0–2. With 2 rows and 4 shows, it replaces rows 0–1 and adds
     * rows 2–3.
     */
    private fun bindRows(rows: ArrayObjectAdapter, list: List<Show>) {
        // If the new set is smaller, remove the surplus rows
        if (rows.size() > list.size) {
            rows.removeItems(list.size, rows.size() - list.size)
        }

        for (i in list.indices) {
            if (i > rows.size() - 1) {
                rows.add(i, list[i])
            } else {
                rows.replace(i, list[i])
            }
        }

        // Rebind all items.
        rows.notifyArrayItemRangeChanged(0, list.size)
    }

    /**
     * Set the content of the page
     */
    fun setShows(displayedShows: List<Show>) {
        this.shows = displayedShows

        // Until the grid exists and has an adapter, the list is only stored, and onCreateView
        // binds it later.
        if (gridView?.adapter != null) {
            noContentTextView?.visibility = if (displayedShows.isEmpty()) View.VISIBLE else View.GONE
            adapter?.let { bindRows(it, displayedShows) }
        }
    }

    fun setAdapter(arrayObjectAdapter: ArrayObjectAdapter) {
        this.adapter = arrayObjectAdapter
        gridView?.setAdapter(Utils.createListRowPresenter(arrayObjectAdapter))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_serie_page, container, false)

        // Setup the views
        noContentTextView = view.findViewById(R.id.serie_page_textview_nocontent)

        val verticalGridView: VerticalGridView = view.findViewById(R.id.serie_page_verticalgridview)
        verticalGridView.setNumColumns(1)
        verticalGridView.setHasFixedSize(true)
        this.gridView = verticalGridView

        gridView?.setHasFixedSize(true)

        // The adapter must be attached first, or setShows would find no grid adapter and skip
        // binding.
        if (adapter != null) {
            setAdapter(adapter!!)
        }
        if (shows != null) {
            setShows(shows!!)
        }

        return view
    }

    fun getShowCount(): Int {
        // Counts the stored list even if it is not yet bound, and returns 0 before any setShows
        // call.
        return if (shows != null) (shows!!.size) else 0
    }

    fun getGridView(): VerticalGridView? {
        return gridView
    }
}
