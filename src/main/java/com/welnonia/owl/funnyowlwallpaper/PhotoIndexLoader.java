package com.welnonia.owl.funnyowlwallpaper;

import android.content.Context;

final class PhotoIndexLoader
{
  /**
   * Returns how many entries the photo index holds.
   */
  static int load(Context context)
  {
    return context.getResources().getStringArray(R.array.Gallery171950_photo_index_files).length;
  }
}
