/*
 * Starts an activity for the given intent from the calling activity, unchanged.
 */
package com.welnonia.owl.funnyowlwallpaper;

import android.app.Activity;
import android.content.Intent;

final class ActivityLauncher
{
  static void start(Activity activity, Intent intent)
  {
    activity.startActivity(intent);
  }
}
