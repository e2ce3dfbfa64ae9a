/*
 * Shows a child profile's recordings in four tabbed grids: past, archived, downloaded and
 * scheduled. Each grid is a ChildPageFragment fed by its own ShowPresenter. loadContent observes
 * the RecordingViewModel, and every shows emission refills the shared list, rebuilds the category
 * dropdown, runs updateList and then requests downloads and quotas. updateList filters by the
 * chosen category, then, in a coroutine after channels are fetched, splits the result per tab with
 * ShowFilters and sets the tab titles with their counts. Recording and archive quotas come from
 * the server, while the download quota comes from device storage; updateQuotaForTab shows
 * whichever matches the selected tab. setupPresenters runs in onViewCreated and must come before
 * applyExtras or updateList touch the lateinit fields.
 */
package soldevik

import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import app.home.RecordingViewModel
import app.listeners.CardListener
import app.presenters.ShowPresenter
import app.profile.ProfileRepository
import app.channel.ChannelRepository
import app.util.ShowFilters
import app.util.ShowSorter
import ch.talronor.tv.entities.local.QuotaInformation
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Quotas
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowDownload
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import java.text.DecimalFormat
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

class ChildRecordingFragment : PeriodTabFragment(R.layout.fragment_child) {

    companion object {
        /**
         * Order matches allFragments and the count array built in updateList (past, archive,
         * download, future); updateTabs pairs them by index, so all three must be reordered
         * together.
         */
        private val TAB_TITLE_RES = arrayOf(
            R.string.filters_top_rec_past,
            R.string.filters_top_rec_archive,
            R.string.filters_top_rec_download,
            R.string.filters_top_rec_future
        )
    }

    /**
     * Starts false, but setReadableChannelOnly turns a missing setting into true.
     */
    private var readableChannelOnly: Boolean = false

    private lateinit var pastChildRecordingPageFragment: ChildPageFragment
    private lateinit var archivedChildRecordingPageFragment: ChildPageFragment
    private lateinit var scheduledChildRecordingPageFragment: ChildPageFragment
    private lateinit var downloadedChildRecordingPageFragment: ChildPageFragment

    private lateinit var pastPresenter: ShowPresenter
    private lateinit var archivedPresenter: ShowPresenter
    private lateinit var scheduledPresenter: ShowPresenter
    private lateinit var downloadedPresenter: ShowPresenter

    /**
     * Past and future tabs share recordingQuota; downloadQuota comes from device storage. While
     * any is null, updateQuotaForTab hides the quota panel for its tab.
     */
    private var recordingQuota: QuotaInformation? = null
    private var archiveQuota: QuotaInformation? = null
    private var downloadQuota: QuotaInformation? = null

    /**
     * Null until the view model first emits; filters then receive null recordings and archives,
     * and playback gets null bookmarks.
     */
    private var extras: Extras? = null

    /**
     * downloadedShows holds the show of every download whose state is not 5; filteredShows2 is its
     * category-filtered subset, and its size is the download tab count.
     */
    private val downloadedShows: MutableList<Show> = mutableListOf()
    private val filteredShows2: MutableList<Show> = mutableListOf()

    private val expiresSoonTitleRes = R.string.filters_category_expiresoon

    private val viewModel: RecordingViewModel by viewModels()

    /**
     * One listener is shared by all four presenters.
     */
    private val showActionListener = object : CardListener {
        override fun onShowClick(itemView: View, show: Show) {
            (activity as MainActivity).showDetails(show)
        }

        override fun onShowLongClick(itemView: View, show: Show) {
            // A series opens its series screen on long click; any other show plays directly.
            if (show is ShowSerie) {
                openSerie(show)
            } else {
                (activity as MainActivity).playShow(show, extras?.bookmarks)
            }
        }

        override fun onShowFocusChange(v: View, show: Show, hasFocus: Boolean) {}

        override fun onSerieClick(itemView: View, show: ShowSerie) {
            openSerie(show)
        }

        fun openSerie(show: ShowSerie) {
            // Tab titles are "title\ncount", so contains is used instead of equality to recognise
            // the future tab.
            val status = if (periodNames[getCurrentPageIndex()].contains(getString(R.string.filters_top_rec_future))) {
                R.string.filters_top_future
            } else {
                R.string.filters_top_serie_recorded
            }
            (activity as MainActivity).showSerie(show, true, getString(status))
        }
    }

    override val title = "ChildRecordingFragment"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPresenters()
    }

    /**
     * tabName carries the count suffix; updateQuotaForTab matches it with contains.
     */
    override fun onPeriodSelected(tabName: String) {
        updateQuotaForTab(tabName)
    }

    fun setupPresenters() {
        pastChildRecordingPageFragment = ChildPageFragment()
        pastPresenter = ShowPresenter(requireContext(), showActionListener, compact = true)
        // The same code is passed to ShowFilters for this tab in updateList.
        pastPresenter.layoutMode = 2
        pastChildRecordingPageFragment.setGridAdapter(ArrayObjectAdapter(pastPresenter))

        archivedChildRecordingPageFragment = ChildPageFragment()
        archivedPresenter = ShowPresenter(requireContext(), showActionListener, compact = true)
        archivedPresenter.layoutMode = 9
        archivedChildRecordingPageFragment.setGridAdapter(ArrayObjectAdapter(archivedPresenter))

        downloadedChildRecordingPageFragment = ChildPageFragment()
        downloadedPresenter = ShowPresenter(requireContext(), showActionListener, compact = true)
        downloadedPresenter.layoutMode = 2
        downloadedChildRecordingPageFragment.setGridAdapter(ArrayObjectAdapter(downloadedPresenter))

        scheduledChildRecordingPageFragment = ChildPageFragment()
        scheduledPresenter = ShowPresenter(requireContext(), showActionListener, compact = true)
        scheduledPresenter.layoutMode = 5
        scheduledChildRecordingPageFragment.setGridAdapter(ArrayObjectAdapter(scheduledPresenter))

        // Order must match TAB_TITLE_RES and the tab counts.
        allFragments = listOf(
                pastChildRecordingPageFragment,
                archivedChildRecordingPageFragment,
                downloadedChildRecordingPageFragment,
                scheduledChildRecordingPageFragment
            )
    }

    /**
     * Filters the shared shows by the dropdown's category, then splits and sorts them per tab
     * asynchronously; the tab titles and super.updateList only run after the coroutine finishes.
     */
    override fun updateList(refresh: Boolean) {
        val category = categoryAutoCompleteTextView.text.toString()
        filteredShows.clear()
        filteredShows.addAll(
            when {
                category == getString(R.string.filters_category_all) -> {
                    shows
                }
                category == getString(expiresSoonTitleRes) -> {
                    // A series matches if it or any of its episodes expires soon.
                    shows.filter { show ->
                        show.recordingSoonExpired(requireContext()) || (show is ShowSerie && show.shows.any { it.recordingSoonExpired(requireContext()) })
                    }
                }
                else -> {
                    // Any other category is checked by ShowFilters, which also receives the
                    // resource ids of the two dropdown-only entries.
                    shows.filter { show ->
                        ShowFilters.isInCategory(requireContext(), show, category, intArrayOf(R.string.filters_category_all, expiresSoonTitleRes))
                    }
                }
            }
        )

        lifecycleScope.launch {
            // getChannels is awaited before channelsByEpgMap is read; its return value is not
            // used.
            ChannelRepository.getInstance(context).getChannels()
            val channelsByEpg = ChannelRepository.getInstance(context).channelsByEpgMap
            // The fragment may detach while suspended, and requireContext would then throw.
            if (!isAdded) {
                return@launch
            }

            // Each tab passes playability computed with the show's channel, looked up by EPG id
            // and null when absent.
            val past = filteredShows.filter { show ->
                ShowFilters.matchesFilterOptionally(
                    show,
                    2,
                    extras?.recordings,
                    extras?.archives,
                    readableChannelOnly,
                    show.isMobilePlayableOrFuture(requireContext(), channelsByEpg[show.channelEpg])
                )
            }.toMutableList()
            ShowFilters.sortShows(2, past)
            pastChildRecordingPageFragment.updateShows(past, refresh)

            val archived = filteredShows.filter { show ->
                ShowFilters.matchesFilterOptionally(
                    show,
                    9,
                    extras?.recordings,
                    extras?.archives,
                    readableChannelOnly,
                    show.isMobilePlayableOrFuture(requireContext(), channelsByEpg[show.channelEpg])
                )
            }.toMutableList()
            // Only the archive sort also receives extras.
            ShowFilters.sortShows(9, archived, extras)
            archivedChildRecordingPageFragment.updateShows(archived, refresh)

            val scheduled = filteredShows.filter { show ->
                ShowFilters.matchesFilterOptionally(
                    show,
                    5,
                    extras?.recordings,
                    extras?.archives,
                    readableChannelOnly,
                    show.isMobilePlayableOrFuture(requireContext(), channelsByEpg[show.channelEpg])
                )
            }.toMutableList()
            ShowFilters.sortShows(5, scheduled)
            scheduledChildRecordingPageFragment.updateShows(scheduled, refresh)

            // Downloads are refiltered in the same pass so all four counts share one category.
            filterDownloadedShows(refresh)
            // Counts follow TAB_TITLE_RES order.
            updateTabs(arrayOf(past.size, archived.size, filteredShows2.size, scheduled.size))

            super.updateList(refresh)
        }
    }

    /**
     * Builds the dropdown with "All" first, then the expiring-soon entry, then the profile-ordered
     * categories.
     */
    override fun updateCategoryDropdown() {
        if (!isAdded) {
            return
        }
        categoryNames.clear()
        categoryNames.add(getString(R.string.filters_category_all))

        // Only top-level shows are checked here, unlike the expiring-soon filter in updateList,
        // which also looks at series episodes.
        if (shows.any { show -> show.recordingSoonExpired(requireContext()) }) {
            categoryNames.add(getString(expiresSoonTitleRes))
        }

        // With no profile, null categories and order are passed to the sorter.
        val profile = ProfileRepository.getInstance(context).getProfile()
        categoryNames.addAll(
            ShowSorter.sorter.sortCategoryNames(
                showsList = arrayOf(shows),
                categories = profile?.showCategories,
                categoriesOrder = profile?.showCategoriesOrder
            )
        )

        super.updateCategoryDropdown()
    }

    /**
     * Only tabs with a count above zero get a title, so periodNames can be shorter than four. For
     * example, counts [3, 0, 0, 2] give two titles: past with "\n3" and future with "\n2".
     */
    override fun updateTabs(tabCount: Array<Int>) {
        periodNames.clear()
        TAB_TITLE_RES.indices.forEach { index ->
            if (tabCount[index] > 0) {
                periodNames.add("${getString(TAB_TITLE_RES[index])}\n${tabCount[index]}")
            }
        }

        super.updateTabs(tabCount)
    }

    override fun loadContent() {
        viewModel.extras.observe(viewLifecycleOwner) { result -> applyExtras(result) }
        // The current setting is applied before observing, so the observer's first emission
        // matches it and applyReadableSettings returns without a redundant updateList.
        setReadableChannelOnly(viewModel.settings.value?.readableChannelOnly)
        viewModel.settings.observe(viewLifecycleOwner) { settings -> applyReadableSettings(settings) }
        viewModel.quotas.observe(viewLifecycleOwner) { result -> applyQuotas(result) }
        viewModel.shows.observe(viewLifecycleOwner) { result -> applyShows(result) }
        viewModel.downloads.observe(viewLifecycleOwner) { result -> updateDownloads(result) }
        // Loading starts only after every observer is attached.
        viewModel.loadRecordings()
    }

    private fun applyReadableSettings(settings: Settings?) {
        // If settings is null, null never equals the Boolean field. The field then becomes true
        // and the list refreshes once, after which later null emissions match and return early.
        if (settings?.readableChannelOnly == readableChannelOnly) {
            return
        }
        setReadableChannelOnly(settings?.readableChannelOnly)
        updateList()
    }

    private fun setReadableChannelOnly(readable: Boolean?) {
        readableChannelOnly = readable ?: true
    }

    /**
     * Downloads and quotas are requested after every emission, even a null one, so they always
     * follow the shows.
     */
    private fun applyShows(shows: List<Show>?) {
        if (shows != null) {
            this.shows.clear()
            this.shows.addAll(shows.toMutableList())
            updateCategoryDropdown()
            updateList()
        }
        viewModel.loadDownloads()
        viewModel.loadQuotas()
    }

    private fun applyQuotas(quotas: Quotas?) {
        if (quotas == null) {
            return
        }
        // Used values are rounded and max uses integer division. For example, used 5430 gives
        // 90.5, which rounds to 91, and max 7200 gives 120.
        var used = (quotas.recQuotaUsed / 60f).roundToInt()
        var max = quotas.recQuotaMax / 60
        // The recording quota is full only above 90% and with under 20 left. With max 120, used
        // 110 is full (110 > 108, 10 left), while 91 is not.
        var quotaFull = used > ((90 * max) / 100) && (max - used) < 20
        recordingQuota = QuotaInformation(
            quotaAppUsed = getString(R.string.child_quota_rec_used, used.toString()),
            quotaAvailable = getString(R.string.child_quota_rec_available, (max - used).toString()),
            quotaSystemUsed = null,
            quotaProgress = used,
            quotaSecondaryProgress = 0,
            quotaMax = max,
            isQuotaFull = quotaFull
        )
        used = (quotas.archiveQuotaUsed / 60f).roundToInt()
        max = quotas.archiveQuotaMax / 60
        // The archive quota uses only the 90% threshold.
        quotaFull = used > ((90 * max) / 100)
        archiveQuota = QuotaInformation(
            quotaAppUsed = getString(R.string.child_quota_arch_used, used.toString()),
            quotaAvailable = getString(R.string.child_quota_arch_available, (max - used).toString()),
            quotaSystemUsed = null,
            quotaProgress = used,
            quotaSecondaryProgress = 0,
            quotaMax = max,
            isQuotaFull = quotaFull
        )

        // -1 means no tab is selected, and indexing periodNames with it would throw.
        if (periodTabLayout.selectedTabPosition != -1) {
            updateQuotaForTab(periodNames[periodTabLayout.selectedTabPosition])
        }
    }

    /**
     * Pushes extras into all four presenters, then rebinds the grids; the presenters must already
     * exist.
     */
    private fun applyExtras(extras: Extras) {
        this.extras = extras
        pastPresenter.extras = extras
        archivedPresenter.extras = extras
        scheduledPresenter.extras = extras
        downloadedPresenter.extras = extras

        notifyAdaptersChanged()
    }

    private fun updateDownloads(downloads: List<ShowDownload>?) {
        downloadedShows.clear()
        if (downloads != null) {
            downloadedShows.addAll(
                downloads
                    .filter { download -> download.downloadState != 5 }
                    .map { download -> download.show }
            )
        }
        // If a downloads tab already exists and there is something to show, only that page is
        // refiltered. Otherwise the full updateList recomputes the counts, which lets the
        // downloads tab appear or disappear.
        val isDownload = periodNames.any { it.matches(Regex("${getString(R.string.filters_top_rec_download)}.*")) }
        if (isDownload && downloadedShows.isNotEmpty()) {
            filterDownloadedShows(false)
        } else {
            updateList()
        }
        notifyAdaptersChanged()

        // Sums the sizes of all downloads, including dropped ones, in MB; a null list counts as 0.
        updateStorageInfo(downloads?.sumOf { it.downloadSizeMb } ?: 0)
    }

    /**
     * Builds the download quota from the data partition in MB. For example, with 32768 total, 4096
     * available and 2048 downloaded, used is 28672 and system use is 26624. The primary bar shows
     * 2048, and the secondary bar shows 28672 out of 32768.
     */
    private fun updateStorageInfo(apkDownloaded: Int) {
        val statFs = StatFs(Environment.getDataDirectory().absolutePath)
        val marginMb = (statFs.availableBytes / (1024f * 1024f)).toFloat()
        val totalMb = (statFs.totalBytes / (1024f * 1024f)).toFloat()
        val usedMb = totalMb - marginMb
        // Space used on the device by everything except this app's downloads
        val systemUsedMb = usedMb - apkDownloaded
        val format = DecimalFormat("#.#")

        val shardQuota = QuotaInformation(
            quotaAppUsed = getString(
                R.string.child_quota_download_app_used,
                if (apkDownloaded > 1024) {
                    // Above 1024 MB the value is shown in GB with at most one decimal (1536
                    // becomes "1.5"); otherwise it is shown as whole MB.
                    getString(R.string.download_size_giga, format.format(apkDownloaded / 1024f))
                } else {
                    getString(R.string.download_size_mega, apkDownloaded.toString())
                }
            ),
            quotaAvailable = getString(
                R.string.child_quota_download_available,
                if (marginMb > 1024f) {
                    getString(R.string.download_size_giga, format.format(marginMb / 1024f))
                } else {
                    getString(R.string.download_size_mega, marginMb.toInt().toString())
                }
            ),
            quotaSystemUsed = getString(
                R.string.child_quota_download_system_used,
                if (systemUsedMb > 1024f) {
                    getString(R.string.download_size_giga, format.format(systemUsedMb / 1024f))
                } else {
                    getString(R.string.download_size_mega, systemUsedMb.toInt().toString())
                }
            ),
            quotaProgress = apkDownloaded,
            quotaSecondaryProgress = (systemUsedMb + apkDownloaded).toInt(),
            quotaMax = totalMb.roundToInt(),
            isQuotaFull = usedMb > ((90 * totalMb) / 100) && marginMb < 1000f
        )
        // Stored only; it is shown the next time updateQuotaForTab runs for a downloads tab.
        downloadQuota = shardQuota
    }

    private fun updateQuotaForTab(tab: String) {
        // The first matching title wins, and past and future share the recording quota.
        val quota = when {
            tab.contains(getString(R.string.filters_top_rec_past)) -> recordingQuota
            tab.contains(getString(R.string.filters_top_rec_future)) -> recordingQuota
            tab.contains(getString(R.string.filters_top_rec_archive)) -> archiveQuota
            tab.contains(getString(R.string.filters_top_rec_download)) -> downloadQuota
            else -> null
        }
        // The quota views are nullable and only touched while the fragment is attached.
        if (!isAdded) {
            return
        }
        if (quota == null) {
            quotaLayout?.visibility = View.GONE
            return
        }
        appUsedTextView?.text = quota.quotaAppUsed
        availableTextView?.text = quota.quotaAvailable
        quotaProgressBar?.max = quota.quotaMax

        // Only the download quota has a system-used line. The other quotas clear the secondary bar
        // and hide that text.
        if (quota.quotaSystemUsed != null) {
            systemUsedTextView?.text = quota.quotaSystemUsed
            systemUsedTextView?.visibility = View.VISIBLE

            quotaProgressBar?.progress = quota.quotaProgress
            quotaProgressBar?.secondaryProgress = quota.quotaSecondaryProgress
        } else {
            quotaProgressBar?.progress = quota.quotaProgress
            quotaProgressBar?.secondaryProgress = 0

            systemUsedTextView?.visibility = View.GONE
        }

        quotaLayout?.visibility = View.VISIBLE
        // The background switches between two colour resources depending on whether the quota is
        // full.
        quotaLayout?.background = ContextCompat.getDrawable(
            requireContext(),
            if (quota.isQuotaFull) R.color.quota_full_background else R.color.quota_standard_background
        )
    }

    private fun filterDownloadedShows(refresh: Boolean) {
        val category = categoryAutoCompleteTextView.text.toString()
        // The list is cleared before the isAdded check, so a detached call leaves the downloads
        // page data empty.
        filteredShows2.clear()
        if (!isAdded) {
            return
        }
        when {
            category == getString(R.string.filters_category_all) -> {
                filteredShows2.addAll(downloadedShows)
            }
            // With the expiring-soon category, neither branch runs and the downloads tab stays
            // empty.
            category != getString(expiresSoonTitleRes) -> {
                val shows = downloadedShows.filter { show ->
                    ShowFilters.isInCategory(requireContext(), show, category, intArrayOf(R.string.filters_category_all, expiresSoonTitleRes))
                }
                filteredShows2.addAll(shows)
            }
        }

        // Downloads use their own sort code, which matches no presenter's layoutMode.
        ShowFilters.sortShows(12, filteredShows2)
        downloadedChildRecordingPageFragment.updateShows(filteredShows2, refresh)
    }
}
