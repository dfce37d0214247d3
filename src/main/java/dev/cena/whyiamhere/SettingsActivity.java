/*
 * Settings screen that checks, on each resume, whether this app's WhyService is among the enabled
 * accessibility services. The result goes into Compose state. checkCount is bumped once per
 * completed check, so it changes even when serviceEnabled keeps the same value. The content is
 * built from both the application and this activity.
 */
package dev.cena.whyiamhere;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Bundle;
import android.view.accessibility.AccessibilityManager;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.runtime.SnapshotStateKt;

import java.util.List;
import java.util.Objects;

import unnamed.ActivityContent;
import unnamed.ComposableContent;
import unnamed.ContentLambda;

public final class SettingsActivity extends ComponentActivity {

  /**
   * Structural equality means setting the same value again does not notify readers.
   */
  public final MutableState<Boolean> serviceEnabled =
      SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
  /**
   * Grows by exactly one on each onResume that does not throw, through either the early return or
   * the final line.
   */
  public final MutableIntState checkCount = SnapshotIntStateKt.mutableIntStateOf(0);
  public static final int flagNone = 0;

  @Override
  public final void onResume() {
    super.onResume();
    AccessibilityManager am = getSystemService(AccessibilityManager.class);
    if (am != null) {
      List<AccessibilityServiceInfo> services =
          am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
      if (!services.isEmpty()) {
        // Look for this app's own accessibility service among the enabled ones
        for (AccessibilityServiceInfo svc : services) {
          String pkgMatch = svc.getResolveInfo().serviceInfo.packageName;
          String pkgSelf = getPackageName();
          // Both the package and the class must match, so a same-named class in another app does
          // not count, and neither does another service in this app.
          if (Objects.equals(pkgMatch, pkgSelf)) {
            String nameMatch = svc.getResolveInfo().serviceInfo.name;
            String className = WhyService.class.getName();
            if (Objects.equals(nameMatch, className)) {
              serviceEnabled.setValue(true);
              // Counted here because the return skips the increment at the end.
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
      // A null AccessibilityManager is treated as fatal instead of reported as disabled.
      throw new IllegalStateException("Required value was null.");
    }
    checkCount.setIntValue(checkCount.getIntValue() + 1);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    EdgeToEdge.enable(this);

    WhyApplication whyApp = (WhyApplication) getApplication();
    ActivityContent.set(this, new ComposableContent(1125325703, true, new ContentLambda(6, whyApp, this)));
  }
}
