/*
 * Callback given a photo's position, to open its content activity.
 */
package com.welnonia.owl.funnyowlwallpaper;

public interface PhotoClickListener
{
  void openContentActivity(int position);
}
