package unnamed

import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityWindowInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

open class BaseActivity : ComponentActivity()

/** The Compose runtime's composable lambda under [key], running [block]. */
class ComposableContent(key: Int, tracked: Boolean, block: ContentLambda) {
  private val body: @Composable () -> Unit = { block.Content() }

  @Suppress("UNCHECKED_CAST")
  val content = composableLambdaInstance(key, tracked, body) as @Composable () -> Unit
}

object ActivityContent {
  @JvmStatic fun set(activity: ComponentActivity, content: ComposableContent) = activity.setContent(content = content.content)
}

object WindowSetup {
  @JvmStatic fun apply(activity: ComponentActivity) = activity.enableEdgeToEdge()
}

class MutableValue(state: MutableState<Any?>) : MutableState<Any?> by state

class MutableIntValue(initial: Int) : MutableIntState by mutableIntStateOf(initial)

object StateFactory {
  @JvmStatic fun mutableOf(initial: Any?) = MutableValue(mutableStateOf(initial))
}

object TextChecks {
  @JvmStatic fun isBlank(text: String) = text.isBlank()
}

object Failures {
  @JvmStatic fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}

object AppUtils {
  @JvmStatic fun createJob() = ParentJob(kotlinx.coroutines.SupervisorJob())

  @JvmStatic fun launchHome(context: Context) = context.startActivity(
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

object CollectionUtils {
  @JvmStatic fun <T> sortedWith(items: Iterable<T>, comparator: Comparator<in T>) = items.sortedWith(comparator)
}

/**
 * Puts the window in front first: index 13 compares isActive, 2 isFocused and 3 the layer, each
 * the higher first.
 */
class IndexedSelector(private val index: Int) : Comparator<AccessibilityWindowInfo> {
  private fun select(window: AccessibilityWindowInfo): Comparable<*> = when (index) {
    13 -> window.isActive
    2 -> window.isFocused
    else -> window.layer
  }

  override fun compare(a: AccessibilityWindowInfo, b: AccessibilityWindowInfo) = compareValues(select(b), select(a))
}

/** [previous], then IndexedSelector(index) for the windows it leaves equal. */
class ChainedComparator(previous: Comparator<AccessibilityWindowInfo>, index: Int) :
  Comparator<AccessibilityWindowInfo> by previous.then(IndexedSelector(index))
