/*
 * Runs the app's launcher activity under Robolectric as a JUnit test. It prints the Compose
 * semantics tree and saves a PNG screenshot of the decor view for inspection.
 */
package dev.cena.whyiamhere

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start, not a test: `mvn test -Dtest=LaunchApp` starts the manifest's launcher activity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
  /**
   * An empty rule, because Robolectric builds the activity here; the rule only gives onRoot access
   * to its Compose hierarchy.
   */
  @get:Rule val compose = createEmptyComposeRule()

  @Test
  fun launch() {
    val app = RuntimeEnvironment.getApplication()
    // Throws if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // setup takes the activity through create, start and resume, so its content is laid out before
    // it is read.
    val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
    println(compose.onRoot().printToString())
    val view = activity.window.decorView
    // Drawing into a bitmap depends on the native graphics mode set on the class.
    val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    File("target/launch.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: target/launch.png")
  }
}
