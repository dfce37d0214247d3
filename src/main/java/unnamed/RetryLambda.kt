package unnamed

class RetryLambda(
  private val owner: rq,
  private var attempt: Int,
  private var flag: Boolean,
) {

  suspend fun runFirst(): hr0 = try {
    val result = rq.g(owner, flag)
    hr0(result as jb1, flag)
  } catch (exc: Throwable) {
    // When flag is set, attempt is refreshed from owner.i() before the failure result is built.
    if (flag) {
      val provider = owner.i()
      attempt = provider.a()
    }
    hr0(ty0(exc, attempt), flag)
  }

  suspend fun runSecond(): tp {
    val old = owner.j()
    if (flag) {
      val provider = owner.i()
      attempt = provider.a()
    }
    return tp(old?.hashCode() ?: 0, attempt, old)
  }
}
