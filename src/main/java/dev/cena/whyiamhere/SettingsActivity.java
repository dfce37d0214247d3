package dev.cena.whyiamhere;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Bundle;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

import unnamed.ActivityContent;
import unnamed.BaseActivity;
import unnamed.ComposableContent;
import unnamed.ContentLambda;
import unnamed.CoreUtils;
import unnamed.Failures;
import unnamed.MutableIntValue;
import unnamed.MutableValue;
import unnamed.StateFactory;
import unnamed.WindowSetup;

public final class SettingsActivity extends BaseActivity {

  public final MutableValue serviceEnabled = StateFactory.mutableOf(false);
  /**
   * Bumped on every resume that completes a check, so observers see a change even when
   * serviceEnabled keeps its value.
   */
  public final MutableIntValue checkCount = new MutableIntValue(0);
  public static final int flagNone = 0;

  @Override
  public final void onResume() {
    super.onResume();
    Object systemService = getSystemService(AccessibilityManager.class);
    AccessibilityManager am = (AccessibilityManager) systemService;
    if (am != null) {
      List<AccessibilityServiceInfo> services =
          am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
      if (!services.isEmpty()) {
        // Look for this app's own accessibility service among the enabled ones
        for (AccessibilityServiceInfo svc : services) {
          String pkgMatch = svc.getResolveInfo().serviceInfo.packageName;
          String pkgSelf = getPackageName();
          // Both package and class name must match, so another service from this app does not
          // count as enabled.
          if (CoreUtils.areEqual(pkgMatch, pkgSelf)) {
            String nameMatch = svc.getResolveInfo().serviceInfo.name;
            Class<?> serviceClass = WhyService.class;
            String className = serviceClass.getName();
            if (CoreUtils.areEqual(nameMatch, className)) {
              serviceEnabled.setValue(true);
              checkCount.setIntValue(checkCount.getIntValue() + 1);
              return;
            }
          }
        }
        serviceEnabled.setValue(false);
      } else {
        serviceEnabled.setValue(false);
      }
    } else {
      // Without an AccessibilityManager, neither serviceEnabled nor checkCount is updated.
      Failures.illegalState("Required value was null.");
      return;
    }
    checkCount.setIntValue(checkCount.getIntValue() + 1);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    WindowSetup.apply(this);

    WhyApplication whyApp = (WhyApplication) getApplication();
    ActivityContent.set(this, new ComposableContent(1125325703, true, new ContentLambda(6, whyApp, this)));
  }
}
