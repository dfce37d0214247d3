package unnamed

import android.content.ClipboardManager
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
  private val values = mutableListOf<TextValue>()
  private val text = tg1(TextValue("hello world", hw0.c(6, 11)), TextClipboard(clipboard)) { values += it }

  @Test
  fun copyPutsTheSelectionOnTheClipboardAndCollapsesItWhenDelayed() = runBlocking {
    DelayedStartLambda(text, false).invokeSuspend()
    assertEquals("world", clipboard.primaryClip!!.getItemAt(0).text)
    assertTrue(values.isEmpty())
    DelayedStartLambda(text, true).invokeSuspend()
    assertEquals(TextValue("hello world", hw0.c(11, 11)), values.single())
    assertEquals(hw0.c(11, 11), text.v!!.packed)
    text.value = values.single()
    DelayedStartLambda(text, true).invokeSuspend()
    assertEquals(1, values.size)
  }

  @Test
  fun runExclusiveWaitsForItsContinuationAndLetsTheNextInAfter() = runBlocking {
    val launcher = ExclusiveLauncher()
    val first = async(start = CoroutineStart.UNDISPATCHED) { launcher.runExclusive("first") }
    val second = async(start = CoroutineStart.UNDISPATCHED) { launcher.runExclusive("second") }
    val running = launcher.state.value as i91
    assertEquals("first", running.token.ownerKey)
    running.continuation.resume("done")
    assertEquals("done", first.await())
    yield()
    assertEquals("second", (launcher.state.value as i91).token.ownerKey)
    second.cancelAndJoin()
    assertEquals(null, launcher.state.value)
  }

  @Test
  fun trackAndAwaitReturnsWhenClosedAndForgetsACancelledWait() = runBlocking {
    val tracker = JobTracker()
    val waiting = launch(start = CoroutineStart.UNDISPATCHED) { tracker.trackAndAwait() }
    assertEquals(1, tracker.jobs.size)
    waiting.cancelAndJoin()
    assertTrue(tracker.jobs.isEmpty())
    tracker.closed = true
    tracker.trackAndAwait()
  }

  @Test
  fun runEachCallsOnlyTheHandlersInUse() = runBlocking {
    val runner = HandlerRunner()
    val target = iz0()
    val events = mutableListOf<i7>()
    repeat(3) { runner.handlers.d[it] = nd { events += it } }
    runner.handlers.f = 2
    runner.runEach(target)
    assertEquals(listOf(4 to target, 4 to target), events.map { it.code to it.target })
  }

  @Test
  fun resumableLambdaRunsEachCase() = runBlocking {
    ResumableLambda(0, text).invoke()
    assertEquals(TextValue("hello world", hw0.c(0, 11)), values.single())
    assertEquals(z40.Selection, text.handleState)
    assertFalse(text.A)
    ResumableLambda(1, text).invoke()
    assertTrue(text.A)
    assertEquals("ran", ResumableLambda(2, oq { "ran" }).invoke())
  }

  @Test
  fun retryLambdaWrapsAFailureWithTheRefreshedVersion() = runBlocking {
    var stored: jb1? = jb1("first")
    val store = rq { stored }
    assertEquals(hr0(jb1("first"), true), RetryLambda(store, 0, true).runFirst())
    stored = null
    assertEquals(1, (RetryLambda(store, 7, true).runFirst().result as ty0).version)
    assertEquals(tp(jb1("first").hashCode(), 1, jb1("first")), RetryLambda(store, 0, true).runSecond())
  }
}
