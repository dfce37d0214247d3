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
import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

import unnamed.AlertPlayer;
import unnamed.AppStartupContinuation;
import unnamed.AppUtils;
import unnamed.CancellableJob;
import unnamed.ChainedComparator;
import unnamed.CollectionUtils;
import unnamed.ContextUtils;
import unnamed.CoreUtils;
import unnamed.DefaultDispatcher;
import unnamed.DefaultDispatchers;
import unnamed.FilterLoader;
import unnamed.Flows;
import unnamed.IndexedCallback;
import unnamed.IndexedSelector;
import unnamed.LaunchedJob;
import unnamed.MainDispatchers;
import unnamed.OverlayWidget;
import unnamed.PackageFilter;
import unnamed.ParentJob;
import unnamed.Scope;
import unnamed.Scopes;
import unnamed.ScreenReceiver;
import unnamed.ServiceCallback;
import unnamed.ServiceTask;
import unnamed.StateFlag;
import unnamed.WindowState;

/**
 * Accessibility service that follows the foreground app. The live connected instance is published
 * in instance for the activities to read.
 */
public final class WhyService extends AccessibilityService {

  public PackageFilter filter;

  public AlertPlayer ringtoneHolder;

  public String currentPackage;

  public String gatedPackage;

  public String pendingPackage;

  public LaunchedJob gateJob;

  public LaunchedJob eventJob;

  public LaunchedJob pollJob;

  public LaunchedJob monitorJob;

  public OverlayWidget widget;

  public Goal shownGoal;

  public Job countdownJob;

  public WindowState windowState;

  public final Scope scope;

  public String lastEventPackage;

  public final LinkedHashSet<String> seenPackages;

  public boolean receiverRegistered;

  public static WhyService instance;

  public static final StateFlag running = Flows.stateOf(Boolean.FALSE);

  public final ScreenReceiver screenReceiver;

  public WhyService() {
    ParentJob job = AppUtils.createJob();
    DefaultDispatcher defaultDispatcher = DefaultDispatchers.shared;
    // All jobs run in this scope on the main dispatcher, so field updates from tasks and callbacks
    // share one thread. teardown cancels the whole scope.
    scope = Scopes.create(ContextUtils.plus(job, MainDispatchers.main.immediate));
    seenPackages = new LinkedHashSet<>();
    screenReceiver = new ScreenReceiver(this);
  }

  /**
   * All three package fields are cleared before leaving, so the next event is not treated as a
   * continuation of the old gate.
   */
  public static final void goHome(WhyService service) {
    service.currentPackage = null;
    service.gatedPackage = null;
    service.pendingPackage = null;
    service.stopAlerts();
    // 2 = GLOBAL_ACTION_HOME; fall back to launching the home screen directly
    if (!service.performGlobalAction(2)) {
      AppUtils.launchHome(service);
    }
  }

  /**
   * Repeated calls for the package already gated do nothing, so a stream of events does not
   * relaunch the gate or restart its job.
   */
  public static final void startGate(WhyService service, String packageName) {
    if (!CoreUtils.areEqual(service.gatedPackage, packageName)) {
      service.gatedPackage = packageName;

      CancellableJob existing = service.gateJob;
      if (existing != null) {
        existing.cancel(null);
      }

      // NEW_TASK | CLEAR_TOP | SINGLE_TOP
      Intent intent = new Intent(service, GateActivity.class)
          .putExtra("package_name", packageName)
          .addFlags(872415232);
      service.startActivity(intent);

      service.gateJob = CoreUtils.launch(service.scope, null, new ServiceTask(
          service, packageName, null, 1), 3);
    }
  }

  /**
   * Only application windows are considered. After sorting, the first one with a root and a
   * non-null package name wins. Returns null when none qualifies.
   */
  public static final String findForegroundPackage(WhyService service) {
    Iterable<AccessibilityWindowInfo> win = service.getWindows();
    ArrayList<AccessibilityWindowInfo> out = new ArrayList<>();
    for (AccessibilityWindowInfo w : win) {
      // 1 = TYPE_APPLICATION
      if (w.getType() == 1) {
        out.add(w);
      }
    }
    IndexedSelector cmp = new IndexedSelector(13);
    ChainedComparator cmp0 = new ChainedComparator(cmp, 2);
    Iterator iterator = CollectionUtils.sortedWith(out, new ChainedComparator(cmp0, 3)).iterator();
    while (iterator.hasNext()) {
      AccessibilityNodeInfo root = ((AccessibilityWindowInfo) iterator.next()).getRoot();
      if (root != null) {
        try {
          CharSequence cs = root.getPackageName();
          String value = cs != null ? cs.toString() : null;
          if (value != null) {
            return value;
          }
        } finally {
          // Recycled in finally, so the root is released even when its package is returned.
          root.recycle();
        }
      }
    }
    return null;
  }

  public static final void reportError(WhyService service, Exception error, String message) {
    // Cancellation is rethrown so coroutine cancellation propagates instead of being logged and
    // toasted as an error.
    if (error instanceof CancellationException) {
      throw (CancellationException) error;
    }

    Log.e("WhyService", message, error);

    Toast.makeText(service, message, 1).show();
  }

  /**
   * A missing PowerManager or KeyguardManager counts as locked.
   */
  public static final boolean isScreenUnlocked(WhyService service) {
    Object systemService = service.getSystemService(PowerManager.class);
    PowerManager pm = (PowerManager) systemService;
    if (pm != null && pm.isInteractive()) {
      Object systemService0 = service.getSystemService(KeyguardManager.class);
      KeyguardManager km = (KeyguardManager) systemService0;
      if (km != null && !km.isKeyguardLocked()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs from both onUnbind and onDestroy, so every step must tolerate a second call.
   */
  public final void teardown() {
    currentPackage = null;
    gatedPackage = null;

    StateFlag state = running;
    state.compareAndSet(null, false);

    WhyService companion = instance;
    // Only clears instance if it is still this service, so a newer connected instance is not
    // dropped.
    if (CoreUtils.areEqual(companion, this)) {
      instance = null;
    }

    stopAlerts();

    Scopes.cancel(scope, null);
    if (receiverRegistered) {
      // The flag keeps unregisterReceiver from running twice, which would throw
      // IllegalArgumentException.
      unregisterReceiver(screenReceiver);
      receiverRegistered = false;
    }
  }

  public final void stopAlerts() {
    CancellableJob existing = pollJob;
    if (existing != null) {
      existing.cancel(null);
    }
    // Nulled after cancel so a later stopAlerts does not cancel a finished job again.
    pollJob = null;

    windowState = null;

    OverlayWidget w = widget;
    if (w != null) {
      w.remove();
    }

    AlertPlayer rh = ringtoneHolder;
    if (rh != null) {
      Ringtone r = (Ringtone) rh.ringtone;
      if (r != null) {
        r.stop();
      }
      rh.ringtone = null;
    }
  }

  public final void startMonitor() {
    CancellableJob existing = monitorJob;
    if (existing != null) {
      existing.cancel(null);
    }

    // Any earlier monitor job is cancelled first, so at most one runs.
    monitorJob = CoreUtils.launch(scope, null, new ServiceTask(this, null), 3);
  }

  @Override
  public final void onAccessibilityEvent(AccessibilityEvent event) {
    PackageFilter packageFilter = filter;
    // Events arriving before onServiceConnected loads the filter are dropped.
    if (packageFilter == null || event == null) {
      return;
    }

    CharSequence cs = event.getPackageName();
    String pkg = cs != null ? cs.toString() : null;

    int eventType = event.getEventType();
    // Only window-state changes move the target to the event's package. Other events keep
    // following currentPackage.
    String trackingTarget = (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) ? pkg : currentPackage;

    // Events from excluded packages are ignored
    if (pkg != null && packageFilter.isExcluded(pkg)) {
      return;
    }

    // Each accepted event cancels the previous task, so only the latest event's work completes.
    CancellableJob existing = eventJob;
    if (existing != null) {
      existing.cancel(null);
    }

    eventJob = CoreUtils.launch(scope, null, new ServiceTask(this, trackingTarget, null, 0), 3);
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // After a configuration change the overlay is removed and the monitor restarted, rebuilding it
    // for the new configuration.
    if (widget != null) {
      OverlayWidget w = widget;
      if (w == null) {
        CoreUtils.throwUninitialized("widget");
        throw null;
      }
      w.remove();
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
    stopAlerts();
  }

  @Override
  public final void onServiceConnected() {
    super.onServiceConnected();

    // Published first so activities can reach the service while the rest of setup runs.
    instance = this;

    Boolean state = true;
    StateFlag runningState = running;
    runningState.compareAndSet(null, state);

    filter = FilterLoader.load(this);

    ringtoneHolder = new AlertPlayer(1, this);

    widget = new OverlayWidget(this, new ServiceCallback(this, 0), new IndexedCallback(14, this),
        new ServiceCallback(this, 1));

    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.SCREEN_OFF");
    filter.addAction("android.intent.action.USER_PRESENT");

    int sdkInt = Build.VERSION.SDK_INT;
    if (sdkInt >= 33) {
      // 4 = RECEIVER_NOT_EXPORTED
      registerReceiver(screenReceiver, filter, 4);
    } else {
      registerReceiver(screenReceiver, filter);
    }
    // Set only after registration, so teardown unregisters only what was registered.
    receiverRegistered = true;

    CoreUtils.launch(scope, null, new AppStartupContinuation(this, null, 5), 3);
  }

  @Override
  public final boolean onUnbind(Intent intent) {
    teardown();
    return super.onUnbind(intent);
  }
}
