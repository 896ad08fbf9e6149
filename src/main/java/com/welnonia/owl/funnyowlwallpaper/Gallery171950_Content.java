/*
 * Shows one gallery photo full size: takes the "index_position" extra, looks up that file name in
 * the photo file array and decodes the asset from the gallery_0 folder into the photo view.
 * setupViews must run before findViewById, since it sets the layout that holds the photo view.
 */
package com.welnonia.owl.funnyowlwallpaper;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class Gallery171950_Content
  extends AndromoActivity
{
  private static AndromoActivity.OptionChecker appHelper = new AndromoActivity.OptionChecker();

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setupViews();

    // Shows the full photo at the position that the photo index passes on.
    int position = getIntent().getIntExtra("index_position", 0);
    // A missing extra gives 0, the first photo; an index past the array end throws here, before
    // any asset is opened.
    String path = "Gallery171950/gallery_0/" + getResources().getStringArray(R.array.Gallery171950_photo_files)[position];
    try {
      InputStream stream = getResources().getAssets().open(path);
      try {
        ((ImageView)findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(stream));
      } finally {
        stream.close();
      }
    } catch (IOException e) {
      // An asset that cannot be opened leaves the photo view empty and the activity running.
      e.printStackTrace();
    }
  }

  @Override
  protected final boolean isHomeActivity()
  {
    return false;
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getPageName() {
    return "Photo";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Gallery171950_activity_title);
  }

  @Override
  protected final boolean checkOption() {
    return appHelper.check(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.photo_content_main);
  }
}
