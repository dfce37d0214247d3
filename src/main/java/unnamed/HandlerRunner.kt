package unnamed

class HandlerRunner {
  val handlers = MutableVector(arrayOfNulls<EventHandler>(16))

  suspend fun runEach(target: EventTarget) {
    val content = handlers.content
    val size = handlers.size
    // Only the first `size` slots of the backing array are in use
    for (i in 0 until size) {
      val handler = content[i] as EventHandler
      // A new HandlerEvent is built for each handler.
      handler.handle(HandlerEvent(4, target))
    }
  }
}
