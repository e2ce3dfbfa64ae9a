/*
 * Shows one TV series: a header with image, channel logo, recording indicator, title and short
 * info, an optional season dropdown, and a ViewPager2 whose tabs hold up to three episode pages
 * (past, recorded, future), each tab titled with its episode count. Episodes come from two
 * sources: the serie fetched again in loadServerFields and the view model's shows LiveData. Only
 * when both have arrived are they merged, the season list built and the pages filled. updateList
 * filters by season and by ShowFilters per page inside a coroutine, then hands the counts to
 * rebuildTabs, which either rebuilds the pager or only rewrites the counts. onCreateView must
 * create the presenters before onViewCreated starts the observers, since bookmark and recording
 * updates write into those presenters.
 */
package soldevik

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import app.download.BaseKeyFragment
import app.home.SerieViewModel
import app.listeners.CardListener
import app.presenters.ShowListPresenter
import app.channel.ChannelRepository
import app.profile.ProfileRepository
import app.repository.ParentalControlRepository
import app.logging.Logger
import app.util.CommonUtils
import app.util.DimensionCache
import app.util.RoundedOutlineProvider
import app.util.ShowFilters
import app.util.ShowFormatter
import app.util.Utils
import app.util.getSerializableCompat

import ch.talronor.tv.entities.local.ExtrasRecordings
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import ch.talronor.tv.ui.elements.AdaptiveTabLayout

import coil.load

import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.textfield.TextInputLayout

import com.talronor.player.R

import kotlinx.coroutines.launch

class SerieFragment : BaseKeyFragment() {

    /**
     * Replaced by the server copy in loadServerFields; mergeShows then overwrites its shows list,
     * so the serie passed to showRecChoice carries the merged episodes.
     */
    private lateinit var currentSerie: ShowSerie

    /**
     * Fixed order past, recorded, future; index i matches counter i and TOP_FILTER_TITLES[i] in
     * rebuildTabs and needsTabRebuild.
     */
    private lateinit var allFragments: List<SeriePageFragment>

    private lateinit var seasonTextField: TextInputLayout
    private lateinit var seasonAutoCompleteTextView: AutoCompleteTextView

    /**
     * Starts false, but observeViewModel sets it from the current settings, where a missing value
     * becomes true.
     */
    private var readableChannelOnly = false

    private lateinit var pastSeriePageFragment: SeriePageFragment
    private lateinit var recordedSeriePageFragment: SeriePageFragment
    private lateinit var futureSeriePageFragment: SeriePageFragment

    private lateinit var pastPresenter: ShowListPresenter
    private lateinit var recordedPresenter: ShowListPresenter
    private lateinit var futurePresenter: ShowListPresenter

    private lateinit var serieImageView: ImageView
    private lateinit var channelLogoImageView: ImageView
    private lateinit var srecIndicatorImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var countryYearCategoryTextView: TextView

    private var extrasRecordings: ExtrasRecordings? = null
    /**
     * Latest bookmark map from the view model; stays null until the first non-null emission and is
     * handed to playShow on long click.
     */
    private var bookmarks: HashMap<String, Int>? = null

    /**
     * Ladezustand pro Quelle: showsLoaded fuer [listShows], serieLoaded fuer [serieShows].
     * mergeShows erst, wenn BEIDE true sind.
     */
    private var showsLoaded = false
    private var serieLoaded = false
    private lateinit var viewPager: ViewPager2
    private lateinit var periodTabLayout: AdaptiveTabLayout
    private lateinit var manageButton: Button
    private var pagerAdapter: SeriePagerAdapter? = null

    /**
     * Union of serieShows and listShows, unique by showId and sorted; source of the season list
     * and of the past and future pages.
     */
    private val mergedShows = ArrayList<Show>()
    /**
     * mergedShows narrowed to the selected season; the past page and the future page both filter
     * from this same list.
     */
    private val pastShows = ArrayList<Show>()
    private val serieShows = ArrayList<Show>()
    /**
     * Episodes from the view model's shows, with series entries flattened into their episodes; the
     * recorded page reads only this list, not the merged one.
     */
    private val listShows = ArrayList<Show>()
    private val recordedShows = ArrayList<Show>()
    /**
     * Pages currently in the pager, in tab order; SeriePagerAdapter and onPageSelected index into
     * it.
     */
    private val visibleFragments = ArrayList<SeriePageFragment>()
    private val tabTitles = ArrayList<String>()

    /**
     * Index 0 is always the All label; season labels follow in ascending season order only when
     * there is more than one season.
     */
    private val seasonLabels = ArrayList<String>()
    private val seasonNumbers = ArrayList<Int>()

    private val viewModel: SerieViewModel by viewModels()

    /**
     * Click opens the details, long click plays the show with whatever bookmarks are known at that
     * moment; series clicks and focus changes are ignored.
     */
    private val itemListener = object : CardListener {
        override fun onSerieClick(view: View, show: ShowSerie) {}

        override fun onShowClick(view: View, show: Show) {
            (activity as MainActivity).showDetails(show, false)
        }

        override fun onShowFocusChange(v: View, show: Show, hasFocus: Boolean) {}

        override fun onShowLongClick(view: View, show: Show) {
            (activity as MainActivity).playShow(show, bookmarks)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers attach here because viewLifecycleOwner exists only after onCreateView, and by
        // then the presenters they write into have been created.
        observeViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_serie, container, false)

        // Without the serie argument the bare inflated layout is returned and no view or presenter
        // is bound.
        currentSerie = requireArguments().getSerializableCompat("EXTRA_CURRENT_SERIE", ShowSerie::class.java)
            ?: return view

        periodTabLayout = view.findViewById(R.id.serie_tablayout_period)

        viewPager = view.findViewById(R.id.serie_viewpager)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Posted so the height is measured after the new page is laid out; it reads
                // currentItem when it runs rather than the callback's position.
                this@SerieFragment.view?.post {
                    val fragment = visibleFragments[viewPager.currentItem]
                    fragment.view?.let { Utils.adjustContainerHeight(requireActivity(), it, viewPager) }
                }
            }
        })

        serieImageView = view.findViewById(R.id.serie_imageview_preview)
        val dim = DimensionCache.getInstance(requireContext())
        serieImageView.outlineProvider = RoundedOutlineProvider(dim.iconSize, 0f, 0f, 0, dim.barHeight, dim.barHeight)
        serieImageView.clipToOutline = true
        channelLogoImageView = view.findViewById(R.id.serie_imageview_channellogo)
        srecIndicatorImageView = view.findViewById(R.id.serie_imageview_srecindicator)
        titleTextView = view.findViewById(R.id.serie_textview_title)
        countryYearCategoryTextView = view.findViewById(R.id.serie_textview_countryyearcategory)
        seasonTextField = view.findViewById(R.id.serie_textfield_season)
        seasonAutoCompleteTextView = view.findViewById(R.id.serie_autocompletetextview_season)
        // Picking a season refilters the pages directly; updateList reads the chosen label back
        // from the text field.
        seasonAutoCompleteTextView.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ -> updateList() }

        manageButton = view.findViewById(R.id.serie_button_manageserie)
        manageButton.setOnClickListener {
            (activity as MainActivity).showRecChoice(currentSerie)
        }

        // Presenters must exist before observeViewModel runs; loadServerFields runs on the
        // fragment's lifecycleScope, not the view's.
        bindHeader()
        createPagePresenters()
        lifecycleScope.launch { loadServerFields() }

        return view
    }

    private fun bindHeader() {
        // The large image is only loaded when a profile exists and gives a URL; otherwise the view
        // keeps its layout default.
        val profile = ProfileRepository.getInstance(context).getProfile()
        if (profile != null) {
            val imageUrl = profile.getSerieLargeImageUrl(currentSerie.showSerieId!!)
            imageUrl?.let {
                serieImageView.load(it) { placeholder(R.drawable.placeholder) }
            }
        }

        val channelLogoUrl = CommonUtils.getChannelImageUrl(requireContext(), currentSerie.channelEpg, false)
        channelLogoImageView.load(channelLogoUrl)

        updateSrecIndicator()

        titleTextView.text = currentSerie.title
    }

    /**
     * Laedt die aktuelle Serie vom Server und uebernimmt deren Folgen in [serieShows].
     * Ohne Ergebnis wird der Standardfehler angezeigt.
     */
    private suspend fun loadServerFields() {
        // Without an id nothing is fetched, so serieLoaded stays false and the merge never runs.
        val showSerieId = currentSerie.showSerieId ?: return
        val refreshed = viewModel.getSerie(showSerieId)
        // The fetch suspends; if the fragment was detached meanwhile, requireContext below would
        // throw, so it stops here.
        if (!isAdded) return
        if (refreshed == null) {
            CommonUtils.showDefaultError(activity)
            return
        }

        currentSerie = refreshed
        serieLoaded = true
        countryYearCategoryTextView.text = ShowFormatter.buildShortInfo(requireContext(), currentSerie)

        serieShows.clear()
        serieShows.addAll(currentSerie.shows)
        // Whichever of this method and onShowsLoaded finishes second performs the merge; both
        // flags stay true afterwards, so later show emissions merge again at once.
        if (showsLoaded && serieLoaded) {
            mergeShows();
            updateSeasonFilter();
            updateList()
        }
    }

    /**
     * Beobachtet Jugendschutz, Bookmarks, Aufnahmen, Einstellungen und Shows des ViewModels.
     */
    private fun observeViewModel() {
        ParentalControlRepository.obtain(requireContext()).unlockedAge.observe(viewLifecycleOwner) { onCounterChanged() }
        val episodeCountData = viewModel.episodeCounts
        val recordingsData   = viewModel.recordings
        episodeCountData.observe(viewLifecycleOwner) { applyBookmarks(it) }
        recordingsData.observe(viewLifecycleOwner)   { applyExtrasRecordings(it) }
        val settingsData = viewModel.settings
        // Applied once up front so filtering has a value before the settings observer first fires.
        setReadableChannelOnly(settingsData.value?.readableChannelOnly);
        settingsData.observe(viewLifecycleOwner) { applySettings(it) }

        viewModel.shows.observe(viewLifecycleOwner) { onShowsLoaded(it) }

        // Results arrive through recordingsData and applyExtrasRecordings.
        viewModel.loadRecordings()
    }

    // -------------------------------------------------------------------------
    // Data
    // -------------------------------------------------------------------------

    private fun applyBookmarks(map: HashMap<String, Int>?) {
        // A null map is ignored and the previous bookmarks stay in place.
        if (map != null) {
            bookmarks = map
            pastPresenter.extras?.bookmarks = map
            recordedPresenter.extras?.bookmarks = map
            futurePresenter.extras?.bookmarks = map
            refreshRecyclerViews()
        }
    }

    private fun applyExtrasRecordings(recordings: ExtrasRecordings?) {
        if (recordings != null) {
            extrasRecordings = recordings
            pastPresenter.extras?.setExtrasRecordings(recordings)
            recordedPresenter.extras?.setExtrasRecordings(recordings)
            futurePresenter.extras?.setExtrasRecordings(recordings)
            // Recordings and archives feed the page filters, so the pages are refiltered, but only
            // once the merge has produced episodes.
            if (mergedShows.isNotEmpty()) updateList()
            updateSrecIndicator()
            refreshRecyclerViews()
        }
    }

    private fun onShowsLoaded(shows: List<Show>?) {
        if (shows == null) return
        // A null emission leaves both the flag and the previous list untouched.
        showsLoaded = true
        listShows.clear()
        // Nur Shows berücksichtigen, die zur aktuellen Serie gehören
        shows.filter { it.showSerieId == currentSerie.showSerieId }
            .forEach { show ->
                when (show) {
                    // ShowSerie enthält Episoden in .shows statt direkt in der Liste
                    is ShowSerie -> listShows.addAll(show.shows)
                    else         -> listShows.add(show)
                }
            }
        if (showsLoaded && serieLoaded) {
            mergeShows();
            updateSeasonFilter();
            updateList()
        }
    }

    private fun onCounterChanged() = refreshRecyclerViews()

    private fun applySettings(settings: Settings?) {
        // Compares a nullable value with the flag: with null settings and the flag true the test
        // fails, so the flag is set to true again and the list is refiltered anyway.
        if (settings?.readableChannelOnly == readableChannelOnly) return
        setReadableChannelOnly(settings?.readableChannelOnly)
        updateList()
    }

    private fun setReadableChannelOnly(readableChannelOnly: Boolean?) { this.readableChannelOnly = readableChannelOnly ?: true; }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    // Layout-Modi der Presenter: 2 = vergangen, 7 = Serienaufnahmen, 5 = Zukunft
    private fun createPagePresenters() {
        pastSeriePageFragment = SeriePageFragment()
        pastPresenter = ShowListPresenter(requireContext(), itemListener, true).apply { layoutMode = 2 }
        pastSeriePageFragment.setAdapter(ArrayObjectAdapter(pastPresenter))

        recordedSeriePageFragment = SeriePageFragment()
        recordedPresenter = ShowListPresenter(requireContext(), itemListener, true).apply { layoutMode = 7 }
        recordedSeriePageFragment.setAdapter(ArrayObjectAdapter(recordedPresenter))

        futureSeriePageFragment = SeriePageFragment()
        futurePresenter = ShowListPresenter(requireContext(), itemListener, true).apply { layoutMode = 5 }
        futureSeriePageFragment.setAdapter(ArrayObjectAdapter(futurePresenter))

        allFragments = listOf(pastSeriePageFragment, recordedSeriePageFragment, futureSeriePageFragment)
    }

    private fun refreshRecyclerViews() {
        // Only pages currently in the pager are notified; hidden pages are not touched.
        for (fragment in visibleFragments) {
            fragment.getGridView()?.let { it.adapter?.notifyDataSetChanged() }
        }
    }

    private fun updateSrecIndicator() {
        ShowFormatter.updateRecordingIndicators(requireContext(), null, srecIndicatorImageView, null, currentSerie.showSerieId)
    }

    private fun updateSeasonFilter() {
        if (!isAdded) return
        seasonNumbers.clear()
        seasonLabels.clear()
        seasonLabels.add(getString(R.string.filters_category_all))
        // Example: episodes in seasons 2, 0, 1, 2 give seasons [0, 1, 2] and four labels: All, the
        // other label for season 0, then season 1 and season 2.
        val seasons = mergedShows.map { it.showSerieSeason }.distinct().sorted()
        // With one season or none the dropdown is hidden and its text is left as it was.
        if (seasons.size > 1) {
            seasons.forEach { n ->
                seasonNumbers.add(n)
                seasonLabels.add(if (n == 0) getString(R.string.serie_season_other) else getString(R.string.season, n.toString()))
            }
            seasonTextField.visibility = View.VISIBLE
            seasonAutoCompleteTextView.setAdapter(ArrayAdapter(requireContext(), R.layout.list_item_dropdown, seasonLabels))
            // Each rebuild resets the selection to All; passing false skips the dropdown's text
            // filtering so every label stays offered.
            seasonAutoCompleteTextView.setText(seasonAutoCompleteTextView.adapter.getItem(0).toString(), false)
        } else {
            seasonTextField.visibility = View.GONE
        }
    }

    private fun selectTopFilter() {
        // Matches the argument as a regex prefix against each tab title and jumps there without
        // animation; the argument is removed on a match so later tab rebuilds keep the user's
        // page.
        arguments?.getString("EXTRA_CURRENT_TOPFILTER")?.let {
            for ((i, value) in tabTitles.withIndex()) {
                if (Regex("$it.*", RegexOption.DOT_MATCHES_ALL).matches(value)) {
                    viewPager.setCurrentItem(i, false)
                    arguments?.remove("EXTRA_CURRENT_TOPFILTER")
                }
            }
        }
    }

    /**
     * Vereinigt [serieShows] und [listShows] zu [mergedShows], dedupliziert per showId
     * und sortiert. Das Ergebnis wird als Folgen in [currentSerie] uebernommen.
     */
    private fun mergeShows() {
        mergedShows.clear()
        mergedShows.addAll(serieShows)
        mergedShows.addAll(listShows)
        // serieShows is added first and distinctBy keeps the first occurrence, so a server episode
        // wins over a list episode with the same showId.
        val distinctShows = mergedShows.distinctBy { it.showId }
        mergedShows.clear()
        mergedShows.addAll(distinctShows)
        // Uses Show's natural ordering.
        mergedShows.sort()
        currentSerie.shows.clear()
        currentSerie.shows.addAll(mergedShows)
    }

    /**
     * Filtert [mergedShows] nach der gewaehlten Staffel und fuellt daraus die Seiten
     * Vergangen, Aufgenommen und Zukunft; danach werden die Tabs aktualisiert.
     */
    private fun updateList() {
        var seasonNumber = 0
        val selectedSeason = seasonAutoCompleteTextView.text.toString()
        val seasonIndex = seasonLabels.indexOf(selectedSeason)
        if (seasonIndex != -1 && selectedSeason != getString(R.string.filters_category_all) &&
            selectedSeason != getString(R.string.serie_season_other)) {
            // The number is found by stripping the season label format filled with an empty
            // argument, so this requires the number to be the label's suffix.
            seasonNumber = seasonLabels[seasonIndex].removePrefix(getString(R.string.season, "")).toInt()
        }

        // seasonIndex -1 means the text matches no label, for example while the dropdown is hidden
        // and empty, and then every episode is kept; the other label leaves seasonNumber at 0.
        pastShows.clear()
        // As on the recorded page, only "All" shows every season; the season-0 label filters to
        // season 0.
        if (seasonIndex <= 0 || selectedSeason == getString(R.string.filters_category_all)) pastShows.addAll(mergedShows) else pastShows.addAll(mergedShows.filter { it.showSerieSeason == seasonNumber })

        // Runs in a coroutine because the channel list is fetched first; the channel is null when
        // the serie's EPG key has no entry, and it feeds each show's playability check.
        lifecycleScope.launch {
            val channelsByEpg = ChannelRepository.getInstance(context).getChannels().let { ChannelRepository.getInstance(context).channelsByEpgMap }
            val channel = channelsByEpg[currentSerie.channelEpg]

            val pastFilteredShows = pastShows.filter { ShowFilters.matchesFilterOptionally(it, 2, extrasRecordings?.recordings, extrasRecordings?.archives, readableChannelOnly, it.isMobilePlayableOrFuture(requireContext(), channel)) }.toMutableList()
            ShowFilters.sortShowsByOrder(2, pastFilteredShows, seasonNumber)
            pastSeriePageFragment.setShows(pastFilteredShows)

            updateRecordedPage(channel)

            // The future page takes the same season-filtered list as the past page; only filter
            // mode and sort order differ.
            val futureFilteredShows = pastShows.filter { ShowFilters.matchesFilterOptionally(it, 5, extrasRecordings?.recordings, extrasRecordings?.archives, readableChannelOnly, it.isMobilePlayableOrFuture(requireContext(), channel)) }.toMutableList()
            ShowFilters.sortShowsByOrder(5, futureFilteredShows, seasonNumber)
            futureSeriePageFragment.setShows(futureFilteredShows)

            // Order must match TOP_FILTER_TITLES and allFragments; the recorded count is read back
            // from its page after setShows.
            val counters = arrayOf(pastFilteredShows.size, recordedSeriePageFragment.getShowCount(), futureFilteredShows.size)
            rebuildTabs(counters)
        }
    }

    private fun rebuildTabs(counters: Array<Int>) {
        tabTitles.clear()
        // Example: counters [3, 0, 5] give two titles, the past title with 3 and the future title
        // with 5, each count on its own line.
        for (i in TOP_FILTER_TITLES.indices) if (counters[i] > 0) tabTitles.add("${getString(TOP_FILTER_TITLES[i])}\n${counters[i]}")

        // Same visible set means only the counts after the line break are rewritten, keeping the
        // adapter and current page: [3, 0, 5] to [4, 0, 6] rewrites the counts to 4 and 6, while
        // [4, 1, 6] rebuilds.
        if (!needsTabRebuild(counters) && visibleFragments.isNotEmpty()) {
            Logger.d("SerieFragment: No new tabs, refresh counter only")
            // Tab-Index zaehlt nur die sichtbaren (Zaehler > 0) Tabs
            var tabIndex = 0
            for (counter in counters) {
                if (counter > 0) {
                    val title = (periodTabLayout.getTabAt(tabIndex)?.text ?: "").toString()
                    if (title.contains("\n")) periodTabLayout.getTabAt(tabIndex)?.text = "${title.substringBefore("\n")}\n$counter"
                    tabIndex++
                }
            }
            return
        } else Logger.d("SerieFragment: Update tabs")

        visibleFragments.clear()
        // index and i are the same value, so page i is shown exactly when counter i is positive.
        for ((index, i) in counters.indices.withIndex()) if (counters[i] > 0) visibleFragments.add(allFragments[index])
        // Keeps every visible page alive, so their grids exist for refreshRecyclerViews and the
        // height adjustment.
        if (visibleFragments.isNotEmpty()) viewPager.offscreenPageLimit = visibleFragments.size

        periodTabLayout.removeAllTabs()
        // A new adapter is needed because its page count is fixed at construction.
        pagerAdapter = SeriePagerAdapter(this, visibleFragments.size)
        viewPager.adapter = pagerAdapter
        TabLayoutMediator(periodTabLayout, viewPager) { tab, position -> tab.text = tabTitles[position] }.attach()
        periodTabLayout.scheduleResize()
        // Applied only after a rebuild, once the new tabs exist.
        selectTopFilter()
    }

    private fun updateRecordedPage(channel: Channel?) {
        var seasonNumber = 0
        val selectedSeason = seasonAutoCompleteTextView.text.toString()
        val seasonIndex = seasonLabels.indexOf(selectedSeason)
        if (seasonIndex != -1 && selectedSeason != getString(R.string.filters_category_all) &&
            selectedSeason != getString(R.string.serie_season_other)) {
            seasonNumber = seasonLabels[seasonIndex].removePrefix(getString(R.string.season, "")).toInt()
        }

        recordedShows.clear()
        // Same season rule as updateList, but drawn from listShows, so episodes present only in
        // the server copy never appear here.
        if (seasonIndex == 0 || seasonIndex == -1 || selectedSeason == getString(R.string.filters_category_all)) recordedShows.addAll(listShows)
        else recordedShows.addAll(listShows.filter { it.showSerieSeason == seasonNumber })

        // Filtered with mode 2 like the past page, then sorted with order 7.
        val filteredShows = recordedShows.filter { ShowFilters.matchesFilterOptionally(it, 2, extrasRecordings?.recordings, extrasRecordings?.archives, readableChannelOnly, it.isMobilePlayableOrFuture(requireContext(), channel)) }.toMutableList()
        ShowFilters.sortShowsByOrder(7, filteredShows, seasonNumber)
        recordedSeriePageFragment.setShows(filteredShows)
    }

    /**
     * True wenn sich die Menge der sichtbaren Tabs geaendert hat — nur dann werden die Tabs
     * neu aufgebaut, sonst werden nur die Zaehler in den Tab-Titeln aktualisiert.
     */
    private fun needsTabRebuild(counters: Array<Int>): Boolean {
        // Example: visible [past, future] and counters [0, 2, 4] have the same size, but recorded
        // is absent from the visible pages, so this returns true.
        val visible = counters.count { it > 0 }
        if (visible != visibleFragments.size) return true
        for (i in counters.indices) if (counters[i] > 0 && !visibleFragments.contains(allFragments[i])) return true
        return false
    }

    /**
     * Adapter fuers ViewPager2 der Serien-Tabs.
     */
    inner class SeriePagerAdapter(fragment: Fragment, private val pageCount: Int) : FragmentStateAdapter(fragment) {
        /**
         * Returns the existing page instances rather than creating new ones, so each page keeps
         * the shows set on it.
         */
        override fun createFragment(position: Int): Fragment { return visibleFragments[position] }
        override fun getItemCount(): Int { return pageCount }
    }

    override val title = "SerieFragment"

    companion object {
        /**
         * Same index order as allFragments and the counters array.
         */
        private val TOP_FILTER_TITLES = arrayOf(R.string.filters_top_past, R.string.filters_top_serie_recorded, R.string.filters_top_future)
    }
}
