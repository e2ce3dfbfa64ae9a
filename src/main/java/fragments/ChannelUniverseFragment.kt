/*
 * Shows one channel's programme in three tabs: replay, now and upcoming. onViewCreated adds the
 * tabs and attaches a ChannelPageFragment. A coroutine then finds the channel of the show passed
 * in the arguments, gives the page a card adapter and loads all of that channel's shows into the
 * shared shows list. showPeriod filters that list by tab position and hands the result to the
 * page, so choosing a tab before the load ends shows nothing. Taps on cards open MainActivity's
 * serie or details screens.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import app.channel.ChannelRepository
import app.download.BaseKeyFragment
import app.listeners.CardListener
import app.presenters.ShowCardPresenter2
import app.repository.GuideTVRepository
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import com.google.android.material.tabs.TabLayout
import com.talronor.player.R
import kotlinx.coroutines.launch
import soldevik.ChannelPageFragment

/**
 * The universe of one channel: the shows of the channel of EXTRA_CURRENT_SHOW, by period (replay,
 * now, upcoming), in a ChannelPageFragment.
 */
class ChannelUniverseFragment : BaseKeyFragment() {
    override val title = "ChannelUniverseFragment"

    private val page = ChannelPageFragment()
    private var shows: List<Show> = emptyList()
    private lateinit var tabLayout: TabLayout

    /**
     * A click and a long click on a show open the same details screen, and focus changes do
     * nothing.
     */
    private val listener = object : CardListener {
        override fun onSerieClick(view: View, serie: ShowSerie) {
            (activity as MainActivity).showSerie(serie)
        }

        override fun onShowClick(view: View, show: Show) {
            (activity as MainActivity).showDetails(show)
        }

        override fun onShowLongClick(view: View, show: Show) {
            (activity as MainActivity).showDetails(show)
        }

        override fun onShowFocusChange(view: View, show: Show, hasFocus: Boolean) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_channel_universe, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout = view.findViewById(R.id.channel_universe_tablayout)
        listOf(R.string.channel_universe_replay, R.string.channel_universe_now, R.string.channel_universe_upcoming).forEach {
            tabLayout.addTab(tabLayout.newTab().setText(it))
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showPeriod(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // commitNow attaches the page at once, before the coroutine below can call setAdapter or
        // setDisplayedShows on it.
        childFragmentManager.beginTransaction().replace(R.id.channel_universe_container, page).commitNow()

        @Suppress("DEPRECATION")
        val show = arguments?.getSerializable("EXTRA_CURRENT_SHOW") as? Show ?: return
        lifecycleScope.launch {
            val channel = ChannelRepository.getInstance(context).getChannelById(show.channelEpg) ?: return@launch
            page.setAdapter(ArrayObjectAdapter(ShowCardPresenter2(requireContext(), listener, channel, false, false)))
            shows = GuideTVRepository.getInstance(context).getAllShowsForChannel(show.channelEpg) ?: emptyList()
            // The current show's period is selected first.
            val period = if (show.isEnded()) 0 else if (show.isNotStarted()) 2 else 1
            // TabLayout selects the first tab added, so for period 0 select() is only a reselect,
            // which the listener ignores. The direct showPeriod call covers that case: an ended
            // show is filtered once, but a current show twice, once through onTabSelected.
            tabLayout.getTabAt(period)?.select()
            showPeriod(period)
        }
    }

    /**
     * Positions follow the tab order: 0 keeps ended shows, 1 keeps current ones and any other
     * value keeps those not started.
     */
    private fun showPeriod(period: Int) {
        page.setDisplayedShows(shows.filter {
            when (period) {
                0 -> it.isEnded()
                1 -> it.isCurrent()
                else -> it.isNotStarted()
            }
        })
    }
}
