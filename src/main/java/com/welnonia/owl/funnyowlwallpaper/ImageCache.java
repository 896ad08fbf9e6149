package com.welnonia.owl.funnyowlwallpaper;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

final class ImageCache
{
  private static ImageCache instance;
  private final LruCache<String, BitmapDrawable> drawables = new LruCache<String, BitmapDrawable>(64);

  static synchronized ImageCache getInstance(Context context)
  {
    if (instance == null)
      instance = new ImageCache();
    return instance;
  }

  /**
   * Returns the cached drawable for the asset path. If there is none, the task is started to load
   * it and null is returned.
   */
  BitmapDrawable getDrawable(String path, ImageLoadTask task)
  {
    BitmapDrawable drawable = drawables.get(path);
    if (drawable == null)
      task.execute();
    return drawable;
  }

  void put(String path, BitmapDrawable drawable)
  {
    drawables.put(path, drawable);
  }
}
