/*
 * Extends the base launcher so the URL it opens carries default channel and version query
 * parameters, and picks a screen orientation after the base onCreate has run.
 */
package ir.melrorex.direct;

import twa.BaseLauncherActivity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends BaseLauncherActivity {

  /**
   * Sent as apk_version_code and apk_version_name, but only when the launch URL lacks those
   * parameters.
   */
  static final int APK_VERSION_CODE = 9;
  static final String APK_VERSION_NAME = "1.0.8";

  /**
   * Adds each of the three parameters only if it is absent, so values already in the URL win. For
   * example, a URL with apk_channel=x keeps x and gains apk_version_code=9 and
   * apk_version_name=1.0.8. A null URL stays null.
   */
  private Uri appendDefaultParams(final Uri originalUri) {
    if (originalUri == null) {
      return null;
    }
    Uri.Builder builder = originalUri.buildUpon();
    if (originalUri.getQueryParameter("apk_channel") == null) {
      builder.appendQueryParameter("apk_channel", "direct_apk");
    }
    if (originalUri.getQueryParameter("apk_version_code") == null) {
      builder.appendQueryParameter("apk_version_code", String.valueOf(LauncherActivity.APK_VERSION_CODE));
    }
    if (originalUri.getQueryParameter("apk_version_name") == null) {
      builder.appendQueryParameter("apk_version_name", LauncherActivity.APK_VERSION_NAME);
    }
    return builder.build();
  }

  @Override
  protected Uri getLaunchUrl() {
    return this.appendDefaultParams(super.getLaunchUrl());
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The orientation requested depends on API level: above Android 8.0 (O) it is the user's
    // portrait, and otherwise unspecified.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    } else {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }
}
