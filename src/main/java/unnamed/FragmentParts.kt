package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import kotlinx.coroutines.CancellableContinuation

// The parts that DelayedStartLambda, ExclusiveLauncher, HandlerRunner, JobTracker, ResumableLambda
// and RetryLambda call, each with only the members they call.

/** A text [a] and its selection [b], packed as hw0.c packs it. */
data class TextValue(val a: String, val b: Long)

/** Puts clips on Android's clipboard. */
class TextClipboard(private val manager: ClipboardManager) {
  fun a(clip: ClipData) = manager.setPrimaryClip(clip)
}

/** Takes each new value a text field's selection state makes. */
fun interface TextListener {
  fun k(value: TextValue)
}

/** How the selection handles show. */
enum class z40 { None, Selection }

/** A text field's selection state: its value, the clipboard, the listener for new values and the handle state. */
class tg1(var value: TextValue, @JvmField var g: TextClipboard?, @JvmField val c: TextListener) {
  /** The selection handed on last. */
  var v: vh1? = null
  var handleState = z40.None
  /** Set when the text toolbar is to show. */
  var A = false

  fun m() = value

  fun p(state: z40) {
    handleState = state
  }

  /** Selects the whole text and hands the new value on. */
  fun r() = c.k(e(value.a, hw0.c(0, value.a.length)))

  companion object {
    fun e(text: String, selection: Long) = TextValue(text, selection)

    /** Shows the selection handles. */
    fun b(owner: tg1) = owner.p(z40.Selection)
  }
}

/** A selection packed as a Long: its start in the high 32 bits, its end in the low ones. */
class vh1(val packed: Long) {
  companion object {
    fun start(packed: Long) = (packed shr 32).toInt()

    fun end(packed: Long) = packed.toInt()

    /** Whether the selection is collapsed to a cursor. */
    fun c(packed: Long) = start(packed) == end(packed)

    fun e(packed: Long) = maxOf(start(packed), end(packed))
  }
}

object hw0 {
  fun c(start: Int, end: Int) = (start.toLong() shl 32) or (end.toLong() and 0xFFFFFFFFL)
}

object gv0 {
  /** The selected part of the text. */
  fun o(value: TextValue) = value.a.substring(minOf(vh1.start(value.b), vh1.end(value.b)), vh1.e(value.b))
}

object wq {
  /** A plain-text clip of [text]. */
  fun U(text: String): ClipData = ClipData.newPlainText("text", text)
}

/** The token of an exclusive run: who asked, and with what priority. */
class j91(val ownerKey: String, val priority: Int)

/** A running exclusive run: its token and the continuation it waits on. */
class i91(val token: j91, val continuation: CancellableContinuation<Any?>)

/** A growable vector: its backing array [d] and the number of slots in use [f]. */
class ll0<T>(@JvmField var d: Array<T>) {
  @JvmField var f = 0
}

/** A handler that HandlerRunner runs with the event made for the target. */
fun interface nd {
  suspend fun a(event: i7)
}

/** The target that HandlerRunner hands on to each handler. */
class iz0

/** An event for a handler: its [code] and [target]. */
class i7(val code: Int, val target: iz0)

object a90 {
  suspend fun k(handler: nd, event: i7) = handler.a(event)
}

/** The type that JobTracker is known by. */
interface fj0

/** An action that ResumableLambda runs. */
fun interface oq {
  fun k(): Any?
}

/** Stored data. */
data class jb1(val text: String)

/** Gives a version. */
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
    fun g(owner: rq, refresh: Boolean): Any {
      if (refresh || owner.last == null) {
        owner.last = owner.store() ?: throw IllegalStateException("Nothing is stored")
        owner.version++
      }
      return owner.last!!
    }
  }
}

/** A read's outcome, jb1 or ty0, and whether it was refreshed. */
data class hr0(val result: Any, val refreshed: Boolean)

/** A failed read and the version it failed at. */
data class ty0(val error: Throwable, val version: Int)

/** The data read last, its hash and the version. */
data class tp(val hash: Int, val version: Int, val data: jb1?)
