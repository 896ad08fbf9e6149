/*
 * Robolectric tests that drive the owl gallery through its activities: the launcher entry and grid
 * layout, thumbnail loading and caching, tapping to open a photo, the long-press menu, exporting a
 * photo and offering it as wallpaper, the storage permission flow, the direct wallpaper fallback
 * and sharing through FileAssetProvider. The tests expect three assets, owl_1.jpg to owl_3.jpg, in
 * the gallery_0 folder. Shared helpers open the long-press dialog, locate exported files under
 * Pictures, read assets and poll until background loads finish.
 */
package com.welnonia.owl.funnyowlwallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welnonia.owl.funnyowlwallpaper.provider.FileAssetProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
  private static final String FOLDER = "Gallery171950/gallery_0/";
  /**
   * Expected centre colour of each photo by grid position; position i shows asset owl_<i+1>.jpg,
   * as the share and wallpaper tests assert.
   */
  private static final int[] COLOURS = { 0xffc62828, 0xff2e7d32, 0xff1565c0 };

  // The launcher entry opens the photo index, and every cell shows its thumbnail.
  @Test
  public void startsFromLauncherEntry() throws Exception
  {
    // The launcher activity is resolved from the manifest rather than named, so the test follows
    // whatever class the launch intent points at.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welnonia.owl.funnyowlwallpaper");
    // setup runs the lifecycle through resume, so onCreate's option check and onResume's ad
    // refresh have both happened before the assertions.
    AndromoActivity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(AndromoActivity.class), launch).setup().get();
    // A failing checkOption would have made the base onCreate call finish.
    assertFalse(activity.isFinishing());
    assertEquals("Funny Owl Wallpaper", activity.getSupportActionBar().getTitle());
    RecyclerView grid = activity.findViewById(R.id.recycler);
    // 320 px wide: min(320 / 3, 470 / 3) = 106 px leaves a gap, so 4 columns of 80 px.
    assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    // Three photos give three cells, all on the first row of four.
    assertEquals(3, grid.getChildCount());
    for (int i = 0; i < 3; i++) {
      final ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
      assertEquals(80, thumbnail.getLayoutParams().width);
      // A thumbnail can arrive after a background load, so waitFor idles the main looper until the
      // drawable is set.
      waitFor(() -> thumbnail.getDrawable() != null);
      assertColour(COLOURS[i], ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }
    LinearLayout adSlot = activity.findViewById(R.id.contentAdLayout);
    assertEquals(1, adSlot.getChildCount());
    // Calling refreshAds again on the resumed activity must still leave exactly one view in the
    // slot.
    activity.refreshAds();
    assertEquals(1, adSlot.getChildCount());
  }

  @Test
  public void thumbnailComesFromCacheAndSkipsRecycledView() throws Exception
  {
    // Gallery171950 is the photo grid activity that the remaining tests open directly.
    Gallery171950 activity = Robolectric.setupActivity(Gallery171950.class);
    RecyclerView grid = activity.findViewById(R.id.recycler);
    final ImageView first = grid.getChildAt(0).findViewById(R.id.thumbnail);
    // Waiting for the first thumbnail lets its load finish, so the second bind of position 0 below
    // can be served from the cache.
    waitFor(() -> first.getDrawable() != null);
    Gallery171950.PhotoAdapter adapter = (Gallery171950.PhotoAdapter) grid.getAdapter();
    Gallery171950.PhotoAdapter.PhotoViewHolder holder = adapter.createViewHolder(grid, 0);
    adapter.bindViewHolder(holder, 0);
    // A cache hit sets the drawable at once, and this check expects the tag to stay null because
    // no load is pending.
    assertNotNull(holder.thumbnail.getDrawable());
    assertNull(holder.thumbnail.getTag());

    // A view that was bound again to another path before the load ended keeps its image.
    ImageView recycled = new ImageView(activity);
    // The tag names a different path from the one the task loads, as when a view is rebound while
    // a load is still running.
    recycled.setTag(FOLDER + "owl_2_thumb.jpg");
    final ImageLoadTask task = new ImageLoadTask(recycled, FOLDER + "owl_3.jpg");
    task.execute();
    // The task decodes and caches owl_3.jpg, but onPostExecute sees the tag mismatch and leaves
    // the view without a drawable.
    waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    assertNull(recycled.getDrawable());
  }

  @Test
  public void tapOpensThatPhoto() throws Exception
  {
    Gallery171950 activity = Robolectric.setupActivity(Gallery171950.class);
    ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
    // getNextStartedActivity returns the started intent without launching it, so the content
    // activity is built from that intent by hand below.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Gallery171950_Content.class.getName(), started.getComponent().getClassName());
    // The extra carries the tapped grid position, which Gallery171950_Content uses to index the
    // photo file array.
    assertEquals(1, started.getIntExtra("index_position", -1));
    Gallery171950_Content content = Robolectric.buildActivity(Gallery171950_Content.class, started).setup().get();
    // Cell 1 must show the second photo's colour in the full-size view.
    assertColour(COLOURS[1], ((BitmapDrawable) ((ImageView) content.findViewById(R.id.photo)).getDrawable()).getBitmap());
  }

  @Test
  public void longPressOffersWallpaperAndShare()
  {
    // Long-pressing cell 2 opens a dialog titled with the page name "Photo" and listing two menu
    // items.
    AlertDialog menu = longPress(Robolectric.setupActivity(Gallery171950.class), 2);
    assertEquals("Photo", shadowOf(menu).getTitle());
    MenuItem wallpaper = (MenuItem) menu.getListView().getAdapter().getItem(0);
    MenuItem share = (MenuItem) menu.getListView().getAdapter().getItem(1);
    assertEquals("Set as wallpaper", wallpaper.getTitle());
    // Both items carry item id 2 and differ only in group id, 1 for wallpaper and 3 for share.
    assertEquals(1, wallpaper.getGroupId());
    assertEquals(2, wallpaper.getItemId());
    assertEquals("Share", share.getTitle());
    assertEquals(3, share.getGroupId());
    assertEquals(2, share.getItemId());
  }

  @Test
  public void grantedWallpaperIsExportedAndOffered() throws Exception
  {
    // Granting storage permission up front lets each menu click go straight to the export with no
    // prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Gallery171950 activity = Robolectric.setupActivity(Gallery171950.class);
    // The same photo is exported twice; the second copy gets the numbered name wallpaper1.jpg
    // instead of overwriting wallpaper.jpg.
    for (String name : new String[] { "wallpaper.jpg", "wallpaper1.jpg" }) {
      shadowOf(longPress(activity, 1)).clickOnItem(0);
      // The exported file must match the asset byte for byte, so no re-encoding is allowed.
      assertArrayEquals(asset(activity, "owl_2.jpg"), Files.readAllBytes(exported(name)));
      // Without checkActivities(true), starting the chooser succeeds, so the direct wallpaper
      // fallback does not run here.
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      assertEquals("Set as", chooser.getStringExtra(Intent.EXTRA_TITLE));
      Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
      assertEquals("image/*", attach.getType());
      // The attach URI has the authority "media", so it addresses the media store rather than the
      // app's own asset provider.
      assertEquals("media", attach.getData().getAuthority());
    }
  }

  @Test
  public void permissionIsAskedWithRationaleOrDirectly()
  {
    Gallery171950 activity = Robolectric.setupActivity(Gallery171950.class);
    // When a rationale should be shown, the explanation dialog comes first and no permission is
    // requested until it is accepted.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    shadowOf(longPress(activity, 0)).clickOnItem(0);
    android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("The photo is saved to your Pictures folder before it is set as wallpaper. Please allow the app to save files.",
        ((android.widget.TextView) rationale.findViewById(android.R.id.message)).getText().toString());
    assertNull(shadowOf(activity).getLastRequestedPermission());
    // Pressing the positive button requests the permission; idling the looper lets the dialog's
    // click handling run.
    rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Request code 2 is the code the storage request uses, checked again in the result test.
    assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

    // A new activity starts with no recorded request, so the second case sees only the direct
    // request.
    activity = Robolectric.setupActivity(Gallery171950.class);
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
    shadowOf(longPress(activity, 0)).clickOnItem(0);
    // Without a rationale, the click requests the permission at once with the same code.
    assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
  }

  @Test
  public void permissionResultGoesOnOnlyWhenGranted() throws Exception
  {
    Gallery171950 activity = Robolectric.setupActivity(Gallery171950.class);
    String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    // No permission is granted here, so the menu click only requests it.
    shadowOf(longPress(activity, 2)).clickOnItem(0);
    assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    // Clears any intent already started, so the null check below sees only what the denied result
    // starts.
    shadowOf(activity).getNextStartedActivity();
    // A denied result must start no activity.
    activity.onRequestPermissionsResult(2, permissions, new int[] { PackageManager.PERMISSION_DENIED });
    assertNull(shadowOf(activity).getNextStartedActivity());
    // A granted result with code 2 resumes the export for the photo long-pressed before, position
    // 2, whose file owl_3.jpg is compared next.
    activity.onRequestPermissionsResult(2, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
    assertNotNull(shadowOf(activity).getNextStartedActivity());
    assertArrayEquals(asset(activity, "owl_3.jpg"), Files.readAllBytes(exported("wallpaper.jpg")));
  }

  @Test
  public void withNoAppForSetAsWallpaperIsSetDirectly()
  {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // checkActivities(true) makes starting an intent that no registered activity handles throw, as
    // on a device with no app to take the photo.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Gallery171950 activity = Robolectric.setupActivity(Gallery171950.class);
    shadowOf(longPress(activity, 1)).clickOnItem(0);
    // The fallback writes the photo to the system wallpaper through WallpaperManager.
    assertColour(COLOURS[1], shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    // Sending the wallpaper-changed broadcast twice checks that only one success toast appears in
    // total.
    for (int i = 0; i < 2; i++) {
      activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareStreamsThePhotoThroughTheProvider() throws Exception
  {
    // Registers the provider under its authority, so the content resolver can open the URIs the
    // share intent carries.
    Robolectric.setupContentProvider(FileAssetProvider.class, "com.welnonia.owl.funnyowlwallpaper.provider.FileAssetProvider");
    Gallery171950 activity = Robolectric.setupActivity(Gallery171950.class);
    // Item 1 of the long-press menu is Share.
    shadowOf(longPress(activity, 0)).clickOnItem(1);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    // The stream URI must open through the content resolver and give the exact bytes of owl_1.jpg,
    // the photo at position 0.
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    InputStream input = activity.getContentResolver().openInputStream(stream);
    assertArrayEquals(asset(activity, "owl_1.jpg"), readAll(input));
    try {
      // An asset path that does not exist must surface from the resolver as FileNotFoundException.
      activity.getContentResolver().openInputStream(Uri.parse("content://com.welnonia.owl.funnyowlwallpaper.provider.FileAssetProvider/" + FOLDER + "none.jpg"));
      fail();
    } catch (FileNotFoundException expected) {
    }
  }

  /**
   * Long-presses a grid cell, runs pending main-thread work so the dialog shows, and returns the
   * newest alert dialog. The position is a child index of the RecyclerView, which equals the
   * adapter position only while all cells are laid out from the top, as with three photos.
   */
  private static AlertDialog longPress(Gallery171950 activity, int position)
  {
    ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).performLongClick();
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static java.nio.file.Path exported(String name)
  {
    // Exported photos are expected in a folder named after the app title inside the public
    // Pictures directory.
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Funny Owl Wallpaper/" + name).toPath();
  }

  private static byte[] asset(Gallery171950 activity, String name) throws Exception
  {
    // Reads a gallery asset's raw bytes for byte-for-byte comparison with exported or shared
    // files.
    return readAll(activity.getAssets().open(FOLDER + name));
  }

  private static byte[] readAll(InputStream input) throws Exception
  {
    // The stream is closed even when reading fails.
    try {
      return input.readAllBytes();
    } finally {
      input.close();
    }
  }

  /**
   * Compares the centre pixel with the expected colour channel by channel, blue, green and then
   * red, allowing a difference of up to 4 for the lossy .jpg assets; alpha is never checked. For
   * 0xff2e7d32, shift 8 picks green, 0x7d.
   */
  private static void assertColour(int colour, Bitmap bitmap)
  {
    int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    for (int shift = 0; shift < 24; shift += 8)
      assertEquals(colour >> shift & 0xff, pixel >> shift & 0xff, 4);
  }

  /**
   * Polls the condition for up to 10 seconds, idling the main looper between checks so posted
   * results such as onPostExecute can run.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // Checking once more after the loop makes a timeout fail the test instead of passing silently.
    assertTrue(condition.call());
  }
}
