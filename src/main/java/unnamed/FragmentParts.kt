package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import kotlinx.coroutines.CancellableContinuation

// What DelayedStartLambda, ExclusiveLauncher, HandlerRunner, JobTracker, ResumableLambda and
// RetryLambda call, with only the members they call.

/** A text [a] and its selection [b], packed by hw0.c. */
data class TextValue(val a: String, val b: Long)

class TextClipboard(private val manager: ClipboardManager) {
  fun a(clip: ClipData) = manager.setPrimaryClip(clip)
}

fun interface TextListener {
  fun k(value: TextValue)
}

/** How the selection handles show. */
enum class z40 { None, Selection }

/** A text field's selection: its value, the clipboard, the listener for new values and the handle state. */
class tg1(var value: TextValue, @JvmField var g: TextClipboard?, @JvmField val c: TextListener) {
  /** The selection handed on last. */
  var v: vh1? = null
  var handleState = z40.None
  /** Whether the text toolbar is to show. */
  var A = false

  fun m() = value

  fun p(state: z40) {
    handleState = state
  }

  /** Selects the whole text. */
  fun r() = c.k(e(value.a, hw0.c(0, value.a.length)))

  companion object {
    fun e(text: String, selection: Long) = TextValue(text, selection)

    /** Shows the selection handles. */
    fun b(owner: tg1) = owner.p(z40.Selection)
  }
}

/** A selection packed as a Long: start in the high 32 bits, end in the low. */
class vh1(val packed: Long) {
  companion object {
    fun start(packed: Long) = (packed shr 32).toInt()

    fun end(packed: Long) = packed.toInt()

    /** Whether the selection is collapsed. */
    fun c(packed: Long) = start(packed) == end(packed)

    fun e(packed: Long) = maxOf(start(packed), end(packed))
  }
}

object hw0 {
  fun c(start: Int, end: Int) = (start.toLong() shl 32) or (end.toLong() and 0xFFFFFFFFL)
}

object gv0 {
  /** The selected text. */
  fun o(value: TextValue) = value.a.substring(minOf(vh1.start(value.b), vh1.end(value.b)), vh1.e(value.b))
}

object wq {
  fun U(text: String): ClipData = ClipData.newPlainText("text", text)
}

/** An exclusive run's token: who asked, with what priority. */
class j91(val ownerKey: String, val priority: Int)

/** The exclusive run going on: its token and the continuation it waits on. */
class i91(val token: j91, val continuation: CancellableContinuation<Any?>)

/** A vector: its backing array [d] and the number of slots in use [f]. */
class ll0<T>(@JvmField var d: Array<T>) {
  @JvmField var f = 0
}

fun interface nd {
  suspend fun a(event: i7)
}

class iz0

/** A handler's event: its [code] and [target]. */
class i7(val code: Int, val target: iz0)

object a90 {
  suspend fun k(handler: nd, event: i7) = handler.a(event)
}

interface fj0

fun interface oq {
  fun k(): Any?
}

data class jb1(val text: String)

fun interface VersionSource {
  fun a(): Int
}

/** Stored data with a version: g reads it, i gives the version, j the data read last. */
class rq(private val store: () -> jb1?) {
  var version = 0
  private var last: jb1? = null

  fun i() = VersionSource { version }

  fun j() = last

  companion object {
    /** Reads the store when [refresh] asks or nothing was read yet; each read moves the version on. */
    fun g(owner: rq, refresh: Boolean): jb1 {
      if (refresh || owner.last == null) {
        owner.last = owner.store() ?: throw IllegalStateException("Nothing is stored")
        owner.version++
      }
      return owner.last!!
    }
  }
}

/** A read's result, jb1 or ty0, and whether it was a refresh. */
data class hr0(val result: Any, val refreshed: Boolean)

/** A failed read and the version it failed at. */
data class ty0(val error: Throwable, val version: Int)

data class tp(val hash: Int, val version: Int, val data: jb1?)
