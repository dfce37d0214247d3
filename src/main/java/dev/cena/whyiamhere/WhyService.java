/*
 * Accessibility service that works out the foreground app from events and windows and opens
 * GateActivity for packages it gates. Its state is held in plain fields and read on the main
 * thread: the current, gated and pending packages, plus several jobs on one scope. Each new event
 * cancels the previous eventJob, so only the latest event's task runs. onServiceConnected builds
 * the filter, alert player, overlay widget and screen receiver, and publishes instance and running
 * for the activities. teardown, from onUnbind or onDestroy, clears that state, cancels the scope
 * and unregisters the receiver.
 */
package dev.cena.whyiamhere;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import unnamed.AlertPlayer;
import unnamed.AppStartupContinuation;
import unnamed.AppUtils;
import unnamed.ChainedComparator;
import unnamed.FilterLoader;
import unnamed.IndexedCallback;
import unnamed.IndexedSelector;
import unnamed.OverlayWidget;
import unnamed.PackageFilter;
import unnamed.ScreenReceiver;
import unnamed.ServiceCallback;
import unnamed.ServiceTask;
import unnamed.WindowState;

public final class WhyService extends AccessibilityService {

  /**
   * Null until onServiceConnected; onAccessibilityEvent drops every event while it is null.
   */
  public PackageFilter filter;

  public AlertPlayer ringtoneHolder;

  public String currentPackage;

  /**
   * The package GateActivity was last opened for; startGate ignores repeat requests for it, and
   * goHome and teardown clear it.
   */
  public String gatedPackage;

  public String pendingPackage;

  /**
   * GateActivity cancels this once it resumes for the same package.
   */
  public Job gateJob;

  public Job eventJob;

  public Job pollJob;

  public Job monitorJob;

  public OverlayWidget widget;

  public Goal shownGoal;

  public Job countdownJob;

  public WindowState windowState;

  /**
   * A supervisor job keeps one failing child from cancelling the rest; the immediate main
   * dispatcher runs without redispatch when it is already on the main thread.
   */
  public final CoroutineScope scope;

  public String lastEventPackage;

  public final LinkedHashSet<String> seenPackages;

  /**
   * Guards unregisterReceiver, because teardown can run from both onUnbind and onDestroy.
   */
  public boolean receiverRegistered;

  /**
   * Set on connect; teardown clears it only while it still points at this service.
   */
  public static WhyService instance;

  public static final MutableStateFlow<Boolean> running = StateFlowKt.MutableStateFlow(false);

  public final ScreenReceiver screenReceiver;

  public WhyService() {
    CompletableJob job = SupervisorKt.SupervisorJob(null);
    scope = CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getMain().getImmediate()));
    seenPackages = new LinkedHashSet<>();
    screenReceiver = new ScreenReceiver(this);
  }

  public static final void goHome(WhyService service) {
    service.currentPackage = null;
    service.gatedPackage = null;
    service.pendingPackage = null;
    // Alerts are stopped before leaving, so nothing keeps playing over the home screen.
    service.stopAlerts();
    // Falls back to launching the home screen directly
    if (!service.performGlobalAction(GLOBAL_ACTION_HOME)) {
      AppUtils.launchHome(service);
    }
  }

  public static final void startGate(WhyService service, String packageName) {
    // A repeat request for the package already gated does nothing, so repeated events do not stack
    // intents or restart the job.
    if (!Objects.equals(service.gatedPackage, packageName)) {
      service.gatedPackage = packageName;

      Job existing = service.gateJob;
      if (existing != null) {
        existing.cancel(null);
      }

      Intent intent = new Intent(service, GateActivity.class)
          .putExtra("package_name", packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      service.startActivity(intent);

      service.gateJob = BuildersKt.launch(service.scope, EmptyCoroutineContext.INSTANCE,
          CoroutineStart.DEFAULT, new ServiceTask(service, packageName, null, 1));
    }
  }

  public static final String findForegroundPackage(WhyService service) {
    ArrayList<AccessibilityWindowInfo> out = new ArrayList<>();
    // Only application windows are kept, so system bars, input methods and overlays never count as
    // foreground.
    for (AccessibilityWindowInfo w : service.getWindows()) {
      if (w.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
        out.add(w);
      }
    }
    IndexedSelector activeFirst = new IndexedSelector(13);
    ChainedComparator thenFocused = new ChainedComparator(activeFirst, 2);
    Iterator<AccessibilityWindowInfo> iterator =
        CollectionsKt.sortedWith(out, new ChainedComparator(thenFocused, 3)).iterator();
    while (iterator.hasNext()) {
      AccessibilityNodeInfo root = iterator.next().getRoot();
      if (root != null) {
        try {
          CharSequence cs = root.getPackageName();
          String value = cs != null ? cs.toString() : null;
          if (value != null) {
            return value;
          }
        } finally {
          // In finally so the node is recycled on the early return too.
          root.recycle();
        }
      }
    }
    return null;
  }

  public static final void reportError(WhyService service, Exception error, String message) {
    // Cancellation is rethrown so coroutine cancelling still propagates instead of showing a
    // toast.
    if (error instanceof CancellationException) {
      throw (CancellationException) error;
    }

    Log.e("WhyService", message, error);

    Toast.makeText(service, message, Toast.LENGTH_LONG).show();
  }

  public static final boolean isScreenUnlocked(WhyService service) {
    PowerManager pm = service.getSystemService(PowerManager.class);
    // Counts as unlocked only when interactive and not keyguard-locked; a missing system service
    // counts as locked.
    if (pm != null && pm.isInteractive()) {
      KeyguardManager km = service.getSystemService(KeyguardManager.class);
      if (km != null && !km.isKeyguardLocked()) {
        return true;
      }
    }
    return false;
  }

  public final void teardown() {
    currentPackage = null;
    gatedPackage = null;

    running.setValue(false);

    // A newer connected instance may already have replaced this one.
    if (instance == this) {
      instance = null;
    }

    stopAlerts();

    // Cancels every job launched on scope, including ones not stored in fields.
    CoroutineScopeKt.cancel(scope, null);
    if (receiverRegistered) {
      unregisterReceiver(screenReceiver);
      receiverRegistered = false;
    }
  }

  public final void stopAlerts() {
    Job existing = pollJob;
    if (existing != null) {
      existing.cancel(null);
    }
    pollJob = null;

    // The widget object itself is kept and only removed from the screen, so later alerts can reuse
    // it.
    windowState = null;

    OverlayWidget w = widget;
    if (w != null) {
      w.remove();
    }

    AlertPlayer rh = ringtoneHolder;
    if (rh != null) {
      Ringtone r = rh.ringtone;
      if (r != null) {
        r.stop();
      }
      rh.ringtone = null;
    }
  }

  public final void startMonitor() {
    Job existing = monitorJob;
    if (existing != null) {
      existing.cancel(null);
    }

    monitorJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
        new ServiceTask(this, null));
  }

  @Override
  public final void onAccessibilityEvent(AccessibilityEvent event) {
    PackageFilter packageFilter = filter;
    if (packageFilter == null || event == null) {
      return;
    }

    CharSequence cs = event.getPackageName();
    String pkg = cs != null ? cs.toString() : null;

    int eventType = event.getEventType();
    // Window-state events track their own package, while other events keep the current one; for
    // example, a content change from a keyboard still tracks the app in front.
    String trackingTarget = (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) ? pkg : currentPackage;

    // Events from excluded packages are ignored
    if (pkg != null && packageFilter.isExcluded(pkg)) {
      return;
    }

    Job existing = eventJob;
    if (existing != null) {
      existing.cancel(null);
    }

    eventJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
        new ServiceTask(this, trackingTarget, null, 0));
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // When a widget exists, it is removed and the monitor job is restarted under the new
    // configuration.
    if (widget != null) {
      widget.remove();
      startMonitor();
    }
  }

  @Override
  public final void onDestroy() {
    teardown();
    super.onDestroy();
  }

  @Override
  public final void onInterrupt() {
    // Only the alerts stop; the package state and jobs are left as they are.
    stopAlerts();
  }

  @Override
  public final void onServiceConnected() {
    super.onServiceConnected();

    instance = this;

    running.setValue(true);

    filter = FilterLoader.load(this);

    ringtoneHolder = new AlertPlayer(1, this);

    widget = new OverlayWidget(this, new ServiceCallback(this, 0), new IndexedCallback(14, this),
        new ServiceCallback(this, 1));

    IntentFilter screenFilter = new IntentFilter();
    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    screenFilter.addAction(Intent.ACTION_USER_PRESENT);

    // The three-argument form with a receiver export flag exists from API 33; NOT_EXPORTED refuses
    // broadcasts from other apps.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(screenReceiver, screenFilter, RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(screenReceiver, screenFilter);
    }
    receiverRegistered = true;

    // This startup job is not stored, so only the scope cancel in teardown stops it.
    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
        new AppStartupContinuation(this, null, 5));
  }

  @Override
  public final boolean onUnbind(Intent intent) {
    // Runs again from onDestroy; receiverRegistered stops a second unregister.
    teardown();
    return super.onUnbind(intent);
  }
}
