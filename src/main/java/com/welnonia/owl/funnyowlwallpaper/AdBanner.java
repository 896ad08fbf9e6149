/*
 * Stand-in for the ad network's banner, which is not part of this project: it puts one plain
 * placeholder banner into the ad slot and loads no ads.
 */
package com.welnonia.owl.funnyowlwallpaper;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdBanner
{
  static void show(Activity activity, LinearLayout layout)
  {
    if (layout == null)
      return;
    // A refresh replaces the banner rather than adding a second one.
    layout.removeAllViews();
    TextView banner = new TextView(activity);
    banner.setText(R.string.ad_placeholder);
    banner.setTextColor(Color.BLACK);
    banner.setBackgroundColor(Color.LTGRAY);
    banner.setGravity(Gravity.CENTER);
    banner.setMinHeight(Math.round(50 * activity.getResources().getDisplayMetrics().density));
    layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }
}
