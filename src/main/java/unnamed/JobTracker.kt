/*
 * Suspends a caller until its continuation in jobs is resumed or cancelled, or returns at once
 * once closed is set.
 */
package unnamed

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class JobTracker : Tracker {
  var closed = false
  val jobs = ArrayList<CancellableContinuation<Unit>>()

  suspend fun trackAndAwait() {
    if (closed) return
    var continuation: CancellableContinuation<Unit>? = null
    try {
      suspendCancellableCoroutine<Unit> { cont ->
        continuation = cont
        jobs.add(cont)
      }
    } finally {
      // Runs on resume or cancellation, so jobs keeps only waiting continuations.
      jobs.remove(continuation)
    }
  }
}
