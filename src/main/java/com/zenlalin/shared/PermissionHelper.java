/*
 * Wraps ActivityCompat so one permission can be requested with a single call.
 */
package com.zenlalin.shared;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks for runtime permissions.
 */
public class PermissionHelper {

  /**
   * Asks activity for permission with requestCode; the answer goes to the activity's
   * onRequestPermissionsResult. finishActivity is passed on by callers that cannot go on without
   * the permission; every caller here can, and the request is the same either way.
   */
  public static void requestPermission(AppCompatActivity activity, int requestCode,
      String permission, boolean finishActivity) {
    // The single permission goes into an array because the request API takes a list of
    // permissions.
    ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
  }
}
