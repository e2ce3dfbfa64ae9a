/*
 * Shows a list of shows in a single-column leanback grid, with a no-content label when the list is
 * empty. The adapter and the show list can be passed in through setAdapter and setDisplayedShows
 * before the view exists. Both are kept in fields and applied in onViewCreated, adapter first,
 * because setDisplayedShows only stores the list until the grid has an adapter.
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
import androidx.recyclerview.widget.RecyclerView
import app.util.Utils
import ch.talronor.tv.entities.remote.Show
import com.talronor.player.R

class ChannelPageFragment : Fragment() {
  private var emptyTextView: TextView? = null

  var gridView: VerticalGridView? = null
    private set

  private var adapter: ArrayObjectAdapter? = null
  private var shows: List<Show>? = null

  /**
   * Reuses existing adapter slots instead of clearing them. With 5 items and 3 shows, items 3 and
   * 4 are removed and items 0–2 are replaced. With 2 items and 4 shows, items 0–1 are replaced and
   * items 2–3 are appended.
   */
  private fun updateAdapterItems(adapter: ArrayObjectAdapter, shows: List<Show>) {
    if (adapter.size() > shows.size) {
      adapter.removeItems(shows.size, adapter.size() - shows.size)
    }
    for (i in shows.indices) {
      if (i > adapter.size() - 1) {
        adapter.add(i, shows[i])
      } else {
        adapter.replace(i, shows[i])
      }
    }
    adapter.notifyArrayItemRangeChanged(0, shows.size)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?,
  ): View? {
    return inflater.inflate(R.layout.fragment_channel_page, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    emptyTextView = view.findViewById(R.id.channel_page_textview_nocontent)
    gridView = view.findViewById<VerticalGridView>(R.id.channel_page_verticalgridview_shows).apply {
      // A span count of 1 lays the shows out as one vertical column.
      layoutManager = GridLayoutManager(context, 1, RecyclerView.VERTICAL, false)
      setHasFixedSize(true)
    }
    gridView?.setHasFixedSize(true)
    adapter?.let {
      setAdapter(it)
    }
    shows?.let { setDisplayedShows(it) }
  }

  fun setDisplayedShows(displayedShows: List<Show>) {
    this.shows = displayedShows
    // The list is still stored above, so onViewCreated can apply it once the view and adapter are
    // in place.
    if (gridView?.adapter == null) return
    emptyTextView?.apply {
      visibility = if (displayedShows.isEmpty()) View.VISIBLE else View.GONE
    }
    adapter?.let {
      updateAdapterItems(it, displayedShows)
    }
  }

  fun setAdapter(arrayObjectAdapter: ArrayObjectAdapter) {
    adapter = arrayObjectAdapter
    gridView?.adapter = Utils.createListRowPresenter(arrayObjectAdapter)
  }
}
