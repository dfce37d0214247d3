package unnamed

import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityWindowInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** The Compose runtime's composable lambda under [key], running [block]. */
class ComposableContent(key: Int, tracked: Boolean, block: ContentLambda) {
  private val body: @Composable () -> Unit = { block.Content() }

  @Suppress("UNCHECKED_CAST")
  val content = composableLambdaInstance(key, tracked, body) as @Composable () -> Unit
}

object ActivityContent {
  @JvmStatic fun set(activity: ComponentActivity, content: ComposableContent) = activity.setContent(content = content.content)
}

object AppUtils {
  @JvmStatic fun launchHome(context: Context) = context.startActivity(
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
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
