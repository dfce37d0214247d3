package unnamed

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class ParentJob(job: CompletableJob) : CompletableJob by job

interface CancellableJob : Job

class LaunchedJob(job: Job) : CancellableJob, Job by job

class Scope(override val coroutineContext: CoroutineContext) : CoroutineScope

object Scopes {
  @JvmStatic fun create(context: CoroutineContext) = Scope(context)

  @JvmStatic fun cancel(scope: CoroutineScope, cause: java.util.concurrent.CancellationException?) = scope.cancel(cause)
}

object ContextUtils {
  @JvmStatic fun plus(a: CoroutineContext, b: CoroutineContext) = a + b
}

class MainDispatchers private constructor() {
  @JvmField val immediate: CoroutineDispatcher = Dispatchers.Main.immediate

  companion object {
    @JvmField val main = MainDispatchers()
  }
}

class DefaultDispatcher(private val dispatcher: CoroutineDispatcher) : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = dispatcher.dispatch(context, block)
}

object DefaultDispatchers {
  @JvmField val shared = DefaultDispatcher(Dispatchers.Default)
}

object CoreUtils {
  @JvmStatic fun areEqual(a: Any?, b: Any?) = a == b

  @JvmStatic fun throwUninitialized(name: String): Nothing =
    throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")

  /** Launches [task] in [scope]; bit 1 of [defaults] leaves out [context]. */
  @JvmStatic fun launch(scope: CoroutineScope, context: CoroutineContext?, task: suspend (CoroutineScope) -> Unit, defaults: Int) =
    LaunchedJob(scope.launch(context.takeIf { defaults and 1 == 0 } ?: EmptyCoroutineContext) { task(this) })
}

/** A StateFlow of a flag; compareAndSet with null as the expected value sets it whatever it holds. */
class StateFlag(private val state: MutableStateFlow<Boolean>) : StateFlow<Boolean> by state {
  fun compareAndSet(expect: Boolean?, update: Boolean) =
    if (expect == null) true.also { state.value = update } else state.compareAndSet(expect, update)
}

object Flows {
  @JvmStatic fun stateOf(initial: Boolean) = StateFlag(MutableStateFlow(initial))
}
