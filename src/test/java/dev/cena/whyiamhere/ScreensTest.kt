/*
 * Drives the settings and gate screens under Robolectric with a Compose test rule. The helpers
 * install a launchable app, select it, seed past goals in the database and check whether the home
 * screen was started. The tests check that the selection persists, that Continue stores the goal,
 * that Leave or a blank package goes home, and how loadGate fills the screen.
 */
package dev.cena.whyiamhere

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import unnamed.GateEntry
import unnamed.loadGate

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
  @get:Rule val compose = createEmptyComposeRule()
  private val app = RuntimeEnvironment.getApplication() as WhyApplication
  private val chat = "com.example.chat"

  /**
   * The gated package is passed in the package_name extra.
   */
  private fun gate(pkg: String) = Robolectric.buildActivity(GateActivity::class.java, Intent().putExtra("package_name", pkg)).setup()

  /**
   * Each call takes the next started intent off the queue, so it can only be read once for each
   * start.
   */
  private fun wentHome() = shadowOf(app).nextStartedActivity?.hasCategory(Intent.CATEGORY_HOME) == true

  /**
   * An id of 0 lets Room generate the key.
   */
  private fun remember(pkg: String, key: String, at: Long) = runBlocking { app.database.gateDao().insert(GateEntry(0, pkg, key, at)) }

  private fun selectChat() = installApp(chat).also { app.setSelected(chat, true) }

  @Test
  fun settingsShowsTheServiceAndKeepsTheCheckedApps() {
    val accessibility = shadowOf(app.getSystemService(AccessibilityManager::class.java))
    fun enable(name: String) = accessibility.setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply {
      resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().also { it.packageName = app.packageName; it.name = name } }
    }))
    // The status reads off while the only enabled service of this package is another class.
    enable("dev.cena.whyiamhere.OtherService")
    val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    compose.onNodeWithText(app.getString(R.string.service_off)).assertExists()

    installApp(chat)
    enable(WhyService::class.java.name)
    // The chat app was installed after creation, so this relies on resume refreshing both the
    // service status and the app list.
    settings.pause().resume()
    compose.onNodeWithText(app.getString(R.string.service_on)).assertExists()
    compose.onNodeWithText(chat).performClick().assertIsOn()

    val loadedAnew = WhyApplication()
    // Attaches a fresh application to the same base context, so onCreate reads the preferences
    // written by setSelected.
    ReflectionHelpers.callInstanceMethod<Unit>(ContextWrapper::class.java, loadedAnew, "attachBaseContext", from(Context::class.java, app))
    loadedAnew.onCreate()
    assertEquals(setOf(chat), loadedAnew.settings.value.selectedPackages)
  }

  @Test
  fun continueStoresThePickedGoalAndClosesWithoutGoingHome() {
    selectChat()
    // Seeds one past goal with createdAt 1.
    remember(chat, "reply to Ann", 1)
    val gate = gate(chat)
    // The past goals load asynchronously, so the test waits for them to appear.
    compose.waitUntil { compose.onAllNodesWithText("reply to Ann").fetchSemanticsNodes().isNotEmpty() }
    // The label comes from installApp.
    compose.onNodeWithText("Why are you opening Chat?").assertExists()
    compose.onNodeWithText("Continue").assertIsNotEnabled()
    compose.onNodeWithText("reply to Ann").performClick()
    compose.onNodeWithText("15 min").performClick()
    compose.onNodeWithText("Continue").assertIsEnabled().performClick()
    // Finishing runs in a coroutine after the click, so the test waits for it.
    compose.waitUntil { gate.get().isFinishing }
    gate.destroy()
    compose.waitForIdle()
    assertFalse(wentHome())
    val goal = app.goals.find(chat)!!
    // 15 minutes is 900_000 ms; the lower bound allows for the time spent in the test.
    assertTrue(goal.text == "reply to Ann" && goal.expiresAt - System.currentTimeMillis() in 840_000L..900_000L)
    // Two rows: the seeded one and the new insert. The database keeps duplicates.
    assertEquals(2, runBlocking { app.database.gateDao().gatesFor(chat) }.size)
  }

  @Test
  fun leaveAndABlankPackageGoHome() {
    // A blank package finishes the gate at once and goes home.
    assertTrue(gate(" ").get().isFinishing && wentHome())
    selectChat()
    val gate = gate(chat)
    compose.onNodeWithText("Leave").performClick()
    assertTrue(gate.get().isFinishing && wentHome())
  }

  @Test
  fun loadGateFillsTheGoalsClosesUnknownAppsAndReportsFailures() = runBlocking {
    selectChat()
    // This package is selected but not installed.
    app.setSelected("com.example.gone", true)
    remember(chat, "a", 1)
    remember(chat, "b", 2)
    remember(chat, "a", 3)
    remember("com.example.news", "c", 4)
    val activity = gate(chat).get()
    val entries = mutableStateOf<List<GateEntry>?>(null)
    val (intro, error) = List(2) { mutableStateOf<String?>(null) }
    chat.loadGate(app, activity, entries, intro, error)
    // Duplicate keys keep the newest entry and come newest first: a@1, b@2 and a@3 give a@3 and
    // b@2, and the other package's row is left out.
    assertEquals(listOf("a" to 3L, "b" to 2L), entries.value!!.map { it.key to it.createdAt })
    assertEquals("Why are you opening Chat?", intro.value)
    assertNull(error.value)

    "com.example.gone".loadGate(app, activity, entries, intro, error)
    // A selected package that is not installed gives the load error.
    assertEquals(app.getString(R.string.error_load_gate), error.value)

    "com.example.news".loadGate(app, activity, mutableStateOf(null), intro, error)
    // An installed package that is not selected closes the gate and marks it dismissed.
    assertTrue(activity.isFinishing && activity.dismissed)
  }
}
