package soldevik;

import android.view.Menu;
import ch.talronor.tv.ui.MainActivity;
import com.talronor.player.R;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The cast button (MediaRouteButton, CastButtonFactory) needs androidx.media's MediaSessionCompat,
 * which the build does not link, so MainActivity's toolbar menu can't be built in this host. In
 * these tests the cast item stays a plain menu item; everything else of MainActivity runs as is.
 */
@Implements(MainActivity.class)
public class ShadowCastButton extends ShadowActivity {
    @RealObject
    private MainActivity real;

    @Implementation
    protected void setupCastButton(Menu menu) throws ReflectiveOperationException {
        java.lang.reflect.Field item = MainActivity.class.getDeclaredField("castMenuItem");
        item.setAccessible(true);
        item.set(real, menu.findItem(R.id.action_cast));
    }
}
