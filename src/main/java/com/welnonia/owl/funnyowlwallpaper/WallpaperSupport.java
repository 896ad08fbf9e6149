package com.welnonia.owl.funnyowlwallpaper;

import android.os.Build;

final class WallpaperSupport
{
  /**
   * WallpaperManager exists from API 5 on.
   */
  static boolean isDisabled()
  {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
  }
}
