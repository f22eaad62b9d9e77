/*
 * Picks a platform object by running a setup step and then asking two candidate sources in turn,
 * failing when neither supplies one. It also lets callers set or read an application context on
 * the object from c_2.a.e(), but only when that object implements ContextAwarePlatform.
 */
package okhttp3.internal.platform;

import android.content.Context;
import android.os.Build;

public final class d_2 {

  public static final d_2 a = new d_2();

  private d_2() {

  }

  public final boolean c() {
    return true;
  }

  // Tries the first platform implementation and falls back to the second one.
  public final c_2 a() {
    setup.PlatformSetup.INSTANCE.prepare();
    c_2 platform = a_2.f.a();
    if (platform == null) {
      platform = b_2.f.a();
    }
    // Reached only when both candidates return null; the message includes the device's SDK level,
    // for example 19.
    if (platform == null) {
      int apiLevel = Build.VERSION.SDK_INT;
      throw new IllegalStateException(
          "Expected Android API level 21+ but was " + apiLevel);
    }
    return platform;
  }

  // Only platforms that keep an application context accept it.
  public final void d(Context context) {
    c_2 platform = c_2.a.e();
    ContextAwarePlatform contextPlatform = null;
    if (platform instanceof ContextAwarePlatform) {
      contextPlatform = (ContextAwarePlatform)platform;
    }
    if (contextPlatform != null) {
      contextPlatform.setApplicationContext(context);
    }
  }

  /**
   * Returns null when the platform object does not implement ContextAwarePlatform, so callers must
   * handle a missing context.
   */
  public final Context b() {
    c_2 platform = c_2.a.e();
    ContextAwarePlatform contextPlatform = null;
    if (platform instanceof ContextAwarePlatform) {
      contextPlatform = (ContextAwarePlatform)platform;
    }
    if (contextPlatform != null) {
      return contextPlatform.getApplicationContext();
    }
    return null;
  }
}
