/*
 * Coroutine bodies for WhyService decide, from the foreground app, whether to show a goal widget,
 * start a gate or go home. checkForeground records the current and pending package and then calls
 * startMonitor. watch reads that package and either shows an unexpired goal with a timed recheck
 * or clears the goal and starts the gate. verifyGate sends the user home if the gate never took
 * over. All three share the service's package fields.
 */
package unnamed

import android.util.Log
import dev.cena.whyiamhere.R
import dev.cena.whyiamhere.WhyApplication
import dev.cena.whyiamhere.WhyService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ForegroundWatcher(
  private val service: WhyService,
  private val packageName: String? = null,
) {

  suspend fun checkForeground() {
    delay(80L)
    // Falls back to the constructor's packageName when no foreground package is found, and stops
    // when both are null.
    val foreground = WhyService.findForegroundPackage(service) ?: packageName ?: return
    if (!service.filter.isIgnored(foreground)) {
      if (service.filter.isEligible(foreground)) {
        if (service.pendingPackage != foreground) {
          Log.d("WhyService", "Foreground: $foreground")
        }
        service.pendingPackage = foreground
      } else {
        service.pendingPackage = null
      }
      service.currentPackage = foreground
      // Moving to an unselected app other than the service's own package drops the gated package.
      if (foreground != service.packageName) {
        val app = service.application as WhyApplication
        if (foreground !in app.settings.value.selectedPackages) {
          service.gatedPackage = null
        }
      }
      service.startMonitor()
    }
  }

  suspend fun verifyGate() {
    val pkg = packageName
    delay(5000L)
    // Acts only if the same package is still both gated and in front after the wait.
    if (service.gatedPackage == pkg && service.currentPackage == pkg) {
      val app = service.application as WhyApplication
      val now = System.currentTimeMillis()
      val goal = app.goals.find(pkg!!)
      // A goal counts only while time remains; expiresAt at or before now gives null.
      val active = if (goal != null && (goal.expiresAt - now).coerceAtLeast(0L) > 0L) goal else null
      if (active == null) {
        Log.w("WhyService", "Gate did not become visible; returning home")
        WhyService.goHome(service)
      }
    }
  }

  suspend fun watch() {
    try {
      val app = service.application as WhyApplication
      app.ready().await()
      val foreground = service.currentPackage
      if (foreground != null && foreground == service.lastEventPackage) return
      if (WhyService.isScreenUnlocked(service) && foreground != null) {
        if (service.filter.isEligible(foreground)) {
          if (foreground in app.settings.value.selectedPackages) {
            val goal = app.goals.find(foreground)
            if (goal != null && (goal.expiresAt - System.currentTimeMillis()).coerceAtLeast(0L) != 0L) {
              service.gatedPackage = null
              service.widget.show(goal, app.settings.value)
              // The same goal with its countdown still running returns without restarting the
              // timer.
              if (service.shownGoal == goal && service.countdownJob?.isActive == true) return
              service.countdownJob?.cancel()
              service.shownGoal = goal
              service.countdownJob = service.scope.launch {
                // Waits out the goal's remaining time, then checks the foreground app again
                delay((goal.expiresAt - System.currentTimeMillis()).coerceAtLeast(0L))
                service.startMonitor()
              }
              return
            }
            // Reached for a selected app whose goal is missing or expired; the gate starts only if
            // that app is still in front and unlocked.
            service.stopAlerts()
            if (goal != null) {
              app.clearGoal(goal)
            }
            if (service.currentPackage == foreground && WhyService.isScreenUnlocked(service)) {
              WhyService.startGate(service, foreground)
            }
            return
          }
        }
      }
      service.stopAlerts()
    } catch (exc: Exception) {
      // Cancellation is rethrown so it is neither reported nor sends the user home.
      if (exc is CancellationException) throw exc
      val message = service.getString(R.string.error_show_goal)
      WhyService.reportError(service, exc, message)
      WhyService.goHome(service)
    }
  }
}
