/*
 * Shows a gate screen for the package named in the "package_name" extra, and closes at once when
 * that extra is missing or blank. The package is kept in Compose state so the UI can read it.
 * WhyService.gatedPackage is checked against it before the service's pending gateJob is cancelled
 * on resume or on a new intent. Leaving always goes home: through the connected WhyService when
 * there is one, otherwise by launching home directly. onDestroy does this too when the activity
 * finishes without dismiss having run.
 */
package dev.cena.whyiamhere;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

import java.util.Objects;

import kotlin.text.StringsKt;
import kotlinx.coroutines.Job;

import unnamed.ActivityContent;
import unnamed.AppUtils;
import unnamed.ComposableContent;
import unnamed.ContentLambda;

public final class GateActivity extends ComponentActivity {

  /**
   * Starts null and is rewritten from each intent; onResume compares it with
   * WhyService.gatedPackage.
   */
  public final MutableState<String> packageState =
      SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
  /**
   * Lets onDestroy skip a second trip home after dismiss; reset in onNewIntent because a reused
   * instance may gate a new package.
   */
  public boolean dismissed;
  public static final int flagNone = 0;

  public final void dismiss() {
    dismissed = true;
    WhyService svc = WhyService.instance;
    if (svc != null) {
      WhyService.goHome(svc);
    } else {
      AppUtils.launchHome(this);
    }
    // Removing the task as well as finishing keeps the gate out of recents.
    finishAndRemoveTask();
  }

  /** The gate's intro line, naming the app by its label. */
  public final String loadIntro(String pkg) throws PackageManager.NameNotFoundException {
    // getApplicationInfo throws NameNotFoundException when pkg is not installed, so callers must
    // handle that.
    PackageManager pm = getPackageManager();
    return getString(R.string.gate_intro, pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    EdgeToEdge.enable(this);

    final String pkg = getIntent().getStringExtra("package_name");
    packageState.setValue(pkg);
    // isBlank also treats whitespace-only values such as "  " as missing, so no gate is shown for
    // them.
    if (pkg == null || StringsKt.isBlank(pkg)) {
      dismiss();
      return;
    }

    final WhyApplication whyApp = (WhyApplication) getApplication();
    ActivityContent.set(this, new ComposableContent(925992119, true, new ContentLambda(4, this, whyApp)));
  }

  @Override
  public final void onDestroy() {
    // Leaving the gate without an explicit dismissal still sends the user home
    if (!dismissed && isFinishing() && !isChangingConfigurations()) {
      WhyService svc = WhyService.instance;
      if (svc != null) {
        WhyService.goHome(svc);
      } else {
        AppUtils.launchHome(this);
      }
    }
    super.onDestroy();
  }

  @Override
  public final void onResume() {
    super.onResume();
    WhyService svc = WhyService.instance;
    String pkg = packageState.getValue();
    // Only a job for this same package is cancelled; if the service has since moved on to another
    // package, that package's job keeps running.
    if (svc != null && Objects.equals(svc.gatedPackage, pkg)) {
      Job job = svc.gateJob;
      if (job != null) {
        job.cancel(null);
      }
    }
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Later getIntent calls then see this package instead of the one from onCreate.
    setIntent(intent);

    dismissed = false;
    String pkg = intent.getStringExtra("package_name");
    packageState.setValue(pkg);
    if (pkg == null || StringsKt.isBlank(pkg)) {
      dismiss();
      return;
    }

    // When the window has no focus yet, the cancel is left to onResume.
    if (hasWindowFocus()) {
      WhyService svc = WhyService.instance;
      String currentPkg = packageState.getValue();
      if (svc != null && Objects.equals(svc.gatedPackage, currentPkg)) {
        Job job = svc.gateJob;
        if (job != null) {
          job.cancel(null);
        }
      }
    }
  }
}
