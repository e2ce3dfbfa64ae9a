/*
 * Shows live shows in two tabbed grids: the first is filtered and sorted with option 3, the second
 * with option 4. The view model's live shows and settings feed setShows and applySettings, which
 * refill the inherited shows list and call updateList. updateList reloads channels in a coroutine,
 * then fills each page and passes the tab counts to updateTabs. The page fragments are lateinit
 * and are built by setupPages in onViewCreated, so they must exist before any list update. Auto
 * refresh is started in onShown and stopped in onHidden.
 */
package soldevik

import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import app.channel.ChannelRepository
import app.home.LiveViewModel
import app.listeners.CardListener
import app.presenters.ChannelCardPresenter
import app.util.ShowFilters
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import kotlinx.coroutines.launch
import android.view.View
import android.os.Bundle

class ChildChannelFragment : PeriodTabFragment(R.layout.fragment_child) {
    private lateinit var orderChildChannelPageFragment: ChildPageFragment
    private lateinit var orderPresenter: ChannelCardPresenter
    private lateinit var audienceChildChannelPageFragment: ChildPageFragment
    private lateinit var audiencePresenter: ChannelCardPresenter
    private var readableChannelOnly: Boolean = false
    private val viewModel by viewModels<LiveViewModel>()

    /**
     * A null list is ignored and the previous shows stay. Any non-null list, even an empty one,
     * replaces them and refreshes the dropdown and both grids.
     */
    private fun setShows(s: List<Show>?) {
        if (s != null) {
            shows.clear()
            shows.addAll(s.toMutableList())
            updateCategoryDropdown()
            updateList()
        }
    }

    private fun applySettings(settings: Settings?) {
        // Null settings always reload, with the flag reset to true. Otherwise the grids reload
        // only when readableChannelOnly actually changes.
        if (settings == null || settings.readableChannelOnly != readableChannelOnly) {
            setReadableChannelOnly(settings?.readableChannelOnly)
            updateList()
        }
    }

    override fun updateTabs(tabCount: Array<Int>) {
        // Cleared first so repeated calls do not add the titles again.
        periodNames.clear()
        tabTitleIds.forEachIndexed { index, _ ->
            periodNames.add(getString(tabTitleIds[index]))
        }
        super.updateTabs(tabCount)
    }

    override fun onPeriodSelected(tabName: String) {

    }

    override fun loadContent() {
        viewModel.liveShows.observe(viewLifecycleOwner) { setShows(it) };
        val settingsLiveData = viewModel.settings

        // Seeding the flag before observing means that when LiveData delivers this same current
        // value, applySettings sees no change and skips a reload.
        setReadableChannelOnly(settingsLiveData.value?.readableChannelOnly)

        settingsLiveData.observe(viewLifecycleOwner) { settings ->
            applySettings(settings)
        }
    }

    fun setupPages() {
        // Both pages share the card width and showListener, so clicks behave the same on either
        // tab.
        orderChildChannelPageFragment = ChildPageFragment(R.dimen.card_channel_width)
        orderPresenter = ChannelCardPresenter(requireContext(), showListener,true)
        orderChildChannelPageFragment.setGridAdapter(ArrayObjectAdapter(orderPresenter))

        audienceChildChannelPageFragment = ChildPageFragment(R.dimen.card_channel_width)
        audiencePresenter = ChannelCardPresenter(requireContext(), showListener,true)
        audienceChildChannelPageFragment.setGridAdapter(ArrayObjectAdapter(audiencePresenter))

        allFragments = listOf(orderChildChannelPageFragment, audienceChildChannelPageFragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPages()
    }

    override fun onShown() {
        resumeRefresh()
        super.onShown()
    }

    override fun onHidden() {
        super.onHidden()
        pauseRefresh()
    }

    private fun setReadableChannelOnly(value:Boolean?){
        // A missing value counts as true.
        readableChannelOnly = value ?: true
    }
    private fun resumeRefresh(){
        viewModel.startAutoRefresh(true)
    }
    private fun pauseRefresh(){
        viewModel.stopAutoRefresh()
    }

    // Reloads the channels, then filters and sorts the shows of both tabs.
    override fun updateList(animate:Boolean){
        lifecycleScope.launch {
            // The channels are loaded first so that channelsByEpgMap is read after the load.
            ChannelRepository.Companion.getInstance(context).getChannels()
            val byEpg = ChannelRepository.Companion.getInstance(context).channelsByEpgMap
            val orderShowsListTop: MutableList<Show> = shows.filter  {
                // byEpg can give null when a show's channelEpg has no entry, and that null is
                // passed to the playability check.
                ShowFilters.matchesFilterOptionally(it, 3, null, null, readableChannelOnly, it.isMobilePlayableOrFuture(requireContext(), byEpg[it.channelEpg]))
            }.toMutableList()
            ShowFilters.sortShows(3, orderShowsListTop)
            orderChildChannelPageFragment.updateShows(orderShowsListTop, animate)

            val audienceShowsListTop = shows.filter {
                ShowFilters.matchesFilterOptionally(it, 4, null, null, readableChannelOnly, it.isMobilePlayableOrFuture(requireContext(), byEpg[it.channelEpg]))
            }.toMutableList()
            ShowFilters.sortShows(4, audienceShowsListTop)
            audienceChildChannelPageFragment.updateShows(audienceShowsListTop, animate)

            // The counts follow the order of tabTitleIds. For example, 12 order shows and 5
            // audience shows give arrayOf(12, 5).
            updateTabs( arrayOf(orderShowsListTop.size, audienceShowsListTop.size))

            // The parent update runs last, inside the coroutine, after both pages hold their new
            // lists.
            super.updateList(animate)
        }

    }

    private val showListener = object : CardListener {
        override fun onSerieClick(view: View, show: ShowSerie) {
        }


        override fun onShowClick(view: View, show: Show) {
            lifecycleScope.launch {
                // The playability check runs in a coroutine, and only playable shows open the
                // channel menu.
                if (show.isMobilePlayable(requireContext())) {
                    (activity as MainActivity).navigateTo("MOBILE_MENU_CHANNEL_UNIVERSE", show)
                }
            }
        }

        override fun onShowFocusChange(v: View, show: Show, hasFocus: Boolean) {
        }

        override fun onShowLongClick(view: View, show: Show) {
            lifecycleScope.launch {
                // A long click plays the show directly instead of navigating.
                if (show.isMobilePlayable(requireContext())) {
                    (activity as MainActivity).playShow(show, null)
                }
            }
        }
    }
    companion object {
        /**
         * The order of these ids sets the order of the tabs and must match the order of the pages
         * in allFragments.
         */
        private val tabTitleIds = arrayOf(
            R.string.filters_top_live_order,
            R.string.filters_top_live_usage,
        )
    }
    override val title = "ChildChannelFragment"
}
