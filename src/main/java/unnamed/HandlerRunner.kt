package unnamed

class HandlerRunner {
  val handlers = ll0(arrayOfNulls<nd>(16))

  suspend fun runEach(target: iz0) {
    val content = handlers.d
    val size = handlers.f
    // Only the first `size` slots of the backing array are in use
    for (i in 0 until size) {
      val handler = content[i] as nd
      // A new i7 wrapper is built for each handler.
      a90.k(handler, i7(4, target))
    }
  }
}
