/*
 * Loads one asset image off the main thread: doInBackground decodes the path, caches the drawable
 * in the shared ImageCache under that path, and onPostExecute shows it. ImageCache.getDrawable
 * starts this task on a miss, and the view's tag must equal the path for the image to be shown.
 */
package com.welnonia.owl.funnyowlwallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

final class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable>
{
  private final ImageView view;
  private final String path;

  ImageLoadTask(ImageView view, String path)
  {
    this.view = view;
    this.path = path;
  }

  @Override
  protected BitmapDrawable doInBackground(Void... params)
  {
    try {
      InputStream stream = view.getContext().getAssets().open(path);
      try {
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        // A file that does not decode as an image is neither cached nor shown.
        if (bitmap == null)
          return null;
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        ImageCache.getInstance(view.getContext()).put(path, drawable);
        return drawable;
      } finally {
        stream.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  protected void onPostExecute(BitmapDrawable drawable)
  {
    // A recycled view that now waits for another path keeps its own image.
    if (drawable != null && path.equals(view.getTag()))
      view.setImageDrawable(drawable);
  }
}
