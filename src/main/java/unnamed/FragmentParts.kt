package unnamed

import android.content.ClipData
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.toClipEntry
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CancellableContinuation

// What DelayedStartLambda, ExclusiveLauncher, HandlerRunner, JobTracker, ResumableLambda and
// RetryLambda call, with only the members they call.

fun AnnotatedString.toClipEntry() = ClipData.newPlainText("text", text).toClipEntry()

/** How the selection handles show. */
enum class HandleState { None, Selection }

/** A text field's selection: its value, the clipboard, the listener for new values and the handle state. */
class TextFieldSelectionManager(
  var value: TextFieldValue,
  val clipboardManager: ClipboardManager?,
  val onValueChange: (TextFieldValue) -> Unit,
) {
  /** The selection handed on last. */
  var previousSelection: TextRange? = null
  var handleState = HandleState.None
  var showToolbar = false

  fun selectAll() = onValueChange(TextFieldValue(value.annotatedString, TextRange(0, value.text.length)))

  companion object {
    fun showHandles(owner: TextFieldSelectionManager) {
      owner.handleState = HandleState.Selection
    }
  }
}

/** An exclusive run's token: who asked, with what priority. */
class ExclusiveToken(val ownerKey: String, val priority: Int)

/** The exclusive run going on: its token and the continuation it waits on. */
class ExclusiveRun(val token: ExclusiveToken, val continuation: CancellableContinuation<Any?>)

/** A vector: its backing array and the number of slots in use. */
class MutableVector<T>(var content: Array<T>) {
  var size = 0
}

fun interface EventHandler {
  suspend fun handle(event: HandlerEvent)
}

class EventTarget

/** A handler's event: its [code] and [target]. */
class HandlerEvent(val code: Int, val target: EventTarget)

interface Tracker

fun interface Action {
  fun perform(): Any?
}

data class StoredData(val text: String)

fun interface VersionSource {
  fun current(): Int
}

/** Stored data with a version: read reads it, versionSource gives the version, lastRead the data read last. */
class VersionedStore(private val store: () -> StoredData?) {
  var version = 0
  private var last: StoredData? = null

  fun versionSource() = VersionSource { version }

  fun lastRead() = last

  companion object {
    /** Reads the store when [refresh] asks or nothing was read yet; each read moves the version on. */
    fun read(owner: VersionedStore, refresh: Boolean): StoredData {
      if (refresh || owner.last == null) {
        owner.last = owner.store() ?: throw IllegalStateException("Nothing is stored")
        owner.version++
      }
      return owner.last!!
    }
  }
}

/** A read's result, StoredData or ReadFailure, and whether it was a refresh. */
data class ReadResult(val result: Any, val refreshed: Boolean)

/** A failed read and the version it failed at. */
data class ReadFailure(val error: Throwable, val version: Int)

data class ReadSnapshot(val hash: Int, val version: Int, val data: StoredData?)
