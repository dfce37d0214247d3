/*
 * Runs one suspended request at a time: the mutex queues callers, and the running caller's token
 * and continuation stay in observable state until it resumes or is cancelled.
 */
package unnamed

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex

class ExclusiveLauncher {
  val mutex = Mutex()
  val state = mutableStateOf<Any?>(null)

  suspend fun runExclusive(ownerKey: String): Any? {
    val token = ExclusiveToken(ownerKey, 1)
    return acquireAndRun(token)
  }

  suspend fun acquireAndRun(token: ExclusiveToken): Any? {
    mutex.lock()
    try {
      try {
        return suspendCancellableCoroutine { cont ->
          state.value = ExclusiveRun(token, cont)
        }
      } finally {
        // Clearing happens before unlocking, so the next caller never sees the previous run.
        state.value = null
      }
    } finally {
      mutex.unlock(null)
    }
  }
}
