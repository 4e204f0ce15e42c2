package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric, which no registry here serves: it starts no service, since the stand-in
 * Crashlytics writes its reports to android.util.Log.
 */
public class Fabric {

  public static void with(Context context, Crashlytics kit) {
    Log.i("Fabric", "crash reports go to the log of " + context.getPackageName());
  }
}
