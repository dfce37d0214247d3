/*
 * Tests the accessibility service under Robolectric. open fakes a single application window and a
 * window-state event, then advances the main looper. The tests check gate launches, home global
 * actions and the overlay through Robolectric shadows. The app packages are instrumented, so their
 * clock moves with the looper and goal expiry can be driven by idleFor.
 */
package dev.cena.whyiamhere

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Installs [pkg] as a launchable app labelled "Chat". */
fun installApp(pkg: String) {
  // The activity is registered as the package name plus .Main.
  val component = ComponentName(pkg, "$pkg.Main")
  shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
    // The label is what the gate screen shows in its intro.
    addActivityIfNotPresent(component).applicationInfo.nonLocalizedLabel = "Chat"
    addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }
}

/** App classes instrumented, so their System.currentTimeMillis follows the looper's clock. */
@Config(instrumentedPackages = ["dev.cena.whyiamhere", "unnamed"])
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
  private val app = RuntimeEnvironment.getApplication() as WhyApplication
  private val looper = shadowOf(Looper.getMainLooper())
  private val chat = "com.example.chat"
  private lateinit var service: WhyService

  @Before
  fun connect() {
    installApp(chat)
    installApp("com.example.news")
    // The app is selected before the service is created, so the first check already sees it.
    app.setSelected(chat, true)
    service = Robolectric.buildService(WhyService::class.java).create().get()
    // Called directly, because buildService does not connect an accessibility service.
    service.onServiceConnected()
  }

  private fun open(pkg: String) {
    val window = AccessibilityWindowInfo.obtain()
    shadowOf(window).apply {
      setType(AccessibilityWindowInfo.TYPE_APPLICATION)
      setRoot(AccessibilityNodeInfo.obtain().apply { packageName = pkg })
    }
    // The service reads the front app from this window list, not only from the event.
    shadowOf(service).setWindows(listOf(window))
    service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
    // 100 ms lets the work the event posts run on the main looper.
    looper.idleFor(Duration.ofMillis(100))
  }

  private fun started() = shadowOf(app).nextStartedActivity

  /**
   * Counts only home global actions, not other global actions.
   */
  private fun homes() = shadowOf(service).globalActionsPerformed.count { it == GLOBAL_ACTION_HOME }

  /**
   * Returns null when no overlay is added, and also when there is more than one.
   */
  private fun overlay() =
    Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views.singleOrNull() as ViewGroup?

  @Test
  fun aSelectedAppWithoutAGoalGetsTheGateAndGoesHomeIfItNeverComesUp() {
    // 0 minutes gives a goal that has already expired; the asserts below expect it cleared and the
    // gate started.
    app.goals.set(chat, "expired", 0)
    open(chat)
    val gate = started()
    assertEquals(GateActivity::class.java.name, gate.component!!.className)
    assertEquals(chat, gate.getStringExtra("package_name"))
    assertNull(app.goals.find(chat))
    // After 5 s with no gate activity shown, the service goes home once.
    looper.idleFor(Duration.ofSeconds(5))
    assertEquals(1, homes())

    open(chat)
    // Here the gate really starts, so no second home action follows.
    Robolectric.buildActivity(GateActivity::class.java, started()).setup()
    looper.idleFor(Duration.ofSeconds(5))
    assertEquals(1, homes())
  }

  @Test
  fun anActiveGoalShowsTheOverlayUntilItsTimeIsUp() {
    app.goals.set(chat, "reply to Ann", 15)
    open(chat)
    assertNull(started())
    // The minutes left round up: (900_000 + 59_999) / 60_000 = 15.
    assertEquals("reply to Ann · 15 min left", (overlay()!!.getChildAt(0) as TextView).text)
    // Once the goal expires, the overlay goes and the gate opens again.
    looper.idleFor(Duration.ofMinutes(15))
    assertNull(overlay())
    assertEquals(GateActivity::class.java.name, started().component!!.className)
  }

  @Test
  fun doneGoesHome() {
    app.goals.set(chat, "reply to Ann", 5)
    open(chat)
    (overlay()!!.getChildAt(1) as ViewGroup).getChildAt(0).performClick()
    // The first button, Done, performs one home action and takes the overlay away.
    assertEquals(1, homes())
    assertNull(overlay())
  }

  @Test
  fun anAppNotSelectedGetsNeitherGateNorOverlay() {
    open("com.example.news")
    assertNull(started())
    assertNull(overlay())
  }

  @Test
  fun teardownRunsTwice() {
    assertTrue(WhyService.running.value)
    // Teardown runs through both onUnbind and onDestroy; the second pass must not fail and leaves
    // no instance.
    service.onUnbind(null)
    service.onDestroy()
    assertNull(WhyService.instance)
    assertFalse(WhyService.running.value)
  }
}
