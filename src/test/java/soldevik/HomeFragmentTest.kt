package soldevik

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCastButtonFactory::class])
class HomeFragmentTest {
    @Test
    fun homeShowsRows() {
        val activity = MainScreen.start()
        assertTrue(MainScreen.home(activity).isInitialized())
    }
}
