package soldevik

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.download.BaseKeyFragment
import app.repository.ParentalControlRepository
import app.util.CommonUtils
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.ui.elements.AdaptiveTabLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.textfield.TextInputLayout
import com.talronor.player.R
import app.logging.Logger

/**
 * Layout for class is a tab layout with injectable layout.
 */
abstract class PeriodTabFragment(private val layoutRes: Int) : BaseKeyFragment() {
    /**
     * Tab layout.
     */
    lateinit var periodTabLayout: AdaptiveTabLayout

    /**
     * View pager for the fragments by period. Only those with data are visible.
     */
    private lateinit var viewPager: ViewPager2
    /**
     * Replaced together with the ViewPager2 adapter whenever the selected fragments change,
     * because each adapter has a fixed page count.
     */
    private var pagerAdapter: PeriodPagerAdapter? = null

    lateinit var allFragments: List<ChildPageFragment>
    var quotaLayout: ConstraintLayout? = null
        private set
    var systemUsedTextView: TextView? = null
        private set
    var appUsedTextView: TextView? = null
        private set
    var availableTextView: TextView? = null
        private set
    var quotaProgressBar: ProgressBar? = null
        private set

    private var initialY: Float = 0f
    private var hideAnimator: ObjectAnimator? = null
    private var showAnimator: ObjectAnimator? = null

    /**
     * Subset of allFragments whose counter is above zero, in allFragments order. Pager position N
     * shows element N.
     */
    var selectedFragments: MutableList<ChildPageFragment> = mutableListOf()

    var shows: MutableList<Show> = ArrayList()
        private set

    /**
     * List of filtered shows.
     */
    var filteredShows: MutableList<Show> = ArrayList()
        private set

    /**
     * List of tab titles.
     */
    val periodNames: MutableList<String> = ArrayList()

    var categoryNames: ArrayList<String> = ArrayList<String>()
        private set
    lateinit var categoryTextField: TextInputLayout
    lateinit var categoryAutoCompleteTextView: AutoCompleteTextView

    /**
     * Preset the recent filter category parameter
     */
    private fun prefilterCategory() {
        // This argument is removed once it has been applied. Later dropdown rebuilds then fall
        // back to the first category and do not restore this one.
        val defaultCategory: String? =
            arguments?.getString("EXTRA_CURRENT_CATEGORY")

        Logger.log("ChildFragment: Prefilter with default category=$defaultCategory (${categoryNames.size})")
        if (null != defaultCategory) {
            // The adapter is built from categoryNames in updateCategoryDropdown, so a list index
            // is also an adapter position.
            val pos: Int = categoryNames.indexOf(defaultCategory)
            if (-1 != pos) {
                // Passing false sets the text without filtering, and no item click fires, so
                // updateList is not triggered from here.
                categoryAutoCompleteTextView.setText(
                    categoryAutoCompleteTextView.adapter.getItem(pos).toString(),
                    false
                )
                arguments?.remove("EXTRA_CURRENT_CATEGORY")
            }
        }
    }

    /**
     * Preset a view pager period filter by recent filter category period
     */
    private fun prefilterPeriod() {
        // Unlike the category, this argument is kept, so every updateList call applies it again.
        val defaultPeriod: String? =
            arguments?.getString("EXTRA_CURRENT_TOPFILTER")

        Logger.log("ChildFragment: Prefilter with default period=$defaultPeriod (${periodNames.size})")
        if (null != defaultPeriod) {
            // An exact name match is preferred, otherwise the first period containing the default
            // period string.
            var index: Int = periodNames.indexOf(defaultPeriod)
            if (-1 == index) {
                index = periodNames.indexOfFirst { it.contains(defaultPeriod) }
            }
            if (-1 != index) {
                viewPager.setCurrentItem(index, false)
            }
        }
    }

    /**
     * There is change in the number of tabs - selected tabs and number of non zero counters
     * don't match.
     */
    private fun hasTabCountChanged(rCounter: Array<Int>): Boolean {
        // Example: counters [3, 0, 5] with selected [f0, f2] gives false. Counters [3, 2, 0] give
        // the same count of 2, but f1 is not selected, so the result is true.
        val nNonZeroTabs: Int = rCounter.count { it > 0 }

        if (nNonZeroTabs != selectedFragments.size) {
            return true
        }
        rCounter.forEachIndexed { index, i ->
            if (0 < i) {
                // Counters beyond the end of allFragments are ignored here and when building the
                // selection.
                if ((allFragments.size > index) && !selectedFragments.contains(allFragments[index])) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Update the tabs
     */
    open fun updateTabs(rCounter: Array<Int>) {
        // if either the number of tabs changes or there is a difference in the selected
        // fragments scaffold the tabs from the active fragments
        if (hasTabCountChanged(rCounter) || 0 == selectedFragments.size) {
            Logger.log("ChildFragment: Update tabs")

            selectedFragments.clear()

            // Add all non empty fragments to the child fragment
            rCounter.forEachIndexed { index, i ->
                if (0 < i && allFragments.size > index) {
                    selectedFragments.add(allFragments[index])
                }
            }
            // Set offscreen page limit to number of fragments so all tab fragments are kept
            if (0 < selectedFragments.size) {
                viewPager.offscreenPageLimit = selectedFragments.size
            }

            // Recreate period titles by creating new tabs
            periodTabLayout.removeAllTabs()
            pagerAdapter = PeriodPagerAdapter(this@PeriodTabFragment, selectedFragments.size)
            viewPager.adapter = pagerAdapter
            TabLayoutMediator(
                periodTabLayout,
                viewPager
            ) { tab, position ->
                // Assign title to tab name - do NOT add a counter
                tab.text = periodNames[position]
            }.attach()
            periodTabLayout.scheduleResize()
        } else {
            // There is a new data set, but all tab fragments are the same - so just
            // change the tab name
            Logger.log("ChildFragment: No new tabs, refresh counter only")

            // The title is of the form title\ncounter
            var nIndex: Int = 0

            // nIndex counts only non-zero counters, so it tracks the tab position, while nWindow
            // is the index into allFragments.
            rCounter.forEachIndexed { nWindow: Int, nCounter: Int ->
                if (nCounter > 0) {
                    // Build current tab title from period and counter
                    var currentTitle = periodTabLayout.getTabAt(nIndex)?.text?.toString() ?: ""

                    // Titles without a line break are left as they are. "Today\n4" with counter 7
                    // becomes "Today\n7".
                    if (currentTitle.contains("\n")) {
                        val titleStub = currentTitle.substringBefore("\n")
                        val newTitle = "$titleStub\n$nCounter"
                        periodTabLayout.getTabAt(nIndex)?.text = newTitle
                    }
                    nIndex++
                }
            }
        }
    }

    /**
     * This updates the category list by  either hiding or showing it. If it is show, then
     * an attempt is made to display the category selected before a reload of the content.
     */
    open fun updateCategoryDropdown() {
        // The dropdown is shown only for three or more categories. With 0 to 2 categories it is
        // hidden.
        if (categoryNames.isNotEmpty() && categoryNames.size > 2) {
            categoryTextField.visibility = View.VISIBLE

            categoryAutoCompleteTextView.setAdapter(
                ArrayAdapter(
                    requireContext(),
                    R.layout.list_item_dropdown,
                    categoryNames
                )
            )
            // The first category is the default, and prefilterCategory may override it afterwards.
            categoryAutoCompleteTextView.setText(
                categoryAutoCompleteTextView.adapter.getItem(0).toString(),
                false
            )
            prefilterCategory()
        } else {
            categoryTextField.visibility = View.GONE
            // Hidden, the dropdown still holds its first category ("All"), which the lists filter by.
            categoryAutoCompleteTextView.setText(categoryNames.firstOrNull(), false)
        }
    }

    override fun onResume() {
        super.onResume()
        notifyAdaptersChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each callback from the unlocked-age source re-runs onRefreshRequested, which subclasses
        // may override to reload.
        ParentalControlRepository.obtain(requireContext())
            .unlockedAge.observe(viewLifecycleOwner) {
                onRefreshRequested()
            }
        loadContent()
    }

    override fun isBackHandled(): Boolean {
        // The activity check avoids requireActivity throwing after detach. True is returned only
        // when a back stack entry exists.
        return if (activity != null && requireActivity().supportFragmentManager.backStackEntryCount > 0) {
            requireActivity().supportFragmentManager.popBackStack()
            true
        } else {
            false
        }
    }

    /**
     * Adapter to show the selected fragments by tabs.
     */
    inner class PeriodPagerAdapter(fragment: Fragment, private val pageCount: Int) :
        FragmentStateAdapter(fragment) {
        override fun createFragment(position: Int): Fragment {
            return selectedFragments[position]
        }

        override fun getItemCount(): Int {
            return pageCount
        }
    }

    fun resetAdapter() {
        pagerAdapter = PeriodPagerAdapter(this@PeriodTabFragment, selectedFragments.size)
        viewPager.adapter = pagerAdapter
    }

    fun notifyAdaptersChanged() {
        selectedFragments.forEach { fragment -> fragment.gridView?.adapter?.notifyDataSetChanged() }
    }

    /**
     * Initiate the creation of the fragment and view tree
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(layoutRes, container, false)
        periodTabLayout = view.findViewById(R.id.child_tablayout_period)
        viewPager = view.findViewById(R.id.child_viewpager)

        quotaLayout = view.findViewById(R.id.child_layout_quota)
        quotaProgressBar = view.findViewById(R.id.child_quota_progressbar)
        systemUsedTextView = view.findViewById(R.id.child_quota_textview_system_used)
        appUsedTextView = view.findViewById(R.id.child_quota_textview_app_used)
        availableTextView = view.findViewById(R.id.child_quota_textview_available)
        if (!resources.getBoolean(R.bool.is_tablet)) { // No bottom nav bar on tablet
            // Precondition: the quota view exists and sits directly in a CoordinatorLayout.
            // Otherwise the cast throws.
            val params = quotaLayout?.layoutParams as CoordinatorLayout.LayoutParams
            params.bottomMargin =
                resources.getDimension(R.dimen.bottom_bar_height).toInt()
            quotaLayout?.layoutParams = params
        }
        // Pixels of app bar offset below which the list counts as at the top.
        val scrollThreshold = 10
        // Example: at density 2 this is 200 px. A resting y of 1500 slides to 1700.
        val hideDistance =
            CommonUtils.dpToPixels(100f, requireContext())
        val appBarLayout: AppBarLayout = view.findViewById(R.id.child_appbarlayout)
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _: AppBarLayout?, verticalOffset: Int ->
            // Only act on a visible quota layout that is not at the top
            if (quotaLayout == null || quotaLayout!!.visibility != View.VISIBLE || quotaLayout!!.y == 0f) return@OnOffsetChangedListener
            // The first non-zero y seen is taken as the quota panel's resting position.
            if (0f == initialY) {
                initialY = quotaLayout!!.y
            }
            val currentY = quotaLayout!!.y
            // Determine scroll direction based on verticalOffset
            if ((Math.abs(verticalOffset) < scrollThreshold)) {
                // Exact equality means a new animation starts only from one of the two end
                // positions, never mid-slide.
                if (currentY == initialY + hideDistance) {
                    if (hideAnimator == null || !hideAnimator!!.isRunning) {
                        // Cancel the running animation before starting a new one
                        if (showAnimator != null) {
                            showAnimator!!.cancel()
                        }
                        // Near the top, a panel pushed down by hideDistance returns to its resting
                        // y over 300 ms.
                        hideAnimator = ObjectAnimator.ofFloat(
                            quotaLayout, "y", currentY,
                            initialY
                        )
                        hideAnimator!!.duration = 300
                        hideAnimator!!.start()
                    }
                }
            } else {
                if (currentY == initialY) {
                    if (showAnimator == null || !showAnimator!!.isRunning) {
                        if (hideAnimator != null) {
                            hideAnimator!!.cancel()
                        }
                        // Once scrolled, a panel at rest slides down by hideDistance over 200 ms.
                        showAnimator = ObjectAnimator.ofFloat(
                            quotaLayout, "y", currentY,
                            initialY + hideDistance
                        )
                        showAnimator!!.duration = 200
                        showAnimator!!.start()
                    }
                }
            }
        })

        categoryTextField = view.findViewById(R.id.child_textfield_category)
        categoryAutoCompleteTextView = view.findViewById(R.id.child_autocompletetextview_category)
        categoryAutoCompleteTextView.setOnItemClickListener { _: AdapterView<*>?, _: View?, _: Int, _: Long ->
            updateList()
        }

        periodTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    // The tab title is passed as the period key, so subclasses receive the text
                    // set in updateTabs.
                    onPeriodSelected("${tab.text}")
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
        return view
    }

    abstract fun onPeriodSelected(period: String)

    abstract fun loadContent()

    open fun updateList(refresh: Boolean = false) {
        prefilterPeriod()
    }

    /**
     * Get the index of the currently selected page
     */
    fun getCurrentPageIndex(): Int {
        return viewPager.getCurrentItem()
    }

    /**
     * Fragment specific implementation to update itself.
     */
    open fun onRefreshRequested() {
        notifyAdaptersChanged()
    }
}
