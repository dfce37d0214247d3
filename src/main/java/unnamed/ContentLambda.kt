/*
 * Builds the Compose UI for the gate and settings activities. ContentLambda casts its two
 * arguments by index and picks a screen. The gate screen reads the package from the activity, lets
 * loadGate fill the past goals, intro and error, and takes a goal and a duration. On Continue it
 * stores the goal in memory and in the database and closes the gate's task. The settings screen
 * lists launchable apps and switches each one through WhyApplication.setSelected.
 */
package unnamed

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.cena.whyiamhere.GateActivity
import dev.cena.whyiamhere.R
import dev.cena.whyiamhere.SettingsActivity
import dev.cena.whyiamhere.WhyApplication
import kotlinx.coroutines.launch

/** The activities' Compose content: 4 is the gate screen, 6 the settings screen. */
class ContentLambda(private val index: Int, private val a: Any, private val b: Any) {
  @Composable
  fun Content() = MaterialTheme {
    Surface(Modifier.fillMaxSize()) {
      // Any index other than 4 gives the settings screen. Arguments of the wrong type throw
      // ClassCastException here.
      if (index == 4) GateScreen(a as GateActivity, b as WhyApplication) else SettingsScreen(a as WhyApplication, b as SettingsActivity)
    }
  }
}

@Composable
private fun GateScreen(activity: GateActivity, app: WhyApplication) {
  // Until the activity has a package, nothing is drawn.
  val pkg = activity.packageState.value ?: return
  // Keyed on pkg, so the lists and texts start over at null, meaning not loaded yet, when the
  // package changes.
  val entries = remember(pkg) { mutableStateOf<List<GateEntry>?>(null) }
  val intro = remember(pkg) { mutableStateOf<String?>(null) }
  val error = remember(pkg) { mutableStateOf<String?>(null) }
  // Restarts, and cancels the previous load, whenever pkg changes. The tests show it gives the
  // deduplicated past goals, the intro, or an error.
  LaunchedEffect(pkg) { pkg.loadGate(app, activity, entries, intro, error) }
  var goal by remember(pkg) { mutableStateOf("") }
  // Starts at 5 so that the first chip is selected.
  var minutes by remember(pkg) { mutableIntStateOf(5) }
  val scope = rememberCoroutineScope()
  Column(Modifier.safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    intro.value?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
    // Tapping a past goal copies its text into the field below.
    entries.value?.forEach { TextButton(onClick = { goal = it.key }) { Text(it.key) } }
    OutlinedTextField(goal, { goal = it }, label = { Text(stringResource(R.string.goal_label)) })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Exactly one chip is selected, the one equal to minutes. For example, tapping 15 gives a
      // goal lasting 900_000 ms.
      for (m in listOf(5, 15, 30)) FilterChip(minutes == m, { minutes = m }, { Text(stringResource(R.string.minutes, m)) })
    }
    // Disabled while the goal is empty or only whitespace.
    Button(enabled = goal.isNotBlank(), onClick = {
      scope.launch {
        // The goal is set in memory before the suspending insert, so it exists even if the insert
        // is slow.
        app.goals.set(pkg, goal, minutes)
        app.database.gateDao().insert(GateEntry(packageName = pkg, key = goal, createdAt = System.currentTimeMillis()))
        // The activity is marked dismissed before it finishes.
        activity.dismissed = true
        // Closes the gate's own task, so the gated app is in front again.
        activity.finishAndRemoveTask()
      }
    }) { Text(stringResource(R.string.continue_to_app)) }
    // The tests show that Leave finishes the gate and starts the home screen.
    TextButton(onClick = activity::dismiss) { Text(stringResource(R.string.leave)) }
  }
}

@Composable
private fun SettingsScreen(app: WhyApplication, activity: SettingsActivity) {
  // Recomputed only when checkCount changes, not on each recomposition.
  val apps = remember(activity.checkCount.intValue) {
    // Maps each launcher activity to its package and label, drops this app, and keeps the first
    // entry for a package that has several launcher activities.
    FilterLoader.activities(activity, Intent.CATEGORY_LAUNCHER).map { it.activityInfo.packageName to it.loadLabel(activity.packageManager) }
      .filter { it.first != activity.packageName }.distinctBy { it.first }
  }
  // Collected as state, so setSelected redraws the checkboxes.
  val selected = app.settings.collectAsState().value.selectedPackages
  LazyColumn(Modifier.safeDrawingPadding().padding(16.dp)) {
    item {
      // serviceEnabled may be null; only true shows the on text.
      Text(stringResource(if (activity.serviceEnabled.value == true) R.string.service_on else R.string.service_off))
      Button(onClick = { activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) {
        Text(stringResource(R.string.open_accessibility))
      }
    }
    // Each item is a package and label pair, split apart here.
    items(apps) { (pkg, label) ->
      Row(Modifier.toggleable(pkg in selected) { app.setSelected(pkg, it) }, verticalAlignment = Alignment.CenterVertically) {
        // The checkbox has no click handler of its own; the row's toggleable handles the click.
        Checkbox(pkg in selected, null)
        Column {
          Text(label.toString())
          Text(pkg, style = MaterialTheme.typography.bodySmall)
        }
      }
    }
  }
}
