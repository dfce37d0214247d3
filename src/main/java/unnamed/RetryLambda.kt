package unnamed

class RetryLambda(
  private val owner: VersionedStore,
  private var version: Int,
  private var refresh: Boolean,
) {

  suspend fun runFirst(): ReadResult = try {
    val result = VersionedStore.read(owner, refresh)
    ReadResult(result, refresh)
  } catch (exc: Throwable) {
    // When refresh is set, version is read again from owner.versionSource() before the failure
    // result is built.
    if (refresh) {
      val provider = owner.versionSource()
      version = provider.current()
    }
    ReadResult(ReadFailure(exc, version), refresh)
  }

  suspend fun runSecond(): ReadSnapshot {
    val old = owner.lastRead()
    if (refresh) {
      val provider = owner.versionSource()
      version = provider.current()
    }
    return ReadSnapshot(old?.hashCode() ?: 0, version, old)
  }
}
