package unnamed

class DelayedStartLambda(
  private val owner: tg1,
  private val delayed: Boolean,
) {

  suspend fun invokeSuspend() {
    if (vh1.c(owner.m().b)) return
    owner.g?.a(wq.U(gv0.o(owner.m())))
    // Only in delayed mode are c, v and p updated.
    if (delayed) {
      val end = vh1.e(owner.m().b)
      val newValue = tg1.e(owner.m().a, hw0.c(end, end))
      owner.c.k(newValue)
      owner.v = vh1(newValue.b)
      owner.p(z40.None)
    }
  }
}
