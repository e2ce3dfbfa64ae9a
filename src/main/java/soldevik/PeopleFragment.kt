/*
 * Shows one person's page: name, biography, round picture, a follow toggle and a grid of the shows
 * that person is linked to. The name comes from the fragment arguments, and a coroutine on
 * lifecycleScope then asks PeopleViewModel for the person and the follow state and fills in the
 * views. The follow label and icon are set in three places: the coroutine's first result, the
 * button's own toggle, and the observed list of followed names. Shows are deduplicated before
 * going into an ArrayObjectAdapter, and extras and parental-control age changes redraw the grid.
 * Card clicks go to MainActivity through ShowListener.
 */
package soldevik

import app.services.MatomoService
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.talronor.player.R
import app.download.BaseKeyFragment
import app.home.PeopleViewModel
import kotlinx.coroutines.launch
import app.listeners.CardListener
import app.presenters.TitleShowPresenter
import app.profile.ProfileRepository
import app.repository.ParentalControlRepository
import app.util.RoundedOutlineProvider
import app.util.Utils

class PeopleFragment : BaseKeyFragment() {
    private lateinit var nameTextView: TextView
    private lateinit var biographyTextView: TextView
    private lateinit var pictureImageView: ImageView
    private lateinit var followFAB: FloatingActionButton
    private lateinit var followTextView: TextView
    private lateinit var peopleName: String

    private var showPeopleModel: ShowPeople? = null

    private var showPeople: TextView? = null
    private var showsGridView: VerticalGridView? = null

    /**
     * Set only by applyExtras; ShowListener reads its bookmarks when starting playback, so they
     * are null until the view model first emits extras.
     */
    private var extras: Extras? = null

    /**
     * The presenter and rowAdapter are created only when the person has shows; otherwise they stay
     * null and the safe calls in applyExtras and notifyShowsChanged do nothing.
     */
    private var showsAdapter: TitleShowPresenter? = null

    private var rowAdapter: ArrayObjectAdapter? = null

    private val viewModel: PeopleViewModel by viewModels()

    /**
     * Starts true, so the first tap on the biography animates to 100 lines and the next tap back
     * to 4.
     */
    private var biographyExpanded = true

    /**
     * Stores the extras for ShowListener, hands them to the presenter and redraws every card so
     * the cards can use them.
     */
    private fun applyExtras(extras: Extras) {
        this.extras = extras
        showsAdapter?.extras = extras
        showsGridView?.adapter?.notifyDataSetChanged()
    }

    /**
     * A null list counts as not followed, because the comparison with true fails.
     */
    private fun updateFollowButton(followed: List<String>?) {
        val isSubscribed = followed?.contains(peopleName) == true
        if (isSubscribed) {
            followTextView.text = getString(R.string.people_unsubscribe)
            followFAB.setImageResource(R.drawable.ic_people_unsubscribe)
        } else {
            followTextView.text = getString(R.string.people_subscribe)
            followFAB.setImageResource(R.drawable.ic_people_subscribe)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_people, container, false)

        // A missing argument becomes an empty string, so peopleName is always initialised before
        // the lateinit reads further down.
        peopleName = arguments?.getString("EXTRA_PEOPLE_NAME") ?: ""

        // Pops this fragment off the back stack, but view setup still continues below with the
        // empty name.
        if (peopleName.isEmpty()) {
            requireActivity().supportFragmentManager.popBackStack()
        }

        showPeopleModel = ShowPeople(peopleName)

        nameTextView = rootView.findViewById(R.id.people_textview_name) as TextView
        nameTextView.text = peopleName

        biographyTextView = rootView.findViewById(R.id.people_textview_biography) as TextView
        pictureImageView = rootView.findViewById(R.id.people_imageview_picture) as ImageView
        followFAB = rootView.findViewById(R.id.people_button_follow) as FloatingActionButton
        followTextView =
            rootView.findViewById(R.id.people_button_follow_text) as TextView
        showPeople = rootView.findViewById(R.id.people_p2c_title)
        showsGridView = rootView.findViewById(R.id.people_verticalgridview_p2c)
        val cardView: CardView = rootView.findViewById(R.id.people_cardview_image)
        // Half the diameter gives a circular outline: for example, a 200 px diameter gives a 100f
        // corner radius.
        val radius =
            requireContext().resources.getDimensionPixelSize(R.dimen.card_people_bigdiameter) / 2f
        cardView.outlineProvider = RoundedOutlineProvider(radius)
        cardView.clipToOutline = true

        lifecycleScope.launch {
            val person = viewModel.getFavoritePeople(peopleName)
            val isSubscribed = viewModel.isFavorite(peopleName)

            // The view model calls may suspend while the fragment detaches, and getString and
            // requireContext throw when it is not attached, so the rest of the setup is skipped.
            if (!isAdded) return@launch

            followTextView.text = getString(
                if (isSubscribed) R.string.people_unsubscribe else R.string.people_subscribe
            )
            followFAB.setImageResource(
                if (isSubscribed) R.drawable.ic_people_unsubscribe
                else R.drawable.ic_people_subscribe
            )

            // Each tap refreshes favorites and people shows first, then reads isFavorite to choose
            // the direction. The label, icon and toast change before the add or remove call runs.
            followFAB.setOnClickListener {
                lifecycleScope.launch {
                    viewModel.refreshFavorites(requireContext())
                    viewModel.loadPeopleShows(requireContext())
                    if (viewModel.isFavorite(peopleName)) {
                        MatomoService.getInstance().trackEvent(null, "DELETE_PEOPLE", "")
                        Utils.showToast(
                            context,
                            getString(R.string.people_remove, peopleName)
                        )
                        followTextView.text = getString(R.string.people_subscribe)
                        followFAB.setImageResource(R.drawable.ic_people_subscribe)
                        viewModel.removeFavoritePerson(requireContext(), peopleName)
                    } else {
                        MatomoService.getInstance().trackEvent(null, "ADD_PEOPLE", "")
                        Utils.showToast(
                            context,
                            getString(R.string.people_add, peopleName)
                        )
                        followTextView.text = getString(R.string.people_unsubscribe)
                        followFAB.setImageResource(R.drawable.ic_people_unsubscribe)
                        viewModel.addFavoritePerson(requireContext(), peopleName)
                    }
                }
            }

            if (!isAdded) return@launch

            biographyTextView.text = person?.biography

            // The layout is null before the TextView is measured, which yields false. Otherwise a
            // biography is tappable only when its last visible line was truncated.
            val needsEllipsize = biographyTextView.layout?.let { layout ->
                layout.getEllipsisCount(layout.lineCount - 1) > 0
            } ?: false

            if (needsEllipsize) {
                // Toggles the biography between expanded and collapsed
                biographyTextView.setOnClickListener {
                    val targetLines = if (biographyExpanded) 100 else 4
                    ObjectAnimator
                        .ofInt(biographyTextView, "maxLines", targetLines)
                        .setDuration(300)
                        .start()
                    biographyExpanded = !biographyExpanded
                }
            }
            // When the profile has no custom image URL, no request is made and the ImageView keeps
            // whatever the layout gives it.
            val profile = ProfileRepository.getInstance(context).getProfile()
            val customPeopleImageUrl = profile?.getPeopleBigImageUrl(peopleName)

            if (customPeopleImageUrl != null) {
                val imageLoader = Coil.imageLoader(pictureImageView.context)
                val request = ImageRequest.Builder(pictureImageView.context)
                    .data(customPeopleImageUrl)
                    .target(pictureImageView)
                request.transformations(CircleCropTransformation())
                imageLoader.enqueue(request.build())
            }

            val eventListener = ShowListener(this@PeopleFragment)
            val shows = person?.shows

            // Returning here also means the extras and parental-control observers below are never
            // registered for a person without shows.
            if (shows.isNullOrEmpty()) return@launch

            showPeople?.visibility = View.VISIBLE
            showsGridView?.visibility = View.VISIBLE

            // Filtre strict sur (showId, showSerieId)
            val seen = HashSet<Pair<Any?, Any?>>()
            val dedupedShows = ArrayList<Show>()
            person?.shows?.forEach { show ->
                val key = Pair(show.showId, show.showSerieId)
                // HashSet.add returns false for a key already seen, so the first occurrence wins.
                // For example, shows with keys (1, null), (1, null) and (1, 5) leave the first and
                // the third.
                if (seen.add(key)) dedupedShows.add(show)
            }

            showsAdapter = TitleShowPresenter(requireContext(), eventListener)
            rowAdapter = ArrayObjectAdapter(showsAdapter)
            rowAdapter?.addAll(0, dedupedShows)
            // The non-null assertion holds because rowAdapter was assigned two lines above.
            showsGridView?.adapter = Utils.createListRowPresenter(rowAdapter!!)
            // A span count of 1 lays the rows out as a single vertical column.
            showsGridView?.layoutManager =
                GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
            showsGridView?.setHasFixedSize(true)

            viewModel.extras.observe(viewLifecycleOwner) { extras ->
                applyExtras(extras)
            }

            // Any change to the unlocked age redraws every card. The isAdded check skips the
            // redraw if the fragment has been detached since the observer was registered.
            ParentalControlRepository.obtain(requireContext()).unlockedAge.observe(
                viewLifecycleOwner
            ) {
                if (!isAdded) return@observe
                notifyShowsChanged()
            }
        }

        // Registered synchronously, before the coroutine has a result, so this observer and the
        // coroutine may set the follow button in either order.
        viewModel.names.observe(viewLifecycleOwner) { followed ->
            updateFollowButton(followed)
        }
        return rootView
    }

    private fun notifyShowsChanged() {
        showsGridView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Every handler casts the host activity to MainActivity, so the fragment must be shown inside
     * that activity.
     */
    private class ShowListener(private val fragment: PeopleFragment) : CardListener {
        override fun onSerieClick(card: View, show: ShowSerie) {
            (fragment.activity as MainActivity).showSerie(show, false)
        }

        override fun onShowClick(card: View, show: Show) {
            (fragment.activity as MainActivity).showDetails(show, false)
        }

        /**
         * A long press on a series opens its series page. Any other show starts playing with the
         * bookmarks from the last extras received.
         */
        override fun onShowLongClick(card: View, show: Show) {
            if (show is ShowSerie) {
                (fragment.activity as MainActivity).showSerie(show, false)
            } else {
                (fragment.activity as MainActivity).playShow(show, fragment.extras?.bookmarks)
            }
        }

        /**
         * Focus changes on cards need no handling here.
         */
        override fun onShowFocusChange(v: View, show: Show, state: Boolean) {
        }
    }

    /**
     * Fixed value for the title property declared by BaseKeyFragment.
     */
    override val title = "PeopleFragment"
}
