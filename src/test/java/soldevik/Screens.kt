package soldevik

import android.view.View
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.recyclerview.widget.RecyclerView
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.ui.MainActivity
import org.robolectric.Robolectric
import testing.Host

/** What these tests need of MainActivity's screens. */
object Screens {
    /** MainActivity as the launcher starts it for the logged-in user. */
    fun main(): MainActivity {
        // The home feed list outlives a test; it goes as it does at a logout.
        MainScreen.await { app.repository.HomeFeedRepository.getInstance(Host.app).invalidate(Host.app, false) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.closePlayServicesDialog() }
    }

    /** The fragment shown under [tag], once it is there. */
    inline fun <reified T : Fragment> shown(activity: MainActivity, tag: String): T {
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag(tag) is T }
        return activity.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /** The shows a grid page holds, by title. */
    fun titles(page: ChildPageFragment): List<String?> {
        val field = ChildPageFragment::class.java.getDeclaredField("adapter").apply { isAccessible = true }
        val adapter = field.get(page) as ArrayObjectAdapter
        return (0 until adapter.size()).map { (adapter.get(it) as? ch.talronor.tv.entities.remote.ShowPeople)?.name ?: (adapter.get(it) as Show).title }
    }

    /** Clicks the card at [position] of a grid page, as the user taps it. */
    fun tap(page: ChildPageFragment, position: Int) {
        val grid = page.gridView!!
        Host.runUntil { grid.findViewHolderForAdapterPosition(position) != null }
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Forgets what the app's singletons kept from an earlier test in this JVM. */
    fun forgetSingletons() {
        for (name in listOf("app.repository.PeopleRepository", "app.repository.ExploreCategoryRepository", "app.repository.HomeFeedRepository")) {
            val field = Class.forName(name).declaredFields.first { it.name == "instance" && java.lang.reflect.Modifier.isStatic(it.modifiers) }
            field.isAccessible = true
            field.set(null, null)
        }
    }

    fun <T : View> view(activity: MainActivity, id: Int): T = activity.findViewById(id)
}
