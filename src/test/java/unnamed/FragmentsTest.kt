/*
 * Tests helper classes against a real clipboard and a selection manager whose listener records
 * each new TextFieldValue. The tests cover copying and collapsing a selection, one exclusive run
 * at a time, waiting jobs being tracked and forgotten, handlers limited to the vector's size, the
 * cases of ResumableLambda, and versioned reads that wrap failures.
 */
package unnamed

import android.content.ClipboardManager
import androidx.compose.ui.platform.AndroidClipboardManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.resume

@RunWith(RobolectricTestRunner::class)
class FragmentsTest {
  private val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
  private val values = mutableListOf<TextFieldValue>()
  /**
   * The selection 6..11 covers "world".
   */
  private val text = TextFieldSelectionManager(TextFieldValue("hello world", TextRange(6, 11)), AndroidClipboardManager(clipboard)) {
    values += it
  }

  @Test
  fun copyPutsTheSelectionOnTheClipboardAndCollapsesItWhenCancelling() = runBlocking {
    // With false, the selection is copied but the value is not changed.
    DelayedStartLambda(text, false).invokeSuspend()
    assertEquals("world", clipboard.primaryClip!!.getItemAt(0).text)
    assertTrue(values.isEmpty())
    // With true, the selection collapses to its end (11) and is recorded as previousSelection.
    DelayedStartLambda(text, true).invokeSuspend()
    assertEquals(TextFieldValue("hello world", TextRange(11)), values.single())
    assertEquals(TextRange(11), text.previousSelection)
    text.value = values.single()
    // When the selection has already collapsed, no new value is sent.
    DelayedStartLambda(text, true).invokeSuspend()
    assertEquals(1, values.size)
  }

  @Test
  fun runExclusiveWaitsForItsContinuationAndLetsTheNextInAfter() = runBlocking {
    val launcher = ExclusiveLauncher()
    // UNDISPATCHED runs each block up to its first suspension, so first holds the run before
    // second asks for it.
    val first = async(start = CoroutineStart.UNDISPATCHED) { launcher.runExclusive("first") }
    val second = async(start = CoroutineStart.UNDISPATCHED) { launcher.runExclusive("second") }
    val running = launcher.state.value as ExclusiveRun
    assertEquals("first", running.token.ownerKey)
    // Resuming the stored continuation completes first with that value.
    running.continuation.resume("done")
    assertEquals("done", first.await())
    // Yielding lets second take over the freed run.
    yield()
    assertEquals("second", (launcher.state.value as ExclusiveRun).token.ownerKey)
    second.cancelAndJoin()
    // Cancelling the waiting run clears the state.
    assertEquals(null, launcher.state.value)
  }

  @Test
  fun trackAndAwaitReturnsWhenClosedAndForgetsACancelledWait() = runBlocking {
    val tracker = JobTracker()
    // While it waits, the job is registered; once cancelled, it is removed.
    val waiting = launch(start = CoroutineStart.UNDISPATCHED) { tracker.trackAndAwait() }
    assertEquals(1, tracker.jobs.size)
    waiting.cancelAndJoin()
    assertTrue(tracker.jobs.isEmpty())
    tracker.closed = true
    // Returns at once once closed; otherwise runBlocking would hang.
    tracker.trackAndAwait()
  }

  @Test
  fun runEachCallsOnlyTheHandlersInUse() = runBlocking {
    val runner = HandlerRunner()
    val target = EventTarget()
    val events = mutableListOf<HandlerEvent>()
    // Three handlers are stored but size is 2, so only two run, each with code 4.
    repeat(3) { runner.handlers.content[it] = EventHandler { events += it } }
    runner.handlers.size = 2
    runner.runEach(target)
    assertEquals(listOf(4 to target, 4 to target), events.map { it.code to it.target })
  }

  @Test
  fun resumableLambdaRunsEachCase() = runBlocking {
    // Case 0 selects all and shows the handles, but leaves the toolbar off.
    ResumableLambda(0, text).invoke()
    assertEquals(TextFieldValue("hello world", TextRange(0, 11)), values.single())
    assertEquals(HandleState.Selection, text.handleState)
    assertFalse(text.showToolbar)
    ResumableLambda(1, text).invoke()
    assertTrue(text.showToolbar)
    // Case 2 returns what the Action performs.
    assertEquals("ran", ResumableLambda(2, Action { "ran" }).invoke())
  }

  @Test
  fun retryLambdaWrapsAFailureWithTheRefreshedVersion() = runBlocking {
    var stored: StoredData? = StoredData("first")
    val store = VersionedStore { stored }
    // The first read refreshes, so the version becomes 1.
    assertEquals(ReadResult(StoredData("first"), true), RetryLambda(store, 0, true).runFirst())
    stored = null
    // The read throws before the version moves on, so the failure reports 1.
    assertEquals(1, (RetryLambda(store, 7, true).runFirst().result as ReadFailure).version)
    // The snapshot holds the hash of the data last read, version 1 and that data.
    assertEquals(ReadSnapshot(StoredData("first").hashCode(), 1, StoredData("first")), RetryLambda(store, 0, true).runSecond())
  }
}
