/*
 * Drives a live tab that observes live shows, extras and settings from LiveViewModel and pushes
 * filtered, sorted lists into one or two ChildPageFragment tabs. The first tab always exists; the
 * second exists only when privacyUsage, read from the settings repository when the view is
 * created, is true. New shows flow through applyShows into updateCategoryDropdown and updateList.
 * updateList filters by the selected category, loads channels in a coroutine, filters and sorts
 * each tab's list, and then reports the per-tab counts to updateTabs. While the tab is shown, a
 * main-thread timer redraws the adapters every 30 seconds and the view model refreshes
 * automatically; onHidden stops both.
 */
package soldevik

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import app.channel.ChannelRepository
import app.home.LiveViewModel
import app.listeners.CardListener
import app.presenters.LiveShowCardPresenter
import app.profile.ProfileRepository
import app.repository.SettingsRepository
import app.util.ShowFilters
import app.util.ShowSorter
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import kotlinx.coroutines.launch

class ChildLiveFragment : PeriodTabFragment(R.layout.fragment_child) {

  private val viewModel by viewModels<LiveViewModel>()
  private val mainHandler = Handler(Looper.getMainLooper())

  private var extras: Extras? = null
  /**
   * Starts as false but is set from the current settings in loadContent, falling back to true,
   * before the list is first built.
   */
  private var readableChannelOnly = false
  private var privacyUsage = false
  /**
   * The audience fragment and presenter are created only when privacyUsage is true, so each access
   * to them is guarded by that same flag. privacyUsage is assigned only in onViewCreated, just
   * before setupPresenters.
   */
  private lateinit var orderChildLivePageFragment: ChildPageFragment
  private lateinit var audienceChildLivePageFragment: ChildPageFragment
  private lateinit var orderPresenter: LiveShowCardPresenter
  private lateinit var audiencePresenter: LiveShowCardPresenter
  private var refreshRunnable: Runnable? = null

  private val showListener =
      object : CardListener {

        override fun onShowClick(view: View, show: Show) {

          (activity as MainActivity).showDetails(show)
        }
        override fun onShowFocusChange(view: View, show: Show, hasFocus: Boolean) {}

        override fun onShowLongClick(view: View, show: Show) {
          (activity as MainActivity).playShow(show, null)
        }
        override fun onSerieClick(view: View, show: ShowSerie) {}
      }

  override val title = "ChildLiveFragment"

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Missing settings count as true, which gives the fragment two tabs.
    privacyUsage =
        SettingsRepository.getInstance(requireContext()).settingsLive.value?.privacyUsage ?: true
    setupPresenters()
  }

  override fun onShown() {

    // Starts the 30-second adapter refresh and the view model's auto refresh. onHidden stops
    // both.
    scheduleRefresh()
    requestRefresh()
    super.onShown()
  }

  override fun onHidden() {

    super.onHidden()
    cancelRefresh()
    stopLoading()
  }

  override fun updateTabs(tabCount: Array<Int>) {
    // Titles are taken in tab order, one per tabCount entry; tabCount has one or two entries
    // depending on privacyUsage.
    periodNames.clear()
    tabTitleResIds.take(tabCount.size).forEach { resId -> periodNames.add(getString(resId)) }
    super.updateTabs(tabCount)
  }

  override fun loadContent() {
    if (view == null) return

    viewModel.extras.observe(viewLifecycleOwner) { extras -> applyExtras(extras) }
    viewModel.liveShows.observe(viewLifecycleOwner) { shows -> applyShows(shows) }

    // The flag is set from the current value before observing. When the settings observer first
    // delivers that same value, applySettings returns early instead of building the list a second
    // time.
    val currentSettings = viewModel.settings.value
    setReadableChannelOnly(currentSettings?.readableChannelOnly)

    viewModel.settings.observe(viewLifecycleOwner) { settings ->
      applySettings(settings)
    }
  }

  override fun updateList(q: Boolean) {
    // Category filtering runs synchronously. filteredShows is then read inside the coroutine after
    // the channels are loaded, so epg lookups by channelEpg can find them.
    val selectedCategory = categoryAutoCompleteTextView.text.toString()
    filteredShows.clear()
    val list =
        shows.filter { show ->
          ShowFilters.isInCategory(
              requireContext(),
              show,
              selectedCategory,
              intArrayOf(R.string.filters_category_live_all),
          )
        }
    filteredShows.addAll(list)

    lifecycleScope.launch {
      ChannelRepository.getInstance(context).getChannels()
      val epgChannels = ChannelRepository.getInstance(context).channelsByEpgMap
      val tabCounts = mutableListOf<Int>()

      // Each tab gets its own filter option, 3 here and 4 for the audience tab, and the same
      // number is passed to sortShows. Counts are added in tab order so they line up with
      // tabTitleResIds.
      filteredShows
          .filter { show ->
            ShowFilters.matchesFilterOptionally(
                show,
                3,
                extras?.recordings,
                extras?.archives,
                readableChannelOnly,
                show.isMobilePlayableOrFuture(requireContext(), epgChannels[show.channelEpg]),
            )
          }
          .toMutableList()
          .let { filtered ->
            ShowFilters.sortShows(3, filtered)
            orderChildLivePageFragment.updateShows(filtered, q)
            tabCounts.add(filtered.size)
          }

      if (privacyUsage) {
        filteredShows
            .filter { show ->
              ShowFilters.matchesFilterOptionally(
                  show,
                  4,
                  extras?.recordings,
                  extras?.archives,
                  readableChannelOnly,
                  show.isMobilePlayableOrFuture(requireContext(), epgChannels[show.channelEpg]),
              )
            }
            .toMutableList()
            .let { filtered ->
              ShowFilters.sortShows(4, filtered)
              audienceChildLivePageFragment.updateShows(filtered, q)
              tabCounts.add(filtered.size)
            }
      }

      // There is one count when privacyUsage is false and two when it is true; updateTabs takes
      // that many titles.
      updateTabs(tabCounts.toTypedArray())
      super.updateList(q)
    }
  }

  override fun onPeriodSelected(tabName: String) {}

  override fun updateCategoryDropdown() {
    if (!isAdded) return
    categoryNames.clear()
    // The all-categories entry always comes first, followed by category names from the current
    // shows, ordered by the profile's categories and category order.
    categoryNames.add(getString(R.string.filters_category_live_all))
    val profile = ProfileRepository.getInstance(context).getProfile()
    val sorted =
        ShowSorter.sorter.sortCategoryNames(
            arrayOf(shows),
            profile?.showCategories,
            profile?.showCategoriesOrder,
        )
    categoryNames.addAll(sorted)
    super.updateCategoryDropdown()
  }

  fun setupPresenters() {
    val tabStrategies = mutableListOf<ChildPageFragment>()

    orderChildLivePageFragment = ChildPageFragment()
    orderPresenter =
        LiveShowCardPresenter(
            requireContext(),
            showListener,
            showDescription = true,
        )
    orderChildLivePageFragment.setGridAdapter(ArrayObjectAdapter(orderPresenter))
    tabStrategies.add(orderChildLivePageFragment)

    if (privacyUsage) {
      audienceChildLivePageFragment = ChildPageFragment()
      audiencePresenter =
          LiveShowCardPresenter(
              requireContext(),
              showListener,
              showDescription = true,
          )
      audienceChildLivePageFragment.setGridAdapter(ArrayObjectAdapter(audiencePresenter))
      tabStrategies.add(audienceChildLivePageFragment)
    }
    // allFragments lists the tabs in the same order as tabTitleResIds.
    allFragments = tabStrategies
  }

  private fun scheduleRefresh() {
    // Cancelling first keeps only one callback pending. The runnable re-posts itself, so refreshes
    // repeat every 30 seconds until cancelRefresh runs from onHidden.
    cancelRefresh()
    refreshRunnable = Runnable {
      notifyAdaptersChanged()
      scheduleRefresh()
    }
    mainHandler.postDelayed(refreshRunnable!!, 30_000L)
  }

  private fun cancelRefresh() {
    refreshRunnable?.let { mainHandler.removeCallbacks(it) }
  }

  private fun applyExtras(extras: Extras) {
    this.extras = extras
    if (privacyUsage) audiencePresenter.extras = extras
    orderPresenter.extras = extras
    // Redraws the existing cards so they pick up the new extras; the lists themselves are filtered
    // again only on the next updateList.
    notifyAdaptersChanged()
  }

  private fun applyShows(shows: List<Show>?) {
    // A null list is ignored, so the shows already displayed stay in place.
    shows ?: return
    this.shows.clear()
    this.shows.addAll(shows)
    updateCategoryDropdown()
    updateList()
  }

  private fun applySettings(settings: Settings?) {
    // The list is rebuilt only on a real change. A null settings value never equals the flag, so
    // it resets the flag to true and filters the list again.
    if (settings?.readableChannelOnly == readableChannelOnly) return
    setReadableChannelOnly(settings?.readableChannelOnly)
    updateList()
  }

  /** Stores the readable-channel-only flag, defaulting to true. */
  private fun setReadableChannelOnly(value: Boolean?) {
    readableChannelOnly = value ?: true
  }

  private fun requestRefresh() {
    viewModel.startAutoRefresh(loadImmediately = true)
  }

  private fun stopLoading() {
    if (!isAdded) return
    viewModel.stopAutoRefresh()
  }

  companion object {
    private val tabTitleResIds =
        arrayOf(R.string.filters_top_live_order, R.string.filters_top_live_usage)
  }
}
