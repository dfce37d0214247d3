package unnamed

import kotlinx.coroutines.suspendCancellableCoroutine

class ExclusiveLauncher {
  val mutex = xl0()
  val state = mv0.q(null)

  suspend fun runExclusive(ownerKey: String): Any? {
    val token = j91(ownerKey, 1)
    return acquireAndRun(token)
  }

  suspend fun acquireAndRun(token: j91): Any? {
    mutex.d()
    try {
      try {
        // Suspends until the continuation published in state is resumed or cancelled.
        return suspendCancellableCoroutine { cont ->
          state.value = i91(token, cont)
        }
      } finally {
        state.value = null
      }
    } finally {
      // Released only after state is cleared.
      mutex.b(null)
    }
  }
}
