package com.welnonia.owl.funnyowlwallpaper;

import android.app.Activity;
import android.widget.Toast;

final class PromptHelper
{
  /**
   * The chooser is used from API 9 on only.
   */
  static boolean prefersChooser()
  {
    return false;
  }

  /**
   * When no app takes the photo, the wallpaper is set directly instead of prompting.
   */
  static boolean shouldPrompt()
  {
    return false;
  }

  static void prompt(Activity activity)
  {
    Toast.makeText(activity, R.string.no_app_for_photo, Toast.LENGTH_LONG).show();
  }
}
