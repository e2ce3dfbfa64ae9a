package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.StandInBackend
import java.io.File

/**
 * The start command (`mvn -B test -Pstart`, see the README): Robolectric is the app's host. It
 * starts the stand-in backend, then does a launcher's part: it resolves the manifest's
 * MAIN/LAUNCHER activity, starts it through the application the manifest names, runs the main
 * looper until idle and writes what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StandInBackend.startOnce()
        val app = RuntimeEnvironment.getApplication()
        // The device's id, which a real device has and Robolectric leaves empty.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        var controller = Robolectric.buildActivity(activityClass(info.name), launch).create()
        // As the system does, an activity that finishes in onCreate is not started; the activity
        // it started instead (the login, when nobody is logged in) is.
        while (controller.get().isFinishing) {
            val next = shadowOf(controller.get()).nextStartedActivity ?: break
            controller.destroy()
            controller = Robolectric.buildActivity(activityClass(next.component!!.className), next).create()
        }
        val activity = controller.start().postCreate(null).resume().visible().get()
        shadowOf(Looper.getMainLooper()).idle()

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartApp: ${activity.javaClass.name} shown, screen written to ${file.absolutePath}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<Activity>
}
