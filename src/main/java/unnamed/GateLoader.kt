/*
 * Loads the gate named by the receiver id into Compose state, dismissing the activity for unknown
 * ids and publishing entries before the intro is read on the IO dispatcher.
 */
package unnamed

import androidx.compose.runtime.MutableState
import dev.cena.whyiamhere.GateActivity
import dev.cena.whyiamhere.R
import dev.cena.whyiamhere.WhyApplication
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun String.loadGate(
  app: WhyApplication,
  activity: GateActivity,
  result: MutableState<List<GateEntry>?>,
  intro: MutableState<String?>,
  errorMessage: MutableState<String?>,
) {
  try {
    app.gateRepository().load()

    // Unknown gates close the screen instead of showing an error.
    if (this !in app.gateIndex.ids) {
      return activity.dismiss()
    }

    val gates = app.database
      .gateDao()
      .gatesFor(this)

    // Keeps the first entry per key, so entries keyed a, b, a become the first a and b.
    result.value = gates.distinctBy { it.key }

    intro.value = withContext(Dispatchers.IO) { activity.loadIntro(this@loadGate) }
  } catch (e: Exception) {
    // Rethrown so coroutine cancellation is not shown as a load error.
    if (e is CancellationException) throw e
    errorMessage.value = activity.getString(R.string.error_load_gate)
  }
}
