package unnamed

class ResumableLambda(
  private val caseIndex: Int,
  private val receiver: Any,
) {

  suspend fun invoke(): Any? {
    // Cases 0 and 1 need a tg1 receiver; any other index needs an oq.
    return when (caseIndex) {
      0 -> {
        val sym = receiver as tg1
        sym.r()
        tg1.b(sym)
        Unit
      }
      1 -> {
        val sym = receiver as tg1
        sym.r()
        tg1.b(sym)
        sym.A = true
        Unit
      }
      else -> {
        val sym = receiver as oq
        sym.k()
      }
    }
  }
}
