package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics kit, which no registry here serves: only the members that the app
 * calls, and each report goes to android.util.Log instead of a crash-reporting service.
 */
public class Crashlytics {
  private static final String TAG = "Crashlytics";

  public static void log(int priority, String tag, String msg) {
    Log.println(priority, tag, msg);
  }

  public static void logException(Throwable throwable) {
    Log.w(TAG, "non-fatal", throwable);
  }

  public static void setBool(String key, boolean value) {
    Log.i(TAG, key + "=" + value);
  }
}
