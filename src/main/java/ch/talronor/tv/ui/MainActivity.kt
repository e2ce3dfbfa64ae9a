/*
 * Main screen of the app, holding three layers that share one set of fields. The first is a
 * fragment container that navigateTo fills with one tab page. The second is a stack of
 * bottom-sheet panels kept in two parallel lists. The third is a draggable player that grows to
 * fullscreen and shrinks back to a corner mini player. Playback flows from playShow through the
 * asset resolver to playMediaAsset, which takes audio focus. It then goes to startPlayback, which
 * runs the age check and either casts the asset or plays it locally. Lifecycle callbacks pair up
 * the registration of receivers, the cast listener and the network callback, so each registration
 * has a matching release.
 */
package ch.talronor.tv.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnticipateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.get
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.mediarouter.app.MediaRouteButton
import app.channel.ChannelRepository
import app.common.CommonApplication
import ch.talronor.tv.MyApplication
import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Profile
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowExploreCategory
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.player.UIPlayerView
import ch.talronor.tv.services.MyDownloadService
import ch.talronor.tv.services.NetboxService
import ch.talronor.tv.ui.elements.AutoCloseBottomSheetBehavior
import ch.talronor.tv.ui.elements.InstantAutoCompleteTextView
import coil.Coil
import coil.request.ImageRequest
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.gms.cast.CredentialsData
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationBarView
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talronor.player.R
import app.backend.BackendClient
import app.download.BaseKeyFragment as BaseFragment
import app.download.CustomCastDialogFactory as CastDialogFactory
import app.download.SystemDialogReceiverRegistrar as HomeWatcher
import fragments.ChannelUniverseFragment
import soldevik.ChildChannelFragment as ChannelsFragment
import soldevik.DetailsFragment
import soldevik.SoldeVikDetailsFragment as ExploreDetailsFragment
import soldevik.SoldeVikCategoryFragment as ExploreFragment
import soldevik.GuideTVFragment as GuideTvFragment
import soldevik.HomeFragment
import fragments.LayoutAwareFragment
import soldevik.ChildLiveFragment as LiveFragment
import soldevik.ChildMySportsFragment as MySportsFragment
import soldevik.OtpPairFragment
import soldevik.PeopleFragment
import soldevik.ChildPeopleListFragment as PeopleListFragment
import soldevik.ChildPeopleShowsFragment as PeopleShowFragment
import soldevik.RecChoiceDialogFragment as RecChoiceFragment
import soldevik.ChildRecordingFragment as RecordingsFragment
import soldevik.AppsFragment as RemoteAppsFragment
import soldevik.RemoteFragment
import soldevik.SerieFragment
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.services.MatomoService as AnalyticsTracker
import app.services.NetboxWatcher as BoxRepository
import app.services.PrefSettingsManager as LocalDataStore
import app.services.MediaAssetFactory as MediaAssetResolver
import org.json.JSONObject
import player.PipHelper
import app.repository.DownloadRepository
import app.repository.ExtrasRepository
import app.repository.HomeFeedRepository as HomeRowsRepository
import app.repository.ParentalControlRepository
import app.repository.DetailsRepository as ShowRepository
import app.profile.ProfileRepository as UserSession
import ui.settings.ChannelOrderFragment
import ui.settings.FeedbackFragment
import ui.settings.HomeChoiceFragment
import ui.settings.HomeOrderFragment
import ui.settings.MyAccountFragment
import ui.settings.ParentalControlFragment
import ui.settings.SettingsFragment
import timber.log.Timber
import app.util.AppUpdateHelper as ActivityWatcher
import app.util.ActiveFragmentFinder
import app.util.Clock
import app.util.Utils
import utils.FeatureUtils
import app.util.NetworkUtils
import utils.UiHelper
import app.util.hideKeyboard
import app.util.showKeyboard
import app.home.HomeViewModel as MainViewModel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Every later callback reads the lateinit currentFragment, so onCreate must assign it before it
 * returns. The unauthenticated branch calls finish() before that point, after which the platform
 * goes straight to onDestroy, and onDestroy only touches nullable fields.
 */
@Suppress("RestrictedApi")
class MainActivity : AppCompatActivity() {

    companion object

    /**
     * Non-null only while the activity is in picture-in-picture mode; it is created on entering
     * that mode and unregistered and cleared on leaving it.
     */
    private var pipReceiver: BroadcastReceiver? = null
    /**
     * Set once by createDownloadListener and also used there as the guard, so the download
     * observer and the manager listener are attached a single time; onDestroy detaches it.
     */
    private var downloadListener: DownloadManager.Listener? = null
    /**
     * True from the moment a second finger goes down until ACTION_UP, so onFling ignores swipes
     * that are part of a pinch.
     */
    private var isScaling: Boolean = false
    /**
     * Written only on API 26 and above, by a granted request in playMediaAsset and by the
     * focus-change listener.
     */
    var hasAudioFocus: Boolean = false
        private set
    private var isTablet: Boolean = false
    /**
     * Created in onCreate; its numberOfDownload and nbPlay flows back the download counter and the
     * playback counter used for the review prompt.
     */
    internal var serviceManager: LocalDataStore? = null
    /**
     * Built on the first playMediaAsset call and reused afterwards; requestAudioFocus dereferences
     * it with !!, so it must run after that builder.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Wraps the player view; it is positioned only through ConstraintLayout margins anchored to
     * the right and bottom edges.
     */
    internal var draggableView: FrameLayout? = null
    private var miniPlayer: UIPlayerView? = null
    /**
     * Set just before miniPlayer.play and cleared in stopPlayer; it gates media-key handling, the
     * back order and picture-in-picture entry.
     */
    private var isPlaying: Boolean = false
    private lateinit var toolbar: MaterialToolbar
    private lateinit var appBarLayout: AppBarLayout
    private var homeWatcher: HomeWatcher? = null
    /**
     * Changed only by updateFullscreen, which returns early when the requested state equals the
     * current one.
     */
    var isFullscreen: Boolean = false
        private set
    /**
     * Asset last handed to startPlayback, or rebuilt from the cast receiver's media; swipes switch
     * channels relative to it and bookmark values are written onto it.
     */
    internal var currentAsset: MediaAsset? = null
    /**
     * Finger distance to the parent's right and bottom edges minus the margins, captured on
     * ACTION_DOWN; a double tap resets both to 0, which ACTION_MOVE treats as no drag in progress.
     */
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    /**
     * Parent size measured on each ACTION_DOWN, so dragging uses the layout size from the start of
     * the gesture.
     */
    private var parentWidth = 0
    private var parentHeight = 0
    /**
     * Smallest gap kept between the mini player and the parent edges while dragging, and the
     * resting right and bottom margin after shrinking.
     */
    private var miniPlayerMargin = 0
    /**
     * Page that receives key events and back handling; navigateTo and the back-stack listener swap
     * it and call onHidden and onShown around the change.
     */
    private lateinit var currentFragment: BaseFragment
    /**
     * Single home instance created in onCreate and reused by every navigation back to home.
     */
    private var homeFragment: HomeFragment? = null
    var bottomNav: NavigationBarView? = null
        private set
    private var recChoiceFragment: RecChoiceFragment? = null
    /**
     * Dim layer behind the sheets; its alpha is at most 0.7 while a single sheet slides.
     */
    private lateinit var bottomSheetBackground: View
    private lateinit var bottomSheetsCoordinatorLayout: CoordinatorLayout
    /**
     * Created at most once, when a loaded profile enables websockets; onDestroy removes its
     * handlers and disconnects it.
     */
    private var socket: Socket? = null
    /**
     * startPlayback only shows and starts the local player while this is true, so an asset
     * resolved after onPause is not played.
     */
    private var isActivityResumed: Boolean = false
    /**
     * Routes startPlayback to casting; it becomes true when a session resumes, or after a started
     * session answers on the custom namespace.
     */
    private var isCastReady: Boolean = false
    /**
     * Assigned in onCreateOptionsMenu; onPrepareOptionsMenu dereferences it with !!, so it relies
     * on the menu having been created first.
     */
    private var castMenuItem: MenuItem? = null
    private var castContext: CastContext? = null
    private var castSession: CastSession? = null
    private var remoteMediaClient: RemoteMediaClient? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    /**
     * Recomputed from scratch by checkMirroring on every display change; while true, each playback
     * start shows a warning toast.
     */
    private var isMirroring: Boolean = false
    /**
     * The splash pre-draw listener lets drawing start once both this and isUiReady are true,
     * unless the timeout or the waiting check ends it first.
     */
    var isDataReady: Boolean = false
    var isUiReady: Boolean = false
    /**
     * Taken when the activity object is built; the splash pre-draw check measures its 10-second
     * limit from here.
     */
    private var startTime: Long = Clock.timer.now()
    /**
     * Holds the show of the most recent details sheet; hideDetails resets it to null whenever the
     * top sheet is popped.
     */
    val showLiveData = MutableLiveData<Show>()
    /**
     * Parallel stacks in which entry i of each belongs to the same sheet. The show methods push to
     * both, hideDetails pops the top of both, and closeAllBottomSheetsAndFragments empties both
     * together.
     */
    private val bottomFragments: MutableList<BaseFragment> = ArrayList()
    private val bottomSheetBehaviors: MutableList<AutoCloseBottomSheetBehavior<View>> = ArrayList()
    /**
     * getAndSet(true) in onProfileChange lets only the first qualifying profile launch socket
     * creation; nothing in this class sets it back to false.
     */
    private var socketConnecting = AtomicBoolean(false)
    private val castSessionCallback = CastSessionCallback()
    /**
     * The first onNetworkAvailable call only clears this flag, and every later call invalidates
     * the extras and channel caches.
     */
    private var initialLoad: Boolean = true

    /**
     * On each status update from the cast receiver, the remote position is stored as a bookmark
     * without syncing; the final synced save happens when the session closes.
     */
    private val castCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            super.onStatusUpdated()
            syncCastPosition(false)
        }
    }

    private val viewModel: MainViewModel by viewModels()

    /**
     * Registered in onResume and unregistered in onPause. When the connectivity helper reports a
     * real change, it reloads the boxes, refreshes the remote menu item and tells the player about
     * the new network.
     */
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (NetworkUtils.handleConnectivityChange(intent)) {
                BoxRepository.getInstance((application as MyApplication).backendSettings).loadBoxes {
                    updateRemoteMenu()
                }
                miniPlayer?.onNetworkChanged(applicationContext)
            }
        }
    }

    /**
     * On API 26 and above, playback starts only when audio focus is granted, and a denied request
     * leaves the asset unplayed with no message. Older versions play without any focus handling.
     */
    fun playMediaAsset(mediaAsset: MediaAsset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = audioFocusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener { focusChange ->
                    Timber.d("MainActivity: audio focus change = $focusChange")
                    // Focus changes outside both lists, such as a transient loss that allows
                    // ducking, leave hasAudioFocus and the player unchanged.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        hasAudioFocus = false
                        miniPlayer?.onAudioFocusLost()
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN
                        || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                        || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                        || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
                        hasAudioFocus = true
                        miniPlayer?.onAudioFocusGained()
                    }
                }.build()
            // The same listener instance stays attached to the reused request, so later focus
            // changes keep reaching the current miniPlayer.
            if (requestAudioFocus()) {
                hasAudioFocus = true
                startPlayback(mediaAsset)
            }
        } else {
            // Below API 26, hasAudioFocus stays false because nothing here writes it.
            startPlayback(mediaAsset)
        }
    }

    /**
     * Pushes a series sheet that opens fully expanded, unlike showDetails, whose first sheet opens
     * collapsed. The background is dimmed right away because onSlide does not run for a sheet that
     * starts expanded.
     */
    fun showSerie(showSerie: ShowSerie, hidePrevious: Boolean = true, filter: String? = null) {
        val bottomSheetContainer = createBottomSheetContainer(hidePrevious)
        bottomSheetContainer.background = ContextCompat.getDrawable(this, R.drawable.bottomsheet_background)
        val bottomSheetBehavior = createBottomSheetBehavior(bottomSheetContainer, BottomSheetBehavior.STATE_EXPANDED)
        bottomSheetBackground.alpha = 0.7f
        AnalyticsTracker.getInstance().trackScreen("SerieFragment")

        val fragment = SerieFragment()
        val bundle = Bundle()
        bundle.putSerializable("EXTRA_CURRENT_SERIE", showSerie)
        // The top filter key is only added when a filter is given, so the fragment sees an absent
        // key rather than a null value.
        if (filter != null) {
            bundle.putString("EXTRA_CURRENT_TOPFILTER", filter)
        }
        fragment.arguments = bundle
        // The sheet container gets a generated view id, and that id is later matched in
        // hideDetails to find the top sheet.
        supportFragmentManager.beginTransaction().add(bottomSheetContainer.id, fragment, "FRAGMENT_SERIE").commit()
        bottomFragments.add(fragment)
        bottomSheetBehaviors.add(bottomSheetBehavior)
        Timber.d("MainActivity: Add serie for show ${showSerie.id} (total bottom fragments = ${bottomFragments.size}, hidePrevious = $hidePrevious)")
    }

    /**
     * Shows that have not started and series entries are ignored. A past show with no positive
     * bookmark is resolved as a start-over asset, and every other case goes through buildAsync.
     * For example, a finished show with bookmark 0 starts over, while the same show with bookmark
     * 120 uses buildAsync.
     */
    fun playShow(show: Show, bookmarks: HashMap<String, Int>?) {
        if (show.isNotStarted()) {
            return
        }
        if (show !is ShowSerie) {
            if (!show.isCurrent() && show.getBookmarkInSeconds(bookmarks) <= 0) {
                MediaAssetResolver(this).buildStartOver(show) { playMediaAsset(it) }
            } else {
                MediaAssetResolver(this).buildAsync(show, false) { playMediaAsset(it) }
            }
        }
    }

    /**
     * When the repository allows minAge, the callback runs at once with a null pin and no dialog
     * is shown. Otherwise the callback only runs after a pin is accepted, and cancel or a rejected
     * pin never calls it.
     */
    fun checkAge(rootView: ViewGroup, minAge: Int, showTitle: String?, channelImage: String?, cancellable: Boolean, parentalControlCallback: (pin: String?) -> Unit) {
        if (ParentalControlRepository.obtain(this).isAgeAllowed(minAge)) {
            parentalControlCallback(null)
            return
        }
        runBlocking { }
        // The view is inflated against rootView for layout params only (attach is false), and the
        // dialog then hosts it.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_parentalcontrol, rootView, false)
        if (showTitle != null) {
            val showTitleTextView = dialogView.findViewById<TextView>(R.id.parentalcontrol_textview_showtitle)
            showTitleTextView.text = showTitle
            showTitleTextView.visibility = View.VISIBLE
        }
        if (channelImage != null) {
            val channelLogoImageView = dialogView.findViewById<ImageView>(R.id.parentalcontrol_imageview_channellogo)
            // The logo loads asynchronously through Coil, so the dialog appears before the image
            // does.
            Coil.imageLoader(channelLogoImageView.context).enqueue(
                ImageRequest.Builder(channelLogoImageView.context).data(channelImage).target(channelLogoImageView).build()
            )
            channelLogoImageView.visibility = View.VISIBLE
        }
        val editText = dialogView.findViewById<EditText>(R.id.dialog_parentalcontrol_edittext)
        AlertDialog.Builder(this)
            .setTitle(R.string.parentalcontrol_check_title)
            .setView(dialogView)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                editText.hideKeyboard(this)
                val pin = editText.text.toString()
                // checkPin suspends, so the result is handled in lifecycleScope after the dialog
                // has already closed.
                lifecycleScope.launch {
                    // Code 1 accepts and passes the typed pin on, code 2 shows the generic check
                    // error, and every other code shows the pin error.
                    when (ParentalControlRepository.obtain(this@MainActivity).checkPin(pin, minAge)) {
                        1 -> {
                            parentalControlCallback(pin)
                        }
                        2 -> {
                            Utils.showMessageResource(this@MainActivity, R.string.parentalcontrol_check_error)
                        }
                        else -> {
                            UiHelper.showPinError(this@MainActivity)
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                editText.hideKeyboard(this)
            }
            .show()
        editText.requestFocus()
        // The keyboard request is posted 200 ms later, after show() has returned and the dialog
        // window exists, instead of being made while the builder call is still running.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            editText.showKeyboard(this)
        }, 200L)
    }

    /**
     * While playing, every listed key on ACTION_DOWN is consumed here and returns true, including
     * all D-pad directions. During playback the fragments therefore never see those keys.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && isPlaying) {
            when (event.keyCode) {
                // The D-pad center key toggles play and pause like the media key and also reveals
                // the controls.
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_DPAD_CENTER -> {
                    miniPlayer?.togglePlayPause()
                    miniPlayer?.showControls()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_DPAD_LEFT -> {
                    miniPlayer?.seek(false, true)
                    miniPlayer?.showControls()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    miniPlayer?.seek(true, true)
                    miniPlayer?.showControls()
                    return true
                }
                // Channel keys and D-pad up/down switch channels
                KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP -> {
                    // true returns before the asset is resolved; the new channel plays later, and
                    // a null result leaves the current playback unchanged.
                    lifecycleScope.launch {
                        val resolver = MediaAssetResolver(this@MainActivity)
                        val channelEpg = miniPlayer?.getCurrentMediaAsset()?.channelEpg
                        val asset = resolver.buildChannelPrevious(channelEpg, true)
                        if (asset != null) {
                            playMediaAsset(asset)
                        }
                    }
                    miniPlayer?.showControls()
                    return true
                }
                // Same flow as channel up, but it asks the resolver for the next channel, relative
                // to the asset currently in the player.
                KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    lifecycleScope.launch {
                        val resolver = MediaAssetResolver(this@MainActivity)
                        val channelEpg = miniPlayer!!.getCurrentMediaAsset()?.channelEpg
                        val asset = resolver.buildChannelNext(channelEpg, true)
                        if (asset != null) {
                            playMediaAsset(asset)
                        }
                    }
                    miniPlayer?.showControls()
                    return true
                }
            }
        }
        // Keys not taken by the player go to the current page first, and only reach the default
        // dispatch when that page declines them.
        if (currentFragment.handleKeyEvent(event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Only ACTION_DOWN is inspected, and the event is always passed on to super, so these side
     * effects never swallow the touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            // A focused text field loses focus and hides the keyboard when the press lands outside
            // its visible rectangle.
            if (v != null && (v is EditText || v is InstantAutoCompleteTextView)) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    v.hideKeyboard(this)
                }
            } else {
                // Only the top sheet counts, and only when it is fully expanded; a collapsed sheet
                // lets outside touches through.
                val bottomSheetBehavior = bottomSheetBehaviors.lastOrNull()
                if (bottomSheetBehavior != null && bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    val outRect = Rect()
                    // When the top fragment has no view, the Rect stays empty and contains no
                    // point, so the press counts as outside.
                    bottomFragments.lastOrNull()?.view?.getGlobalVisibleRect(outRect)
                    // An outside press closes every stacked sheet at once, not just the top one.
                    if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                        closeAllBottomSheetsAndFragments()
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Back is handled by the first matching case in this order: leave fullscreen, close the
     * recording-choice dialog, hide the top sheet, let the page handle it, return to home, stop
     * playback, and finally the default behaviour.
     */
    override fun onBackPressed() {
        if (isPlaying && isFullscreen) {
            updateFullscreen(false, true)
        } else if (recChoiceFragment?.isAdded == true) {
            dismissRecChoice(true)
        } else if (bottomFragments.isNotEmpty() && bottomSheetBehaviors.isNotEmpty()) {
            // Hiding only sets the state; the sheet callback then calls hideDetails and removes
            // the container view.
            bottomSheetBehaviors.last().state = BottomSheetBehavior.STATE_HIDDEN
        } else if (currentFragment.isBackHandled()) {
            // Handled by the fragment
        } else if (supportFragmentManager.backStackEntryCount == 0 && currentFragment.javaClass != HomeFragment::class.java && homeFragment != null) {
            // Only taken at the root of the back stack, on a non-home page, and once a home
            // instance exists; it also syncs the bottom bar selection.
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.container, homeFragment!!).commit()
            bottomNav?.selectedItemId = R.id.navigation_home
        } else {
            // At the final level, a playing video is stopped first, and only a second back press
            // with nothing playing leaves the activity.
            if (isPlaying) {
                stopPlayer()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The mini player size is in resource dimensions and the parent size changed, so the
        // player is re-animated to the mini size whenever it is not fullscreen.
        if (!isFullscreen) {
            animateToMiniPlayer()
        }
        // Only pages implementing LayoutAwareFragment are told to re-layout.
        val layoutAwareFragment = currentFragment as? LayoutAwareFragment
        layoutAwareFragment?.updateLayout(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // The cast button is set up while the menu is inflated, which also fills castMenuItem for
        // onPrepareOptionsMenu.
        setupCastButton(menu)
        return true
    }

    override fun onDestroy() {
        // The readiness flags are cleared before teardown, so a leftover splash check no longer
        // sees this instance as ready.
        isDataReady = false
        isUiReady = false
        homeFragment?.resetState()
        super.onDestroy()
        // Player teardown runs after super.onDestroy, followed by the listeners and callbacks
        // registered in onCreate, onResume and createDownloadListener.
        miniPlayer?.onActivityDestroy()
        downloadListener?.let {
            MyDownloadService.getDownloadManager(applicationContext).removeListener(it)
        }
        castContext?.let {
            it.sessionManager?.removeSessionManagerListener(castSessionCallback, CastSession::class.java)
        }
        remoteMediaClient?.unregisterCallback(castCallback)
        // off() removes every event handler before the disconnect, so no reload runs during
        // shutdown.
        socket?.off()
        socket?.disconnect()
        displayListener?.let {
            (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(it)
        }
    }

    /**
     * handleIntent receives the new intent directly, because getIntent() still returns the one
     * that started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_remote) {
            navigateTo("MOBILE_MENU_REMOTE")
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * While something is playing, the position is saved before the activity leaves the foreground.
     * The receivers registered in onResume are released here.
     */
    override fun onPause() {
        super.onPause()
        currentFragment.onHidden()
        isActivityResumed = false
        if (miniPlayer != null && isPlaying) {
            val mediaAsset = miniPlayer?.getCurrentMediaAsset()
            saveBookmark(mediaAsset, miniPlayer!!.getBookmark())
        }
        homeWatcher?.unregister()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that case is only logged.
        try {
            unregisterReceiver(networkReceiver)
        } catch (e: IllegalArgumentException) {
            Timber.e(e)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            // Handle the play/pause action of the picture-in-picture window
            pipReceiver = object : BroadcastReceiver() {
                // Control types 1 and 2 both toggle play and pause; any other value, and any other
                // action, is ignored.
                override fun onReceive(context: Context, intent: Intent?) {
                    if (intent != null && intent.action == "media_control") {
                        val controlType = intent.getIntExtra("control_type", 0)
                        if (controlType == 1 || controlType == 2) {
                            miniPlayer?.togglePlayPause(false)
                        }
                    }
                }
            }
            // The receiver is registered only while the activity is in picture-in-picture mode,
            // and the else branch removes it when the activity leaves that mode.
            registerReceiver(pipReceiver, IntentFilter("media_control"))
        } else {
            pipReceiver?.let {
                unregisterReceiver(it)
                pipReceiver = null
            }
            // On leaving picture-in-picture mode, a feature switch chooses between continuing
            // playback in landscape orientation and stopping the player.
            if (FeatureUtils.isPlaybackKeptAfterPip(applicationContext)) {
                if (isPlaying) {
                    updateOrientation(true)
                }
            } else {
                if (isPlaying) {
                    stopPlayer()
                }
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        updateRemoteMenu(menu)
        val profile = UserSession.getInstance(applicationContext).getProfile()
        // A null profile keeps the cast item, and only a loaded profile with cast disallowed
        // removes it.
        if (profile != null && !profile.castAllowed) {
            menu.removeItem(castMenuItem!!.itemId)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRestart() {
        super.onRestart()
        trackCurrentScreen()
    }

    /**
     * The page is shown, update checks run, and the listeners paired with onPause are registered
     * again.
     */
    override fun onResume() {
        super.onResume()
        currentFragment.onShown()
        isActivityResumed = true
        ActivityWatcher.getInstance().checkForDownloadedUpdate(this)
        // The session listener is added on every resume. An existing cast session is picked up
        // only when none is known yet, and it counts as ready only if it is connected.
        castContext?.let { context ->
            context.sessionManager?.addSessionManagerListener(castSessionCallback, CastSession::class.java)
            if (castSession == null) {
                val session = CastContext.getSharedInstance()?.sessionManager?.currentCastSession
                castSession = session
                val ready = session != null && session.isConnected
                isCastReady = ready
                Timber.d("MainActivity: Cast ready:$ready")
            }
        }
        homeWatcher?.register()
        updateRemoteMenu()
        // CONNECTIVITY_ACTION is registered at runtime, so the receiver only gets broadcasts while
        // resumed.
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkReceiver, filter)
        // Returning to a fullscreen video hides the system bars again, since the system can show
        // them while the activity is away.
        if (isPlaying && isFullscreen) {
            hideSystemUi()
        }
    }

    override fun onStart() {
        super.onStart()
        // A fresh callback is created on each start and is unregistered in onStop.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onNetworkAvailable()
            }

            override fun onLost(network: Network) {
            }
        }

        // registerDefaultNetworkCallback exists from API 24. Older versions get one direct call
        // per start instead, so their caches are refreshed on every restart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
        } else {
            onNetworkAvailable()
        }
        miniPlayer?.onActivityStart()
        // Handles the intent stored on the activity; handleIntent clears its action, so a later
        // start does not navigate again.
        handleIntent(intent)
    }

    override fun onStop() {
        Timber.d("MainActivity: onStop")
        if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback!!)
        }
        // Playback always stops when the activity stops, which also saves the bookmark.
        stopPlayer()
        miniPlayer?.onActivityStop()
        // An activity stopped while still in picture-in-picture mode is finished rather than kept
        // in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) {
            finish()
        }
        super.onStop()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tablet flag decides orientation handling, sheet width, popup entries and the
        // expected bottom-menu size.
        isTablet = resources.getBoolean(R.bool.is_tablet)
        lifecycleScope.launch {
            // The device check only logs build details for devices it rejects; it never blocks
            // start-up.
            if (!UiHelper.isDeviceSupported(this@MainActivity)) {
                Timber.e("HomeActivity: The app could soon not be started on this device anymore. (Check ELK evolution) ("
                        + Build.BRAND + " - " + Build.DEVICE + " - " + Build.MANUFACTURER + " - "
                        + Build.FINGERPRINT + " - " + Build.HARDWARE + " - " + Build.MODEL + " - "
                        + Build.VERSION.INCREMENTAL + " - " + Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT)
            }
        }
        val userSession = UserSession.getInstance(applicationContext)
        // An unauthenticated user is sent to the login screen. The original action and extras are
        // carried over so the request can be handled after login, and this activity finishes
        // before any view exists.
        if (!userSession.isAuthenticated()) {
            val loginIntent = Intent(applicationContext, LoginActivity::class.java)
            loginIntent.putExtra("EXTRA_INTENT_ACTION", intent.action)
            loginIntent.putExtra("EXTRA_INTENT_EXTRAS", intent.extras)
            startActivity(loginIntent)
            finish()
            return
        }
        installSplashScreen()

        // Keep the splash screen until the data is loaded or 10 seconds have passed
        val content: View = findViewById(android.R.id.content)
        // Returning false from onPreDraw blocks drawing and keeps the splash screen. For example,
        // at 4 s, with the helper still waiting and the data ready but the UI not, it returns
        // false. At 10.001 s it returns true whatever the other values are, and the listener
        // removes itself.
        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val result = (Clock.timer.now() - startTime > 10000L) || !UiHelper.isWaitingForData(this@MainActivity) || (isDataReady && isUiReady)
                    if (result) {
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return result
                }
            }
        )

        // The custom exit animation uses the platform splash API from API 31: the splash view
        // slides up by its own height over 300 ms and is removed at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { splashScreenView ->
                val slideUp = ObjectAnimator.ofFloat(
                    splashScreenView,
                    View.TRANSLATION_Y,
                    0f,
                    -splashScreenView.height.toFloat()
                )
                slideUp.interpolator = AnticipateInterpolator()
                slideUp.duration = 300L
                slideUp.doOnEnd {
                    splashScreenView.remove()
                }
                slideUp.start()
            }
        }
        serviceManager = LocalDataStore(this)
        // At start-up a phone is locked to portrait, while a tablet follows the sensor.
        updateOrientation(false)

        Timber.d("Android version: " + Build.VERSION.RELEASE)
        val brand = Build.BRAND
        Timber.d("Brand: $brand")
        Timber.d("Platform: " + Build.MANUFACTURER + " " + brand + " " + Build.MODEL)

        setContentView(R.layout.activity_main)
        appBarLayout = findViewById(R.id.main_appbarlayout)
        toolbar = findViewById(R.id.main_toolbar)
        toolbar.setLogo(R.drawable.logo)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        // The up arrow lets the two reorder pages run their own back handling; every other page
        // pops the fragment back stack.
        toolbar.setNavigationOnClickListener {
            val fragment = currentFragment
            if (fragment is ChannelOrderFragment || fragment is HomeChoiceFragment) {
                currentFragment.isBackHandled()
            } else {
                supportFragmentManager.popBackStack()
            }
        }
        // Each change of the back stack makes the visible fragment the current one. It is tracked,
        // the hide and show hooks run, and the toolbar is updated from its tag.
        supportFragmentManager.addOnBackStackChangedListener {
            val fragment = ActiveFragmentFinder.findVisibleFragment(supportFragmentManager)
            if (fragment != null && fragment is BaseFragment) {
                AnalyticsTracker.getInstance().trackScreen(fragment.title)
                currentFragment.onHidden()
                currentFragment = fragment
                fragment.onShown()
                Timber.i("MainActivity: CURRENT FRAGMENT DISPLAYED IS : ${fragment.tag} ($fragment)")
                updateToolbar(fragment.tag ?: "")
            }
        }
        bottomSheetsCoordinatorLayout = findViewById(R.id.main_layout_bottomsheets)
        bottomSheetBackground = findViewById(R.id.main_layout_bottomsheet_background)
        bottomNav = findViewById(R.id.main_nav_view)
        // setupBottomMenu must run before the item listener is set, since it may clear and
        // re-inflate the menu.
        setupBottomMenu()
        // Home is the root page and is added without a back-stack entry; navigateTo reuses this
        // same instance.
        val home = HomeFragment()
        supportFragmentManager.beginTransaction().replace(R.id.container, home, "MOBILE_MENU_HOME").commit()
        AnalyticsTracker.getInstance().trackScreen(home.title)
        currentFragment = home
        homeFragment = home
        // selectedItemId is read before the new selection is applied. It is therefore the previous
        // tab, which the popup restores when it is dismissed.
        bottomNav?.setOnItemSelectedListener { item ->
            val selectedItemId = bottomNav?.selectedItemId ?: -1

            if (item.itemId == R.id.navigation_more) {
                // Anchor the popup menu on the last item of the bottom navigation
                val menuView = bottomNav?.menuView as ViewGroup
                // The popup is anchored to the last child of the menu view, which is the more
                // entry.
                val view = menuView[menuView.childCount - 1]

                val popupMenu = PopupMenu(this, view, Gravity.END)
                // Popup ids 1 to 4 map to people, my sports, account and settings. People is only
                // offered on phones, and my sports only when the profile has that permission.
                if (!isTablet) {
                    popupMenu.menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.menu_people))
                }
                val profile = UserSession.getInstance(this).getProfile()
                if (profile != null && profile.hasMysportsPermission()) {
                    popupMenu.menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.menu_mysports))
                }
                popupMenu.menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.menu_myaccount))
                popupMenu.menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.menu_settings))
                // The back stack is cleared before each popup choice. Returning false leaves the
                // click to the menu itself.
                popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
                    clearBackStack()
                    when (menuItem.itemId) {
                        1 -> navigateTo("MOBILE_MENU_PEOPLE_LIST", filter = getString(R.string.people_favorite))
                        2 -> navigateTo("MOBILE_MENU_MYSPORTS", filter = getString(R.string.filters_top_mysports_future))
                        3 -> navigateTo("MOBILE_MENU_MYACCOUNT")
                        4 -> navigateTo("MOBILE_MENU_SETTINGS")
                    }
                    false
                }
                // After dismissing the popup, the previously selected tab is checked again, except
                // when the page now shown belongs to the more menu.
                popupMenu.setOnDismissListener {
                    if (currentFragment !is SettingsFragment && currentFragment !is MyAccountFragment) {
                        if (!isTablet && (currentFragment is PeopleListFragment || currentFragment is MySportsFragment)) {
                            return@setOnDismissListener
                        }
                        val selectableMenuItem: MenuItem? = bottomNav?.menu?.findItem(selectedItemId)
                        selectableMenuItem?.isChecked = true
                    }
                }
                popupMenu.show()
            } else {
                when (item.itemId) {
                    R.id.navigation_explore -> {
                        navigateTo("MOBILE_MENU_EXPLORE")
                    }
                    R.id.navigation_guidetv -> {
                        navigateTo("MOBILE_MENU_GUIDETV")
                    }
                    R.id.navigation_home -> {
                        navigateTo("MOBILE_MENU_HOME")
                    }
                    R.id.navigation_people -> {
                        navigateTo("MOBILE_MENU_PEOPLE_LIST", filter = getString(R.string.people_favorite))
                    }
                    R.id.navigation_recordings -> {
                        navigateTo("MOBILE_MENU_RECORDINGS")
                    }
                    else -> {
                        // Returning false for an unknown item keeps the previous tab selected.
                        return@setOnItemSelectedListener false
                    }
                }
            }
            true
        }
        initPlayerView()
        // On a fresh start only, an offline device or the open-downloads action opens recordings
        // filtered to downloaded items.
        if (savedInstanceState == null) {
            if (intent.action != getString(R.string.action_open_download_fragment)) {
                if (!NetworkUtils.isNetworkConnected(applicationContext)) {
                    navigateTo("MOBILE_MENU_RECORDINGS", filter = getString(R.string.filters_top_rec_download))
                }
            } else {
                navigateTo("MOBILE_MENU_RECORDINGS", filter = getString(R.string.filters_top_rec_download))
            }
        }

        // The selected box's address is refreshed and the box list is loaded; the remote menu item
        // is updated when loading finishes.
        val box = userSession.getSelectedBox()
        NetboxService.getInstance((application as MyApplication).backendSettings).updateIpAddress(box)
        BoxRepository.getInstance((application as MyApplication).backendSettings).loadBoxes {
            updateRemoteMenu()
        }
        // The watcher's callback switches to picture-in-picture mode, and enterPip ignores it
        // unless something is playing.
        val watcher = HomeWatcher(this)
        homeWatcher = watcher
        watcher.setListener {
            enterPip()
        }
        initCast()
        ActivityWatcher.getInstance().checkForUpdate(this)
        // The display listener is registered for the lifetime of the activity and removed in
        // onDestroy. It is attached to the main looper, so checkMirroring can show toasts.
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
                checkMirroring()
            }

            override fun onDisplayChanged(displayId: Int) {
                checkMirroring()
            }

            override fun onDisplayRemoved(displayId: Int) {
                checkMirroring()
            }
        }
        displayListener = listener
        dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        checkMirroring()
        // Start download service
        try {
            // When a plain service start fails with IllegalStateException, which the platform
            // throws for background starts on newer versions, the service is started in the
            // foreground instead.
            DownloadService.start(this, MyDownloadService::class.java)
        } catch (e: IllegalStateException) {
            DownloadService.startForeground(this, MyDownloadService::class.java)
        }
        // Steps run in order: extras load, network data load, home is told the data is in, home
        // feeds reload if flagged, and finally the download listener is attached.
        lifecycleScope.launch {
            ExtrasRepository.getInstance(this@MainActivity).loadExtrasFromServer()
            loadNetworkData(this@MainActivity)
            homeFragment?.onInitialDataLoaded()
            // Feeds are rebuilt only if home is the page on screen, the repository asks for a
            // reload, and the fragment has finished initializing.
            if (currentFragment is HomeFragment && HomeRowsRepository.getInstance(this@MainActivity).needsReload) {
                if ((currentFragment as HomeFragment).isInitialized()) {
                    (currentFragment as HomeFragment).initHomeFeeds()
                }
            }
            createDownloadListener()
        }
        // Every profile emission goes through onProfileChange, which drives analytics, parental
        // level, menu and socket set-up.
        viewModel.profile.observe(this) { profile ->
            onProfileChange(profile)
        }
    }

    suspend fun createDownloadListener() {
        // Seeds the comparison with the stored count, so the first emission only writes when the
        // queue size differs.
        var currentDownloads: Int? = serviceManager?.numberOfDownload?.first()
        if (downloadListener == null) {
            // Downloads in the removing state are left out of the stored count. For example, three
            // queued downloads with one being removed store 2.
            DownloadRepository.getInstance(applicationContext).getDownloads().observe(this) { queuedDownloads ->
                if (currentDownloads == null || currentDownloads != queuedDownloads.size) {
                    // Downloads being removed are not counted
                    currentDownloads = queuedDownloads.filter { download ->
                        download.downloadState != Download.STATE_REMOVING
                    }.size
                    lifecycleScope.launch {
                        serviceManager?.updateNumberOfDownload(currentDownloads!!)
                    }
                }
            }
            // Loads the shows of the existing downloads before listening, so the repository
            // reflects earlier downloads.
            DownloadRepository.getInstance(applicationContext).loadShows(MyDownloadService.getDownloadManager(applicationContext))
            val listener = DownloadListener(this)
            downloadListener = listener
            MyDownloadService.getDownloadManager(applicationContext).addListener(listener)
            // With a null write sink the cache factory only reads, so the player can play
            // downloaded data without adding to the cache.
            if (miniPlayer != null) {
                val cacheDataSourceFactory = CacheDataSource.Factory()
                    .setCache(MyDownloadService.getCache()!!)
                    .setCacheWriteDataSinkFactory(null)
                miniPlayer?.setDownloadCache(cacheDataSourceFactory)
            }
        }
    }

    /**
     * Builds the socket but does not connect it; connectSocket does that. Any failure is only
     * logged and leaves socket null.
     */
    private suspend fun createSocket(signalProfile: Profile?) {
        try {
            // The same TLS client serves as both the call factory and the WebSocket factory.
            val client = BackendClient.Factory.obtain((applicationContext as CommonApplication).backendSettings).createTlsClient()
            IO.setDefaultOkHttpWebSocketFactory(client)
            IO.setDefaultOkHttpCallFactory(client)
            val options = IO.Options()
            // Polling is not used; the socket connects only over websocket and retries after 5 s,
            // with the delay growing up to 30 s.
            options.transports = arrayOf("websocket")
            options.callFactory = client
            options.webSocketFactory = client
            options.reconnectionDelay = 5000L
            options.reconnectionDelayMax = 30000L
            val url = (application as CommonApplication).backendSettings.getSocketEndpoint()
            val identifier = (application as CommonApplication).backendSettings.getDeviceId()
            // Query parameters carry the device id and the subscription id; with a null profile,
            // string interpolation writes the text null.
            socket = IO.socket("$url?identifier=$identifier&subscription_id=${signalProfile?.subscriptionId}", options)
        } catch (e: Exception) {
            Timber.e("MainActivity: SOCKET: ${e.message}")
        }
    }

    /**
     * With a known current asset, the callback runs at once. Otherwise the show is looked up by
     * the cast content id, and the callback runs only if the show exists and its channel is mobile
     * playable, after currentAsset is rebuilt. In every other case it never runs.
     */
    private fun getCastEPGShow(minFunction: () -> Unit) {
        if (currentAsset != null) {
            minFunction()
        } else {
            val mediaInfo = remoteMediaClient?.mediaInfo
            mediaInfo?.let { mediaInfoItem ->
                val mediaAssetId = mediaInfoItem.contentId
                mediaAssetId?.let {
                    lifecycleScope.launch {
                        val show = ShowRepository.getInstance(this@MainActivity).getShow(it, null)
                        show?.let {
                            val channel = ChannelRepository.getInstance(this@MainActivity).getChannelById(show.channelEpg)
                            if (channel != null && channel.mobilePlayable) {
                                currentAsset = MediaAssetResolver(this@MainActivity).build(show)
                                minFunction()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun startPlayback(asset: MediaAsset) {
        // Mirroring only shows a warning; playback continues below.
        if (isMirroring) {
            Toast.makeText(this, getString(R.string.playback_error_mirroring), Toast.LENGTH_LONG).show()
        }
        // An encrypted channel with no DRM scheme is dropped silently before the age check.
        if (asset.channelEncrypted && asset.drmSchemeUUID == null) {
            return
        }
        // The age dialog inflates against the player container, and everything below runs only
        // after the age check passes.
        checkAge(draggableView!!, asset.minAge, asset.title, asset.channelImageUrl, false) {
            // The asset being replaced gets its bookmark saved before currentAsset changes.
            if (miniPlayer?.getCurrentMediaAsset() != null) {
                saveBookmark(miniPlayer?.getCurrentMediaAsset(), miniPlayer!!.getBookmark())
            }
            if (miniPlayer?.isInitialized() == false) {
                miniPlayer?.initialize()
            }
            currentAsset = asset
            logPlayback(asset)
            // With an active cast session, the asset is cast only if the profile allows casting
            // and the asset is castable; otherwise a message is shown and nothing plays locally.
            if (isCastReady) {
                val profile = UserSession.getInstance(applicationContext).getProfile()
                if (profile != null && profile.castAllowed && asset.isCastable) {
                    lifecycleScope.launch {
                        castMediaAsset(asset)
                    }
                } else {
                    Utils.showMessageResource(this, R.string.cast_notplayable)
                }
            } else {
                try {
                    // The player is shown and started only while resumed and not finishing. The
                    // screen flag and the fullscreen switch below run either way.
                    if (isActivityResumed && !isDestroyed && !isFinishing && miniPlayer != null) {
                        draggableView?.visibility = View.VISIBLE
                        draggableView?.animate()?.setDuration(200L)?.alpha(1f)?.start()
                        isPlaying = true
                        miniPlayer?.play(asset)
                    }
                    // Keep screen on during playback
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    )
                    // A new asset always ends in fullscreen, either by re-hiding the bars or by
                    // growing the mini player with animation.
                    if (isFullscreen) {
                        hideSystemUi()
                    } else {
                        updateFullscreen(true, true)
                    }
                } catch (e: IllegalStateException) {
                    Timber.e(e)
                    stopPlayer()
                }
            }
        }
    }

    internal fun castMediaAsset(mediaAsset: MediaAsset) {
        if (castSession != null && castSession?.remoteMediaClient != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("player_cast_id", mediaAsset.id)
            val mediaInfo = MediaInfo.Builder(mediaAsset.id).build()
            // Live content starts at Long.MAX_VALUE to join at the live edge. Other content starts
            // at the bookmark converted from seconds to milliseconds, so a bookmark of 90 becomes
            // 90000.
            val startTime = if (mediaAsset.isLive) {
                Long.MAX_VALUE
            } else {
                mediaAsset.lastBookmark * 1000L
            }
            // Only the asset id goes into MediaInfo, and autoplay starts playback as soon as it
            // loads.
            val mediaLoadOptions = MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setCurrentTime(startTime).setAutoplay(true).build()
            Timber.d("MainActivity: Casting show ${mediaAsset.id} with play position $startTime")
            castSession?.remoteMediaClient?.load(mediaLoadOptions)
        }
    }

    private fun enterPip() {
        // Requires API 26 and active playback; otherwise nothing happens.
        if (isPlaying && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (miniPlayer != null) {
                miniPlayer?.onEnterPip()
                updateFullscreen(true, false)
                // The player is made fullscreen without animation first, and its current pixel
                // size is then passed on for the window shape.
                PipHelper.enterPictureInPicture(this, draggableView?.width ?: 0, draggableView?.height ?: 0)
            }
        }
    }

    private fun createBottomSheetContainer(hidePrevious: Boolean): NestedScrollView {
        // With hidePrevious set, the current top sheet is popped before a new one is added.
        if (hidePrevious && bottomFragments.isNotEmpty()) {
            hideDetails()
        }
        val container = NestedScrollView(this)
        container.id = View.generateViewId()
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // On tablets the width is the smaller of the max sheet width and the screen minus two rail
        // widths. For example, a max of 720, a screen of 1600 and a rail of 80 give min(720, 1440)
        // = 720.
        if (isTablet) {
            // Do not fill the entire width (leaves room for the navigation rail)
            layoutParams.width = min(
                resources.getDimension(R.dimen.bottomsheet_tablet_max_width).toInt(),
                resources.displayMetrics.widthPixels - resources.getDimension(R.dimen.home_tablet_navrail_width).toInt() * 2
            )
        }
        // After addView, the coordinator layout turns these params into its own type, which
        // createBottomSheetBehavior casts to; the behaviour must therefore be created after this
        // method.
        container.layoutParams = layoutParams
        bottomSheetsCoordinatorLayout.addView(container)
        // Opening a sheet always leaves fullscreen so the sheet is visible.
        if (isFullscreen) {
            updateFullscreen(false, true)
        }
        bottomNav?.let { it.hideKeyboard(this) }
        return container
    }

    private fun createBottomSheetBehavior(bottomSheetContainer: NestedScrollView, defaultState: Int): AutoCloseBottomSheetBehavior<View> {
        // The cast only holds once the container has been added to the coordinator layout.
        val layoutParams = bottomSheetContainer.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        val bottomSheetBehavior = AutoCloseBottomSheetBehavior<View>(bottomSheetContainer.context, null)
        // Sheets can be hidden, which the back handling and the outside-touch handling depend on;
        // the peek height sets the collapsed size of the first details sheet.
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.peekHeight = resources.getDimensionPixelSize(R.dimen.bottomsheet_mini_height)
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Negative offsets are the range between collapsed and hidden, and only offsets of
                // 0 and above reach the fragment.
                if (slideOffset >= 0f) {
                    bottomFragments.lastOrNull()?.onOffsetChanged(slideOffset)
                }
                // With stacked sheets the dim stays as it is. With one sheet it follows the offset
                // up to 0.7, so 0.4 gives 0.4 and 0.9 gives 0.7.
                if (bottomSheetBehaviors.size <= 1) {
                    bottomSheetBackground.alpha = min(slideOffset, 0.7f)
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // When hidden, the sheet pops its own stack entry, which hideDetails only does for
                // the top one, and the view is removed on the next loop pass.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    hideDetails(bottomSheet.id)
                    bottomSheet.post { bottomSheetsCoordinatorLayout.removeView(bottomSheet) }
                }
            }
        })
        layoutParams.behavior = bottomSheetBehavior
        bottomSheetContainer.layoutParams = layoutParams
        // The state is set after the behaviour is attached to the params, so it applies to this
        // container.
        bottomSheetBehavior.state = defaultState

        return bottomSheetBehavior
    }

    /**
     * Status 1 or 2 with a profile applies it; status 2 also shows a time error. Statuses 3 to 5
     * are only logged, and any other status does nothing.
     */
    private fun onProfileChange(signal: Profile?) {
        Timber.d("MainActivity: onProfileChange")
        val status = viewModel.notificationCount?.value
        if (status == 1 || status == 2) {
            // With status 1 or 2 but a null profile, nothing is applied.
            if (signal == null) {
                return
            }
            val profile = UserSession.getInstance(applicationContext).getProfile()
            AnalyticsTracker.getInstance().setUserId(profile?.subscriberTv.toString())
            if (status == 2) {
                Utils.showMessageResource(this, R.string.general_time_error)
            }
            // The profile's parental level becomes the repository's age limit, which checkAge then
            // uses.
            ParentalControlRepository.obtain(this).ageLimit.value = signal.parentalcontrolLevel
            setupBottomMenu()
            // The socket is only created when the profile enables it, none exists yet, and no
            // earlier creation has been claimed.
            if (signal.enableWebsocket && socket == null && !socketConnecting.getAndSet(true)) {
                lifecycleScope.launch {
                    createSocket(signal)
                    connectSocket()
                }
            }
        } else if (status == 3) {
            Timber.e("MainActivity: Incorrect credentials")
        } else if (status == 4) {
            Timber.e("MainActivity: Incompatible subscription")
        } else if (status == 5) {
            Timber.e("MainActivity: Get profile failed")
        }
    }

    /**
     * Without resId, this pops the top sheet. With resId, it pops only when resId is the top
     * fragment's id, which for an added fragment is the container view id; other sheets return
     * unchanged.
     */
    private fun hideDetails(resId: Int? = null) {
        if (bottomSheetBehaviors.isNotEmpty() && bottomFragments.isNotEmpty()) {
            if (resId != null && resId != bottomFragments.last().id) {
                return
            }
            // Popping any sheet clears the shared show value.
            showLiveData.value = null
            bottomSheetBehaviors.last().state = BottomSheetBehavior.STATE_HIDDEN
            // The behaviour is popped before the fragment, so the two lists stay the same length
            // unless the fragment list was already empty.
            bottomSheetBehaviors.removeLast()
            if (bottomFragments.isEmpty()) {
                return
            }
            try {
                supportFragmentManager.beginTransaction().remove(bottomFragments.last()).commit()
                bottomFragments.removeLast()
                // When the last sheet closes, tracking returns to the page below; otherwise a
                // details screen is tracked.
                if (bottomFragments.isEmpty()) {
                    trackCurrentScreen()
                } else {
                    AnalyticsTracker.getInstance().trackScreen("DetailsFragment")
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
            Timber.d("MainActivity: Hide details (total bottom fragments = ${bottomFragments.size})")
        }
    }

    /**
     * Wires the player container with tap, swipe and pinch gestures for fullscreen, and with
     * margin-based dragging for the mini player.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initPlayerView() {
        miniPlayer = findViewById(R.id.main_fragment_player)
        draggableView = findViewById(R.id.main_draggable_view)

        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Minimum fling speed in pixels per second for a swipe to count.
            private val minVelocity = 200

            // A left swipe plays the next channel relative to the current asset; with no current
            // asset it does nothing.
            fun swipeLeft() {
                val asset = currentAsset
                if (asset != null) {
                    lifecycleScope.launch {
                        val nextAsset = MediaAssetResolver(this@MainActivity).buildChannelNext(asset.channelEpg, true)
                        if (nextAsset != null) {
                            playMediaAsset(nextAsset)
                        }
                    }
                }
            }

            // A right swipe plays the previous channel relative to the current asset.
            fun swipeRight() {
                val asset = currentAsset
                if (asset != null) {
                    lifecycleScope.launch {
                        val previousAsset = MediaAssetResolver(this@MainActivity).buildChannelPrevious(asset.channelEpg, true)
                        if (previousAsset != null) {
                            playMediaAsset(previousAsset)
                        }
                    }
                }
            }

            fun swipeDown() {
                updateFullscreen(false, true)
            }

            // In fullscreen the width is split in thirds. For a 900 px view, x < 300 seeks back,
            // 300 to 599 leaves fullscreen, and 600 and up seeks forward. In the mini player any
            // double tap goes fullscreen.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (isFullscreen) {
                    miniPlayer?.showControls()
                    if (e.x < draggableView!!.width / 3) {
                        miniPlayer?.seek(false, true)
                    } else if (e.x < draggableView!!.width * 2 / 3) {
                        toggleFullscreen()
                        dragOffsetX = 0
                        dragOffsetY = 0
                    } else {
                        miniPlayer?.seek(true, true)
                    }
                } else {
                    toggleFullscreen()
                    dragOffsetX = 0
                    dragOffsetY = 0
                }
                return super.onDoubleTap(e)
            }

            // Flings only count in fullscreen without a pinch. Horizontal flings must cover more
            // than half the screen width, so above 540 px on a 1080 px wide screen, and also beat
            // the minimum speed.
            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (!isScaling && isFullscreen) {
                    // Swipes only apply to current or live content
                    if (currentAsset != null && !currentAsset!!.isCurrent()) {
                        // Swipes are ignored only for assets that are neither current nor live; a
                        // null asset passes the check.
                        if (currentAsset != null && !currentAsset!!.isLive) {
                            return super.onFling(e1, e2, velocityX, velocityY)
                        }
                    }
                    // Ignore touches on the bottom bar
                    if (e1.y > draggableView!!.height - 200) {
                        return super.onFling(e1, e2, velocityX, velocityY)
                    }
                    // The larger of the two distances decides the direction, so a diagonal fling
                    // counts as horizontal or vertical but never both.
                    val yDiff = e2.y - e1.y
                    val xDiff = e2.x - e1.x
                    if (abs(xDiff) > abs(yDiff)) {
                        // Screen metrics come from the system resources, so the threshold follows
                        // the whole display rather than the view.
                        if (abs(xDiff) > Resources.getSystem().displayMetrics.widthPixels / 2 && abs(velocityX) > minVelocity) {
                            if (xDiff > 0) {
                                swipeRight()
                            } else {
                                swipeLeft()
                            }
                            return true
                        }
                    } else if (abs(yDiff) > Resources.getSystem().displayMetrics.heightPixels / 2 && abs(velocityY) > minVelocity && yDiff > 0) {
                        swipeDown()
                    }
                    return super.onFling(e1, e2, velocityX, velocityY)
                }
                return super.onFling(e1, e2, velocityX, velocityY)
            }

            // Returning true on down makes the touch listener return true for ACTION_DOWN, so the
            // view keeps receiving the rest of the gesture.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            // A single tap only toggles the controls after the double-tap window has passed.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                miniPlayer?.toggleControls()
                return true
            }
        })

        val scaleGestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                miniPlayer?.applyScale(detector.scaleFactor)
                // Returning false keeps the detector's reference span, so each scaleFactor is
                // measured from the start of the pinch rather than from the last event.
                return false
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
            }
        })

        // Drag the mini player inside the root layout
        val constraintLayout = findViewById<ConstraintLayout>(R.id.main_layout_root)
        miniPlayerMargin = resources.getDimension(R.dimen.miniplayer_margin).toInt()
        val typedValue = TypedValue()
        // The action bar height from the theme limits how far up the mini player can be dragged;
        // it is 0 when the attribute does not resolve.
        val actionBarHeight = if (theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics) else 0
        draggableView?.setOnTouchListener { view, event ->
            if (isFullscreen) {
                // A second pointer marks a pinch until the next ACTION_UP.
                if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                    isScaling = true
                }
                // The || stops early, so the scale detector only sees events that the gesture
                // detector did not consume.
                val result = gestureDetector.onTouchEvent(event) || scaleGestureDetector.onTouchEvent(event)
                if (event.action == MotionEvent.ACTION_UP) {
                    isScaling = false
                }
                return@setOnTouchListener result
            }
            // Outside fullscreen, the player is dragged by rewriting its right and bottom margins;
            // left and top stay 0.
            val rawX = event.rawX.toInt()
            val rawY = event.rawY.toInt()
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    val lParams = view.layoutParams as ConstraintLayout.LayoutParams
                    parentWidth = constraintLayout.measuredWidth
                    parentHeight = constraintLayout.measuredHeight
                    // For example, parent width 1080, touch at 900 and right margin 40 give an
                    // offset of 140. Moving to 800 then gives margin 1080 - 800 - 140 = 140, so
                    // the player follows the finger.
                    dragOffsetX = parentWidth - rawX - lParams.rightMargin
                    dragOffsetY = parentHeight - rawY - lParams.bottomMargin
                }
                MotionEvent.ACTION_MOVE -> {
                    // Both offsets at 0 means the last double tap reset them, and moves are
                    // ignored until the next ACTION_DOWN.
                    if (dragOffsetX != 0 || dragOffsetY != 0) {
                        val lParams = view.layoutParams as ConstraintLayout.LayoutParams
                        // The margins never drop below miniPlayerMargin, so the player cannot pass
                        // the right or bottom edge.
                        var marginRight = max(parentWidth - rawX - dragOffsetX, miniPlayerMargin)
                        var marginBottom = max(parentHeight - rawY - dragOffsetY, miniPlayerMargin)
                        // When the left gap would fall under the minimum, the right margin is
                        // capped so the player stops at the left edge.
                        if (parentWidth - marginRight - view.measuredWidth < miniPlayerMargin) {
                            marginRight = parentWidth - view.measuredWidth - miniPlayerMargin
                        }
                        // Same cap for the top edge, with the action bar height taken off the
                        // available height.
                        if (parentHeight - actionBarHeight - marginBottom - view.measuredHeight < miniPlayerMargin) {
                            marginBottom = parentHeight - actionBarHeight - view.measuredHeight - miniPlayerMargin
                        }
                        lParams.leftMargin = 0
                        lParams.topMargin = 0
                        lParams.rightMargin = marginRight
                        lParams.bottomMargin = marginBottom
                        view.layoutParams = lParams
                    }
                }
            }
            draggableView?.invalidate()
            // The result of the gesture detector becomes the listener's return value, so taps and
            // double taps also work on the mini player.
            gestureDetector.onTouchEvent(event)
        }
    }

    /**
     * The remote action and the player's remote control follow one permission check; the default
     * argument reads the toolbar's current menu.
     */
    fun updateRemoteMenu(menu: Menu = toolbar.menu) {
        val isRemoteConfigActivated = Utils.hasBoxControlPermission(this)
        val item = menu.findItem(R.id.action_remote)
        item?.isVisible = isRemoteConfigActivated
        miniPlayer?.setRemoteEnabled(isRemoteConfigActivated)
    }

    private fun clearBackStack() {
        try {
            if (supportFragmentManager.backStackEntryCount > 0) {
                // Pops every entry, including the first. IllegalStateException, which a pop after
                // the state was saved can throw, is only logged.
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
    }

    /**
     * Starts each scan from false, so removing the last presentation display clears the flag.
     */
    fun checkMirroring() {
        isMirroring = false
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        dm.displays.forEach { display ->
            // Presentation displays are used for mirroring
            val isPresentation = (display.flags / 8 and 1) == 1
            if (isPresentation) {
                // The toast appears once per scan and only after the player has been set up.
                if (miniPlayer?.isInitialized() == true && !isMirroring) {
                    Toast.makeText(this, getString(R.string.playback_error_mirroring), Toast.LENGTH_LONG).show()
                }
                isMirroring = true
            }
        }
    }

    /**
     * Always returns true below API 26, where no request is made.
     */
    fun requestAudioFocus(): Boolean {
        var granted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioManager = getSystemService(AudioManager::class.java) as AudioManager
            if (audioManager.requestAudioFocus(audioFocusRequest!!) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                granted = false
            }
        }
        return granted
    }

    /**
     * The toolbar is expanded without animation on every change. First-level pages hide the up
     * arrow, and only home shows the logo instead of a title.
     */
    private fun updateToolbar(fragmentTag: String, title: String? = null) {
        appBarLayout.setExpanded(true, false)
        val isFirstLevelHierarchy = isFirstLevel(fragmentTag)
        supportActionBar?.setDisplayHomeAsUpEnabled(!isFirstLevelHierarchy)
        if (fragmentTag == "MOBILE_MENU_HOME") {
            toolbar.setLogo(R.drawable.logo)
            toolbar.title = null
        } else {
            toolbar.logo = null
            toolbar.title = Utils.getMenuTitle(this, fragmentTag, title)
        }
    }

    private fun setupCastButton(menu: Menu) {
        // The cast helper places the route button in the cast item, which is then given the custom
        // dialog factory.
        val item = CastButtonFactory.setUpMediaRouteButton(applicationContext, menu, R.id.action_cast)
        castMenuItem = item
        (item?.actionView as MediaRouteButton).setDialogFactory(CastDialogFactory())
    }

    private fun connectSocket() {
        try {
            // Does nothing when the socket was never created or is already connected.
            if (socket != null && !socket!!.connected()) {
                socket!!.connect()
                    .on("connect") {
                        Timber.d("MainActivity: SOCKET: Connected")
                    }.on("RELOAD_CHANNEL") {
                        Timber.d("MainActivity: SOCKET: RELOAD CHANNEL")
                        // A channel reload invalidates the channel cache and fetches channels
                        // again.
                        lifecycleScope.launch {
                            ChannelRepository.getInstance(this@MainActivity).invalidateCache()
                            ChannelRepository.getInstance(applicationContext).getChannels()
                        }
                    }.on("RELOAD_PROFILE") {
                        Timber.d("MainActivity: SOCKET: RELOAD PROFILE")
                        // A profile reload syncs through the view model, whose emission comes back
                        // through onProfileChange.
                        lifecycleScope.launch {
                            viewModel.syncProfile()
                        }
                    }.on("RELOAD_EXTRAS") { args ->
                        Timber.d("MainActivity: SOCKET: RELOAD EXTRAS")
                        try {
                            // The first argument must be a JSON object with signal_transmitter;
                            // any other shape lands in the catch and is only logged.
                            val data = args[0] as JSONObject
                            val signalTransmitter: String = data.getString("signal_transmitter")
                            // Skip reloading when this device sent the change
                            if (signalTransmitter != (application as MyApplication).backendSettings.mannyToken) {
                                // Extras are cleared and invalidated only when the change came
                                // from another sender.
                                lifecycleScope.launch {
                                    ExtrasRepository.getInstance(this@MainActivity).clearAll()
                                    ExtrasRepository.getInstance(this@MainActivity).invalidateCache()
                                }
                            } else {
                                Timber.d("MainActivity: SOCKET: BYPASS RELOAD EXTRAS")
                            }
                        } catch (e: Exception) {
                            Timber.e("MainActivity: SOCKET: ${e.message}")
                        }
                    }.on("disconnect") {
                        Timber.d("MainActivity: SOCKET: Disconnected")
                    }
            }
        } catch (e: Exception) {
            Timber.e("MainActivity: SOCKET: ${e.message}")
        }
    }

    private fun syncCastPosition(sync: Boolean) {
        remoteMediaClient?.mediaStatus?.let {
            // The position is in milliseconds and is cut to whole seconds, so 125400 becomes 125;
            // a position of 0 saves nothing.
            val position = it.streamPosition.toInt() / 1000
            if (position > 0) {
                getCastEPGShow {
                    saveBookmark(currentAsset, position, sync)
                }
            }
        }
    }

    /**
     * The player saves the given asset, or currentAsset when that is null. The numeric bookmark is
     * stored only on currentAsset, and nothing is stored when currentAsset is null.
     */
    private fun saveBookmark(mediaAsset: MediaAsset?, bookmark: Int, sync: Boolean = true) {
        miniPlayer?.saveBookmark(mediaAsset ?: currentAsset, sync)
        currentAsset?.lastBookmark = bookmark
    }

    /**
     * Every navigation first closes all sheets, even when the tag turns out to be unknown and the
     * method returns.
     */
    fun navigateTo(tabTag: String, show: Show? = null, category: String? = null, filter: String? = null, bundle: Bundle? = null) {
        var fragmentTag = tabTag
        closeAllBottomSheetsAndFragments()
        // The home-manage tag only opens a choice dialog and creates no page. Reset invalidates
        // the home rows, reloads them and rebuilds the feeds.
        if (tabTag == "MOBILE_MENU_HOMEMANAGE") {
            val items = arrayOf<CharSequence>(getString(R.string.settings_home_choice), getString(R.string.settings_home_sort), getString(R.string.settings_home_reset))
            AlertDialog.Builder(this)
                .setItems(items) { _, which ->
                    when (which) {
                        0 -> navigateTo("MOBILE_MENU_HOMECHOICE")
                        1 -> navigateTo("MOBILE_MENU_HOMEORDER")
                        2 -> AlertDialog.Builder(this)
                            .setMessage(R.string.settings_home_reset_confirmation)
                            .setPositiveButton(R.string.settings_home_reset_positive) { _, _ ->
                                lifecycleScope.launch {
                                    HomeRowsRepository.getInstance(this@MainActivity).invalidate(this@MainActivity, true)
                                    HomeRowsRepository.getInstance(this@MainActivity).load(this@MainActivity, false)
                                    homeFragment?.initHomeFeeds()
                                }
                            }
                            .setNegativeButton(R.string.cancel) { _, _ ->
                            }.create().show()
                    }
                }.create().show()
            return
        }

        // Home reuses the stored instance and returns if none exists; any unknown tag returns with
        // no change.
        val fragment: BaseFragment = when (tabTag) {
            "MOBILE_MENU_CHANNEL_UNIVERSE" -> ChannelUniverseFragment()
            "MOBILE_MENU_CHANNELORDER" -> ChannelOrderFragment()
            "MOBILE_MENU_GUIDETV" -> GuideTvFragment()
            "MOBILE_MENU_CHANNELS" -> ChannelsFragment()
            "MOBILE_MENU_SETTINGS" -> SettingsFragment()
            "MOBILE_MENU_MYACCOUNT" -> MyAccountFragment()
            "MOBILE_MENU_PEOPLE_LIST" -> PeopleListFragment()
            "MOBILE_MENU_PEOPLE_SHOW" -> PeopleShowFragment()
            "MOBILE_MENU_REMOTE_APPS" -> RemoteAppsFragment()
            "MOBILE_MENU_OTP_PAIR" -> OtpPairFragment()
            "MOBILE_MENU_EXPLORE_DETAILS" -> ExploreDetailsFragment()
            "MOBILE_MENU_RECORDINGS" -> RecordingsFragment()
            "MOBILE_MENU_HOME" -> homeFragment ?: return
            "MOBILE_MENU_LIVE" -> LiveFragment()
            "MOBILE_MENU_EXPLORE" -> ExploreFragment()
            "MOBILE_MENU_HOMEORDER" -> HomeOrderFragment()
            "MOBILE_MENU_FEEDBACK" -> FeedbackFragment()
            "MOBILE_MENU_HOMECHOICE" -> HomeChoiceFragment()
            "MOBILE_MENU_MYSPORTS" -> MySportsFragment()
            "MOBILE_MENU_REMOTE" -> RemoteFragment()
            "MOBILE_MENU_PARENTALCONTROL" -> ParentalControlFragment()
            else -> return
        }
        // Show, category and filter go under fixed keys, and an extra bundle is merged last, so it
        // can overwrite them.
        val fragmentBundle = Bundle()
        if (show != null) {
            fragmentBundle.putSerializable("EXTRA_CURRENT_SHOW", show)
        }
        if (category != null) {
            fragmentBundle.putString("EXTRA_CURRENT_CATEGORY", category)
        }
        if (filter != null) {
            fragmentBundle.putString("EXTRA_CURRENT_TOPFILTER", filter)
        }
        if (bundle != null) {
            fragmentBundle.putAll(bundle)
        }
        fragment.arguments = fragmentBundle
        val isFirstLevelHierarchy = isFirstLevel(tabTag)
        // For an explore category, its name becomes the fragment tag and the toolbar title.
        if (show is ShowExploreCategory) {
            fragmentTag = show.name
        }
        updateToolbar(tabTag, fragmentTag)
        Timber.i("MainActivity: Navigate to fragment $tabTag from ${currentFragment.javaClass} (isFirstLevel=$isFirstLevelHierarchy)")
        // First-level pages replace the container, check the matching tab and clear the back
        // stack. Deeper pages are added over the current one, which is hidden, and are recorded on
        // the back stack under their tab tag.
        if (isFirstLevelHierarchy) {
            when (tabTag) {
                "MOBILE_MENU_RECORDINGS" -> bottomNav?.menu?.findItem(R.id.navigation_recordings)?.isChecked = true
                "MOBILE_MENU_EXPLORE" -> bottomNav?.menu?.findItem(R.id.navigation_explore)?.isChecked = true
                "MOBILE_MENU_PEOPLE_LIST", "MOBILE_MENU_MYSPORTS" -> bottomNav?.menu?.findItem(R.id.navigation_more)?.isChecked = true
            }
            // The hooks run right away, before the asynchronous commit adds the new view.
            currentFragment.onHidden()
            currentFragment = fragment
            fragment.onShown()

            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.container, fragment, fragmentTag).commit()
            // Clearing after replace means back from a first-level page never reaches an earlier
            // deeper page.
            clearBackStack()
            AnalyticsTracker.getInstance().trackScreen(fragment.title)
        } else {
            // The hidden page stays in memory, and back-stack pops reveal it again through the
            // back-stack listener.
            val fragmentTransaction = supportFragmentManager.beginTransaction().add(R.id.container, fragment, fragmentTag)
            fragmentTransaction.hide(currentFragment).addToBackStack(tabTag).commit()
            currentFragment.onHidden()
            currentFragment = fragment
        }
    }

    /**
     * Each behaviour is hidden and the lists are emptied at once, so the later hide callbacks find
     * nothing left to pop. All fragments are removed in one transaction.
     */
    private fun closeAllBottomSheetsAndFragments() {
        bottomSheetBehaviors.forEach { bottomSheetBehavior ->
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        bottomSheetBehaviors.clear()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        bottomFragments.forEach { frag ->
            fragmentTransaction.remove(frag)
        }
        fragmentTransaction.commit()
        bottomFragments.clear()
    }

    /**
     * These eight tags are the pages with no up arrow, reached without a back stack.
     */
    private fun isFirstLevel(tabTag: String): Boolean {
        val firstLevelHierarchyTabs = arrayOf(
            "MOBILE_MENU_HOME", "MOBILE_MENU_GUIDETV", "MOBILE_MENU_EXPLORE", "MOBILE_MENU_RECORDINGS",
            "MOBILE_MENU_PEOPLE_LIST", "MOBILE_MENU_MYSPORTS", "MOBILE_MENU_MYACCOUNT", "MOBILE_MENU_SETTINGS"
        )
        return firstLevelHierarchyTabs.contains(tabTag)
    }

    /**
     * Any open recording-choice dialog is dismissed first, without retracking, so only one
     * instance is shown.
     */
    fun showRecChoice(show: Show) {
        dismissRecChoice(false)
        AnalyticsTracker.getInstance().trackScreen("RecChoiceFragment")
        bottomNav?.let { it.hideKeyboard(this) }
        val fragment = RecChoiceFragment()
        recChoiceFragment = fragment
        fragment.arguments = bundleOf("EXTRA_CURRENT_SHOW" to show)
        recChoiceFragment?.show(supportFragmentManager, "FRAGMENT_RECCHOICE")
    }

    /**
     * The last fragment the manager holds is tracked, unless it is the cast mini controller or not
     * one of the app's page fragments.
     */
    private fun trackCurrentScreen() {
        val fragments = supportFragmentManager.fragments
        val lastFragment = fragments.last()
        if (lastFragment !is MiniControllerFragment && lastFragment is BaseFragment) {
            AnalyticsTracker.getInstance().trackScreen(lastFragment.title)
        }
    }

    /**
     * The URL and bookmark are put on crash reports, and stopPlayer resets them.
     */
    private fun logPlayback(asset: MediaAsset) {
        FirebaseCrashlytics.getInstance().setCustomKey("player_url", asset.url)
        FirebaseCrashlytics.getInstance().setCustomKey("player_bookmark", asset.lastBookmark)
        Timber.d("MainActivity: URL PLAYED: ${asset.url} WITH BOOKMARK:${asset.lastBookmark}")
    }

    /**
     * Dismissing clears the reference, so the back order no longer sees it as added.
     */
    private fun dismissRecChoice(updateUI: Boolean) {
        if (recChoiceFragment != null) {
            recChoiceFragment?.dismiss()
            recChoiceFragment = null
            if (updateUI) {
                trackCurrentScreen()
            }
        }
    }

    private fun setupBottomMenu() {
        val profile = UserSession.getInstance(this).getProfile()
        // A null profile counts as having the recordings permission and gets the standard menu.
        val hasRecordingsPermission = profile?.hasRecordingsPermission() ?: true
        // On tablets, an existing 7-item menu is kept when recordings are allowed; any other
        // tablet menu is rebuilt.
        if (hasRecordingsPermission && isTablet && bottomNav?.menu?.size() == 7) {
            return
        }
        // On phones, an existing 5-item menu is always kept, whatever the permission.
        if (!isTablet && bottomNav?.menu?.size() == 5) {
            return
        }
        // The menu is cleared first so inflating does not add the items twice.
        bottomNav?.menu?.clear()
        bottomNav?.inflateMenu(if (hasRecordingsPermission) R.menu.bottom_menu_standard else R.menu.bottom_menu_light)
    }

    /**
     * The sticky mode lets a swipe show the bars for a moment before they hide again.
     */
    private fun hideSystemUi() {
        // Immersive sticky fullscreen without status and navigation bars
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Cast is only set up when Play Services are available; any failure is logged and leaves
     * castContext null, which turns off the later cast hooks.
     */
    private fun initCast() {
        try {
            if (Utils.checkPlayServices(this)) {
                castContext = CastContext.getSharedInstance()
                // The subscription id is sent as launch credentials, so the receiver gets it when
                // it starts.
                val jsonObject = JSONObject()
                val profile = UserSession.getInstanceWithSettings((application as MyApplication).backendSettings).getProfile()
                jsonObject.put("SUBSCRIBER", profile?.subscriptionId)
                castContext?.setLaunchCredentialsData(
                    CredentialsData.Builder().setCredentials(jsonObject.toString()).setCredentialsType("android").build()
                )
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun showSystemUi() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * The player is hidden with a 200 ms fade and set to GONE only when the fade ends.
     */
    fun stopPlayer() {
        FirebaseCrashlytics.getInstance().setCustomKey("player_url", "-")
        FirebaseCrashlytics.getInstance().setCustomKey("player_bookmark", 0)
        // Focus is abandoned with the same request object that was granted in playMediaAsset.
        val request = audioFocusRequest
        if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(AudioManager::class.java) as AudioManager).abandonAudioFocusRequest(request)
        }
        // Cleared before the bookmark is saved and the view changes, so key handling stops at
        // once.
        isPlaying = false
        var playedSeconds = 0
        if (miniPlayer != null) {
            val mediaAsset = miniPlayer?.getCurrentMediaAsset()
            saveBookmark(mediaAsset, miniPlayer!!.getBookmark())
            playedSeconds = miniPlayer?.getPlayedSeconds() ?: 0
        }
        // The screen may sleep again once playback ends.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        showSystemUi()
        draggableView?.animate()?.setDuration(200L)?.alpha(0f)?.withEndAction {
            draggableView?.visibility = View.GONE
        }?.start()
        if (isFullscreen) {
            updateFullscreen(false, true)
        }
        miniPlayer?.stop()
        // The counter read here is the value before this stop. A stored 51 writes 52, and since 51
        // > 50 a review is requested if more than 300 seconds were played.
        lifecycleScope.launch {
            if (serviceManager == null) {
                return@launch
            }
            val playbackCount = serviceManager!!.nbPlay.first()
            serviceManager!!.updateNbPlay(playbackCount + 1)
            // Ask for a review after more than 50 playbacks
            if (playbackCount > 50 && playedSeconds > 300) {
                // A successful request launches the review and resets the counter to 0; failures
                // are only logged.
                val manager = ReviewManagerFactory.create(this@MainActivity)
                val reviewRequest = manager.requestReviewFlow()
                reviewRequest.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        manager.launchReviewFlow(this@MainActivity, task.result)
                        lifecycleScope.launch {
                            serviceManager?.updateNbPlay(0)
                        }
                    } else {
                        Timber.e(task.exception)
                    }
                }
            }
        }
        PipHelper.setPipParams(this, 3)
    }

    /**
     * Only the open-downloads action and the pairing action navigate; the pairing page gets the
     * intent extras.
     */
    private fun handleIntent(intent: Intent) {
        val action = intent.action
        if (action == getString(R.string.action_open_download_fragment)) {
            navigateTo("MOBILE_MENU_RECORDINGS", filter = getString(R.string.filters_top_rec_download))
        } else if (action == "ch.talronor.tv.androidtv.ACTION.ACTION_OTP_PAIR") {
            navigateTo("MOBILE_MENU_OTP_PAIR", bundle = intent.extras)
        }
        // Clears the action of the activity's stored intent, which onStart passes in, so a later
        // restart does not navigate again.
        getIntent().action = ""
    }

    /**
     * Tablets always follow the sensor; phones use landscape in fullscreen and portrait otherwise.
     */
    private fun updateOrientation(fullscreen: Boolean) {
        requestedOrientation = if (isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else if (fullscreen) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    fun toggleFullscreen() {
        updateFullscreen(!isFullscreen, true)
    }

    /**
     * The first sheet opens collapsed at peek height. A sheet stacked on others opens expanded and
     * gets EXTRA_MAXIMIZE true.
     */
    fun showDetails(show: Show, hidePrevious: Boolean = true) {
        val bottomSheetContainer = createBottomSheetContainer(hidePrevious)
        bottomSheetContainer.background = ContextCompat.getDrawable(this, R.drawable.bottomsheet_background)
        val bottomSheetBehavior = createBottomSheetBehavior(
            bottomSheetContainer,
            if (bottomFragments.size > 0) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
        )
        AnalyticsTracker.getInstance().trackScreen("DetailsFragment")
        showLiveData.value = show
        val fragment = DetailsFragment()
        // The maximize flag is read before this sheet is pushed, so it is false for the first
        // sheet.
        fragment.arguments = bundleOf("EXTRA_CURRENT_SHOW" to show, "EXTRA_MAXIMIZE" to (bottomFragments.size > 0))
        supportFragmentManager.beginTransaction().add(bottomSheetContainer.id, fragment, "FRAGMENT_DETAILS").commit()
        bottomFragments.add(fragment)
        bottomSheetBehaviors.add(bottomSheetBehavior)
        Timber.d("MainActivity: Add details for show ${show.id} (total bottom fragments = ${bottomFragments.size}, hidePrevious = $hidePrevious)")
    }

    /**
     * The network callback runs on a background thread, and lifecycleScope moves the work to the
     * main dispatcher.
     */
    fun onNetworkAvailable() {
        Timber.d("MainActivity: Firmware version = " + Build.VERSION.INCREMENTAL)
        lifecycleScope.launch {
            // The first call only marks the initial load; every later reconnect invalidates the
            // extras and channel caches.
            if (!initialLoad) {
                ExtrasRepository.getInstance(this@MainActivity).clearAll()
                ExtrasRepository.getInstance(this@MainActivity).invalidateCache()
                ChannelRepository.getInstance(this@MainActivity).invalidateCache()
            }
            initialLoad = false
            coroutineScope { }
            homeFragment?.onInitialDataLoaded()
        }
    }

    /**
     * Unlike the other sheets, people sheets stack over the previous one by default.
     */
    fun showPeople(peopleShow: ShowPeople, hidePrevious: Boolean = false) {
        val bottomSheetContainer = createBottomSheetContainer(hidePrevious)
        bottomSheetContainer.background = ContextCompat.getDrawable(this, R.color.bottomsheet_list_background)
        val bottomSheetBehavior = createBottomSheetBehavior(bottomSheetContainer, BottomSheetBehavior.STATE_EXPANDED)
        bottomSheetBackground.alpha = 0.7f
        AnalyticsTracker.getInstance().trackScreen("PeopleFragment")
        val fragment = PeopleFragment()
        fragment.arguments = bundleOf("EXTRA_PEOPLE_NAME" to peopleShow.name)
        supportFragmentManager.beginTransaction().add(bottomSheetContainer.id, fragment, "FRAGMENT_PEOPLE").commit()
        bottomFragments.add(fragment)
        bottomSheetBehaviors.add(bottomSheetBehavior)
        Timber.d("MainActivity: Add people view for ${peopleShow.name} (total bottom fragments = ${bottomFragments.size}, hidePrevious = $hidePrevious)")
    }

    /**
     * Returns right away when nothing changes, so repeated calls do not re-track or re-animate.
     */
    private fun updateFullscreen(fullscreen: Boolean, animate: Boolean) {
        if (fullscreen == isFullscreen) {
            return
        }
        isFullscreen = fullscreen
        if (fullscreen) {
            AnalyticsTracker.getInstance().trackScreen("UIPlayerView")
        } else {
            trackCurrentScreen()
        }
        // Entering fullscreen hides the controls and the bars. With animate set, it also switches
        // orientation and grows the container.
        if (fullscreen) {
            miniPlayer?.hideControls()
            hideSystemUi()
            if (animate) {
                updateOrientation(fullscreen)
                // Margins are zeroed first, so the growth starts from the current corner.
                val lParams = draggableView?.layoutParams as ConstraintLayout.LayoutParams
                lParams.leftMargin = 0
                lParams.topMargin = 0
                lParams.rightMargin = 0
                lParams.bottomMargin = 0
                // A MATCH_PARENT size is swapped for the parent's measured pixels, so the
                // animation starts from real numbers.
                val fromHeight = if (lParams.height == ConstraintLayout.LayoutParams.MATCH_PARENT) {
                    (draggableView?.parent as View).measuredHeight
                } else {
                    lParams.height
                }
                val fromWidth = if (lParams.width == ConstraintLayout.LayoutParams.MATCH_PARENT) {
                    (draggableView?.parent as View).measuredWidth
                } else {
                    lParams.width
                }
                // Grow the player up to the size of its parent
                val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(200L)
                animator.addUpdateListener { listener ->
                    val progress = listener.animatedValue as Float
                    // Interpolates towards the parent height. From 300 with a 1000 px parent,
                    // progress 0.5 gives 300 - (300 - 1000) * 0.5 = 650.
                    lParams.height = fromHeight - ((fromHeight - (draggableView?.parent as View).measuredHeight) * progress).toInt()
                    lParams.width = fromWidth - (progress * (fromWidth - (draggableView?.parent as View).measuredWidth)).toInt()
                    draggableView?.layoutParams = lParams
                }
                // The final sizes go back to MATCH_PARENT so the player keeps filling the parent
                // after rotation.
                animator.doOnEnd {
                    lParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                    lParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                    draggableView?.layoutParams = lParams
                }
                animator.start()
            } else {
                // Without animation the params jump straight to full size; enterPip uses this
                // path.
                val lParams = draggableView?.layoutParams as ConstraintLayout.LayoutParams
                lParams.leftMargin = 0
                lParams.topMargin = 0
                lParams.rightMargin = 0
                lParams.bottomMargin = 0
                lParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                lParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                draggableView?.layoutParams = lParams
            }
        } else {
            miniPlayer?.hideControls()
            showSystemUi()
            // Leaving fullscreen always shrinks the player; animate only decides whether the
            // orientation is changed too.
            animateToMiniPlayer()
            if (animate) {
                updateOrientation(fullscreen)
            }
        }
        // The controls reappear only after an animated change.
        if (animate) {
            miniPlayer?.showControls()
        }
    }

    /**
     * Does nothing until the container has params. Otherwise it rests the player with
     * miniPlayerMargin on the right and bottom and shrinks it to the mini size over 200 ms.
     */
    private fun animateToMiniPlayer() {
        if (draggableView?.layoutParams != null) {
            val lParams = draggableView?.layoutParams as ConstraintLayout.LayoutParams
            lParams.leftMargin = 0
            lParams.topMargin = 0
            // Margins are applied before the size animation, so the player moves to the corner at
            // once.
            lParams.rightMargin = miniPlayerMargin
            lParams.bottomMargin = miniPlayerMargin
            val fromHeight = if (lParams.height == ConstraintLayout.LayoutParams.MATCH_PARENT) {
                (draggableView?.parent as View).measuredHeight
            } else {
                lParams.height
            }
            val fromWidth = if (lParams.width == ConstraintLayout.LayoutParams.MATCH_PARENT) {
                (draggableView?.parent as View).measuredWidth
            } else {
                lParams.width
            }
            // Target size comes from resource dimensions and is therefore fixed per configuration.
            val toHeight = resources.getDimensionPixelSize(R.dimen.miniplayer_height)
            val toWidth = resources.getDimensionPixelSize(R.dimen.miniplayer_width)
            // Shrink the player down to the mini player size
            val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(200L)
            animator.addUpdateListener { listener ->
                val progress = listener.animatedValue as Float
                // For example, shrinking from 1000 to a 200 px mini height gives 1000 - 800 * 0.25
                // = 800 at progress 0.25.
                lParams.height = fromHeight - ((fromHeight - toHeight) * progress).toInt()
                lParams.width = fromWidth - (progress * (fromWidth - toWidth)).toInt()
                draggableView?.layoutParams = lParams
            }
            animator.start()
        }
    }

    /**
     * Moves playback and bookmarks between cast and the local player. Only started, resumed,
     * ended, ending and failed sessions change state, while the other events are only logged.
     */
    inner class CastSessionCallback : SessionManagerListener<CastSession> {

        /**
         * The last remote position is saved with sync, then cast state is cleared and the menu
         * rebuilt. Playback then resumes locally, since isCastReady is now false.
         */
        fun onCastSessionClosed() {
            syncCastPosition(true)
            castSession = null
            isCastReady = false
            invalidateOptionsMenu()
            // When the remote show cannot be resolved to a playable channel, no local playback
            // starts.
            getCastEPGShow {
                currentAsset?.let { playMediaAsset(it) }
            }
            remoteMediaClient?.unregisterCallback(castCallback)
        }

        /**
         * isCastReady was cleared by onSessionEnding, so the close sequence runs only once per
         * session.
         */
        override fun onSessionEnded(session: CastSession, error: Int) {
            Timber.d("MainActivity: Cast Session ended")
            if (isCastReady) {
                onCastSessionClosed()
            }
        }

        /**
         * Runs the close sequence while the session is still ending, so its final position can
         * still be read.
         */
        override fun onSessionEnding(session: CastSession) {
            Timber.d("MainActivity: Cast Session ending")
            onCastSessionClosed()
        }

        /**
         * Leaves isCastReady unchanged, and the session is dropped.
         */
        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            Timber.d("MainActivity: Cast Session resume failed")
            if (remoteMediaClient != null) {
                remoteMediaClient?.unregisterCallback(castCallback)
            }
            castSession = null
            invalidateOptionsMenu()
        }

        /**
         * A resumed session is treated as ready at once, with no new handshake.
         */
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            Timber.d("MainActivity: Cast Session resumed")
            isCastReady = true
            castSession = session
            invalidateOptionsMenu()
            remoteMediaClient = castSession?.remoteMediaClient
            remoteMediaClient?.registerCallback(castCallback)
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            Timber.d("MainActivity: Cast Session start failed")
            remoteMediaClient?.unregisterCallback(castCallback)
            castSession = null
            invalidateOptionsMenu()
        }

        /**
         * A new session is not ready yet. isCastReady turns true only when the receiver replies on
         * the custom namespace after getting the token sent below.
         */
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            Timber.d("MainActivity: Cast Session started")
            castSession = session
            invalidateOptionsMenu()
            remoteMediaClient = castSession?.remoteMediaClient
            remoteMediaClient?.registerCallback(castCallback)
            try {
                // On the reply, local playback is stopped and the same asset is passed through
                // playMediaAsset again, which now routes it to the cast receiver.
                session.setMessageReceivedCallbacks("urn:x-cast:ch.talronor.tv.initcast") { _, _, _ ->
                    Timber.d("MainActivity: Cast is authenticated")
                    isCastReady = true
                    if (isPlaying) {
                        stopPlayer()
                        playMediaAsset(currentAsset!!)
                    }
                }
                // The token goes to the receiver in a JSON message; a failed send is only logged.
                val jsonObject = JSONObject()
                jsonObject.put("MANNY_TOKEN", UserSession.getInstance(applicationContext).getToken())
                session.sendMessage("urn:x-cast:ch.talronor.tv.initcast", jsonObject.toString()).setResultCallback { status ->
                    if (!status.isSuccess) {
                        Timber.e("MainActivity: Sending cast message failed:$status")
                    }
                }
            } catch (e: Exception) {
                Timber.e("MainActivity: CastSession: ${e.message}")
            }
        }

        /**
         * Resuming and starting only log; the state changes wait for the resumed or started
         * events.
         */
        override fun onSessionResuming(session: CastSession, sessionId: String) {
            Timber.d("MainActivity: Cast Session resuming")
        }

        override fun onSessionStarting(session: CastSession) {
            Timber.d("MainActivity: Cast Session starting")
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {
            Timber.d("MainActivity: Cast Session suspended")
        }
    }
}
