package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.Ringtone
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dev.cena.whyiamhere.Goal
import dev.cena.whyiamhere.R
import dev.cena.whyiamhere.Settings
import dev.cena.whyiamhere.WhyApplication
import dev.cena.whyiamhere.WhyService
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Case 0 runs checkForeground, case 1 verifyGate; the two-argument form is the monitor, watch. */
class ServiceTask(
  private val service: WhyService,
  private val packageName: String?,
  completion: Continuation<*>?,
  private val case: Int,
) : suspend (CoroutineScope) -> Unit {
  constructor(service: WhyService, completion: Continuation<*>?) : this(service, null, completion, 2)

  override suspend fun invoke(scope: CoroutineScope) = with(ForegroundWatcher(service, packageName)) {
    when (case) {
      0 -> checkForeground()
      1 -> verifyGate()
      else -> watch()
    }
  }
}

/** Waits for the app to be ready, then runs the first foreground check. */
class AppStartupContinuation(private val service: WhyService, completion: Continuation<*>?, label: Int) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    (service.application as WhyApplication).ready().await()
    ForegroundWatcher(service).checkForeground()
  }
}

/**
 * isExcluded: events dropped (keyboards); isIgnored: windows that don't change the app in front
 * (system UI, keyboards); isEligible: launchable apps that are neither this app nor a home screen.
 */
class PackageFilter(
  private val self: String,
  private val keyboards: Set<String>,
  private val homes: Set<String>,
  private val launchable: Set<String>,
) {
  fun isExcluded(pkg: String) = pkg in keyboards

  fun isIgnored(pkg: String) = pkg == "com.android.systemui" || pkg in keyboards

  fun isEligible(pkg: String) = pkg in launchable && pkg != self && pkg !in homes
}

object FilterLoader {
  @JvmStatic fun activities(context: Context, category: String): List<ResolveInfo> =
    context.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)

  @JvmStatic fun load(context: Context): PackageFilter {
    fun packages(category: String) = activities(context, category).map { it.activityInfo.packageName }.toSet()
    val keyboards = (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).inputMethodList.map { it.packageName }
    return PackageFilter(context.packageName, keyboards.toSet(), packages(Intent.CATEGORY_HOME),
      packages(Intent.CATEGORY_LAUNCHER))
  }
}

/** SCREEN_OFF stops the alerts; USER_PRESENT runs the monitor again. */
class ScreenReceiver(private val service: WhyService) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      Intent.ACTION_SCREEN_OFF -> service.stopAlerts()
      Intent.ACTION_USER_PRESENT -> service.startMonitor()
    }
  }
}

/** The ringtone an alert of RingtoneManager [type] plays; stopAlerts stops and drops it. */
class AlertPlayer(val type: Int, val service: WhyService) {
  @JvmField var ringtone: Ringtone? = null
}

class WindowState

/** "Done" (0): go home; "Hide" (1): stop the alerts. */
class ServiceCallback(private val service: WhyService, private val action: Int) : View.OnClickListener {
  override fun onClick(view: View?) = if (action == 0) WhyService.goHome(service) else service.stopAlerts()
}

/** "Change": the gate again for the app in front, to state a new goal. */
class IndexedCallback(index: Int, private val service: WhyService) : View.OnClickListener {
  override fun onClick(view: View?) = WhyService.startGate(service, service.currentPackage)
}

/** A small overlay over the gated app: the goal, the minutes left and three buttons. */
class OverlayWidget(
  private val service: WhyService,
  private val done: View.OnClickListener,
  private val change: View.OnClickListener,
  private val hide: View.OnClickListener,
) {
  private var view: View? = null
  private var label: TextView? = null

  private val windowManager get() = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager

  fun show(goal: Goal, settings: Settings) {
    val minutesLeft = ((goal.expiresAt - System.currentTimeMillis()).coerceAtLeast(0L) + 59_999L) / 60_000L
    val text = service.getString(R.string.overlay_goal, goal.text, minutesLeft)
    label?.let { it.text = text; return }
    val layout = LinearLayout(service).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.DKGRAY)
      setPadding(24, 16, 24, 16)
    }
    label = TextView(service).apply { setTextColor(Color.WHITE); this.text = text }.also(layout::addView)
    val buttons = LinearLayout(service).also(layout::addView)
    for ((word, action) in listOf(R.string.done to done, R.string.change to change, R.string.hide to hide)) {
      buttons.addView(Button(service).apply { setText(word); setOnClickListener(action) })
    }
    windowManager.addView(layout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
      LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
      .apply { gravity = Gravity.TOP or Gravity.END })
    view = layout
  }

  /** Takes the window away; nothing happens when none is shown. */
  fun remove() {
    view?.let(windowManager::removeView)
    view = null
    label = null
  }
}
