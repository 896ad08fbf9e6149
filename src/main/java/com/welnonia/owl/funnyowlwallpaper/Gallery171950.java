/*
 * Shows the photos bundled in the app's assets as a grid of thumbnails; tapping one opens a
 * content activity at that index, and a long press offers a context menu to set the photo as
 * wallpaper or share it. Setting wallpaper first checks the storage write permission, keeping the
 * chosen position in a field so the permission callback can resume it. From there it either copies
 * the asset into the public Pictures folder, registers it with the media store and offers a "set
 * as" chooser, or streams the asset straight into WallpaperManager. The wallpaperPending flag
 * links those direct writes to WallpaperSetReceiver, which shows the success toast when the system
 * reports the change. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.welnonia.owl.funnyowlwallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery171950
  extends AndromoActivity
  implements PhotoClickListener
{
  /**
   * -1 means not loaded yet; onCreate fills it from PhotoIndexLoader only while it still holds -1.
   */
  int contentIndex = -1;
  private int lastSavedIndex = -1;
  /**
   * Set just before a direct WallpaperManager write and read by WallpaperSetReceiver, so the
   * success toast appears only while a set started here is pending; cleared on failure or once the
   * toast is shown.
   */
  private boolean wallpaperPending = false;
  private static AndromoActivity.OptionChecker appHelper = new AndromoActivity.OptionChecker();
  private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
  /**
   * Computed once when the class loads; it gates the wallpaper menu entry, its handler and both
   * wallpaper methods.
   */
  private static boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
  private static boolean shareEnabled = true;
  private int columnWidth=0;
  private int columnCount=0;
  /**
   * 1 selects a GridLayoutManager with spacing; 0 or any other value gives a LinearLayoutManager.
   */
  private int layoutType=1;

  protected RecyclerView recyclerView;

  protected RecyclerView.LayoutManager layoutManager;

  PhotoAdapter photoAdapter;

  /**
   * Holds the photo position across the asynchronous permission request, so
   * onRequestPermissionsResult can resume setting that photo.
   */
  private int selectedPosition;
  int permissionRequestCode;

  private Uri exportPhoto(int position, boolean asWallpaper)
  {
    String photoPath = getPhotoPath(position);
    File targetFile = null;
    if (photoPath != "")
    {
      Uri photoUri = Uri.parse(photoPath);
      if (photoUri == null)
        return null;

      String fileName = photoUri.getLastPathSegment();
      String extension = fileName.substring(fileName.lastIndexOf("."));
      if (asWallpaper)
      {
        if ((fileName != null) && (!"".equals(fileName)))
        {
          extension = fileName.substring(fileName.lastIndexOf("."));
          fileName = "wallpaper";
        }
        else
        {
          fileName = "wallpaper";
          extension = ".jpg";
        }
      }
      else if ((fileName == null) || ("".equals(fileName)))
      {
        fileName = "image";
        extension = ".jpg";
      }

      // Older releases lack getExternalStoragePublicDirectory, so the Pictures path is built by
      // hand from the storage root.
      File directory;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Funny Owl Wallpaper");
      else {
        directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Funny Owl Wallpaper");
      }

      // Creates the folder and any missing parents on the first export.
      if (!directory.exists()) {
        directory.mkdirs();
      }

      String filePath = directory.getAbsolutePath();
      if (filePath != null)
        filePath = uniqueFileName(filePath, fileName, extension);

      Uri fileUri;
      if (filePath != null)
      {
        fileUri = Uri.parse(filePath);
        if (fileUri != null)
          targetFile = new File(fileUri.getPath());
      }
      else
      {
        fileUri = null;
      }
      if (targetFile != null)
      {
        try
        {
          // The media scan broadcast is sent only after the bytes are fully written, so the
          // scanner indexes a complete file.
          copyAsset(getResources().getAssets().openFd(photoPath), targetFile);
          sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
        } catch (IOException e) {
          e.printStackTrace();
          // A null result makes openSetAsChooser show the failure toast.
          return null;
        }
      }

      return fileUri;
    }

    return null;
  }

  /**
   * Returns the media store content Uri for a file: the row whose _data column equals its absolute
   * path, e.g. id 42 gives ".../images/media/42". If no row matches but the file exists, a new row
   * is created for it. Null when neither applies.
   */
  private static Uri findMediaUri(Context context, File file)
  {
    String absolutePath = file.getAbsolutePath();
    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { absolutePath }, null);

    try {
      // Only the first matching row is used.
      if ((cursor != null) && (cursor.moveToFirst()))
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
    } finally {
      // Runs even on the early return, so the cursor is closed either way.
      if (cursor != null)
        cursor.close();
    }

    if (file.exists())
    {
      // The media store names the file of a new row itself, so the row is inserted first and then
      // pointed at this file.
      ContentValues values = new ContentValues();
      Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      values.put("_data", absolutePath);
      context.getContentResolver().update(uri, values, null, null);
      return uri;
    }

    return null;
  }

  private static String uniqueFileName(String directory, String baseName, String extension)
  {
    String name = baseName + extension;
    int counter = 0;
    File file = new File(directory, name);
    while (file.exists())
    {
      counter++;
      name = baseName + counter + extension;
      file = new File(directory, name);
    }
    return "file://" + directory + File.separator + name;
  }

  /**
   * Streams the asset into the file in 8 KB chunks. Errors from reading, writing or closing are
   * printed and then rethrown, so exportPhoto can report failure.
   */
  private static void copyAsset(AssetFileDescriptor descriptor, File file)
    throws IOException
  {
    BufferedInputStream input = null;
    BufferedOutputStream output = null;
    try
    {
      byte[] buffer = new byte[8192];
      input = new BufferedInputStream(descriptor.createInputStream());
      output = new BufferedOutputStream(new FileOutputStream(file));
      int read;
      // read returns -1 at the end; only the count actually read is written, since the last chunk
      // is usually partial.
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw e;
    }
    finally {
      try {
        if (input != null) {
          input.close();
        }
        // Closing the buffered output flushes its remaining bytes into the file.
        if (output != null)
          output.close(); 
      } catch (IOException closeException) {
        closeException.printStackTrace();
        throw closeException;
      }
    }
  }

  /**
   * Builds the asset path from the fixed folder and the entry at position in
   * Gallery171950_photo_files, e.g. "owl1.jpg" becomes "Gallery171950/gallery_0/owl1.jpg". An
   * empty entry yields "", which callers treat as no photo.
   */
  private String getPhotoPath(int position) {
    String folder = "Gallery171950/gallery_0/";
    String[] photoFiles = getResources().getStringArray(R.array.Gallery171950_photo_files);
    if (photoFiles[position] != "") {
      return folder + photoFiles[position];
    }
    else {
      return "";
    }
  }

  /**
   * On Gingerbread and later, or when PromptHelper.prefersChooser is true, hands the work to the
   * "set as" chooser. Otherwise it streams the asset directly into WallpaperManager.
   */
  private void setAsWallpaper(int position) {
    if (!wallpaperEnabled)
      return;

    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (PromptHelper.prefersChooser()))
    {
      openSetAsChooser(position);
      return;
    }

    String path = getPhotoPath(position);
    if (path != "") {
      try {
        // Set before the write so the WALLPAPER_CHANGED broadcast it triggers finds the flag;
        // reset in the catch so a failed write leaves no stale flag.
        this.wallpaperPending = true;
        InputStream stream = getResources().getAssets().open(path);
        try {
          WallpaperManager.getInstance(this).setStream(stream);
        } finally {
          stream.close();
        }
      }
      catch (IOException e) {
        this.wallpaperPending = false;
        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Exports the photo to shared storage, resolves its media store Uri and starts an ATTACH_DATA
   * chooser so the user picks the app that applies it. If no app can take the intent, it either
   * prompts through PromptHelper or falls back to a direct WallpaperManager write.
   */
  private void openSetAsChooser(int position) {
    if (!wallpaperEnabled)
      return;

    String path = getPhotoPath(position);
    if (path != "")
    {
      // wallpaperEnabled is true past the guard above, so the copy is named "wallpaper".
      Uri uri = exportPhoto(position, wallpaperEnabled);

      // A failed copy gives no file to offer, so the user is told instead.
      if (uri != null)
        uri = findMediaUri(this, new File(uri.getPath()));
      if (uri != null) {
        Intent intent = new Intent("android.intent.action.ATTACH_DATA");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("mimeType", "image/*");
        // The chosen app may open the image.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        // Starts the chosen activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          startActivity(intent);
        }
        catch (ActivityNotFoundException notFound) {
          if (PromptHelper.shouldPrompt()) {
            PromptHelper.prompt(this);
          }
          else
            try {
              // No app handles "set as", so set the wallpaper directly
              if (path != "") {
                try {
                  this.wallpaperPending = true;
                  InputStream stream = getResources().getAssets().open(path);
                  try {
                    WallpaperManager.getInstance(this).setStream(stream);
                  } finally {
                    stream.close();
                  }
                }
                catch (IOException e) {
                  this.wallpaperPending = false;
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
              }
            }
            catch (NullPointerException e)
            {
            }
        }
      }
      else
        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Sends an ACTION_SEND chooser whose stream Uri is the provider authority followed by the asset
   * path, e.g. ".../FileAssetProvider/Gallery171950/gallery_0/owl1.jpg". Nothing starts when
   * sharing is off or the path is empty.
   */
  private void sharePhoto(int position)
  {
    Intent chooser = null;
    if (shareEnabled) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("image/jpeg");

      String path = getPhotoPath(position);
      if (path != "") {
        intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.welnonia.owl.funnyowlwallpaper.provider.FileAssetProvider/" + path));
        chooser = Intent.createChooser(intent, getString(R.string.share_using));
      }
    }
    if (chooser != null)
      startActivity(chooser);
  }

  @Override
  public final void openContentActivity(int position) {
    Class<?> contentClass = null;
    try {
      contentClass = Class.forName("com.welnonia.owl.funnyowlwallpaper.Gallery171950_Content");
    } catch (ClassNotFoundException e) {
    }
    if (contentClass != null) {
      Intent intent = new Intent(this, contentClass);
      // Reuses an existing content activity instead of stacking another one.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("index_position", position);
      ActivityLauncher.start(this, intent);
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
    return "Photo Index";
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
    setContentView(R.layout.photo_index_main);
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    // Shows the banner again in the content ad area after the base refresh.
    AdBanner.show(this, findViewById(R.id.contentAdLayout));
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * The menu item id carries the adapter position and the group id the action (1 wallpaper, 3
   * share), as set in onCreateContextMenu. Group 2 is consumed with no action; an id of -1 and
   * unknown groups go to super.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1) return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      case 1:
        if (wallpaperEnabled)
        {
          // Stored before the permission check so either the dialog or the permission callback can
          // use them.
          permissionRequestCode=2;
          selectedPosition=position;
          // Writing the photo copy into shared storage needs this permission.
          if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
          {
            // The dialog's OK button requests the permission; Cancel only closes the dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
              String message=getString(R.string.file_save_permission_request);
              DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener()
              {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                  if(which==DialogInterface.BUTTON_POSITIVE)
                    ActivityCompat.requestPermissions(Gallery171950.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionRequestCode);
                }
              };
              new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            }
            else
            {
              // Uses the same code 2 that onRequestPermissionsResult handles.
              ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
            }
          }
          else
            setAsWallpaper(selectedPosition);
        }
        break;
      case 2:
        break;
      case 3:
        if (!shareEnabled)
          break;
        sharePhoto(position);
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as the
    // activity.
    IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
    registerReceiver(this.wallpaperReceiver, filter);

    if (this.contentIndex == -1)
      this.contentIndex = PhotoIndexLoader.load(this);

    setupViews();

    recyclerView=findViewById(R.id.recycler);
    if(recyclerView!=null)
    {
      WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display=wm.getDefaultDisplay();

      // Thumbnails about a third of the shorter screen side, filling the full width
      columnWidth=Math.min(display.getWidth()/3,display.getHeight()/3);
      columnCount=display.getWidth()/columnWidth;

      // 3 is less than 1000/333.0 ≈ 3.003, so the count rounds up to 4 and the width is filled.
      if(columnCount<(double)display.getWidth()/columnWidth)
        columnCount++;
      // Spreads the width evenly over the columns: 1000/4 = 250 px, dropping any remainder.
      columnWidth=display.getWidth()/columnCount;

      recyclerView.setHasFixedSize(true);

      switch(layoutType)
      {
        case 0:
          layoutManager=new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager=new GridLayoutManager(this,columnCount);
          break;
        default:
          layoutManager=new LinearLayoutManager(this);
          break;
      }
      recyclerView.setLayoutManager(layoutManager);

      // The column width becomes the square thumbnail size, and the activity receives the taps.
      photoAdapter=new PhotoAdapter(this,columnWidth,this);
      // Grid spacing is added only to the grid layout.
      if(layoutType==1)
        recyclerView.addItemDecoration(new GridSpacingDecoration(this,4.0F));
      recyclerView.setAdapter(photoAdapter);
    }

    AdBanner.show(this, findViewById(R.id.contentAdLayout));
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    return super.onCreateOptionsMenu(menu);
  }

  public void onDestroy()
  {
    super.onDestroy();

    unregisterReceiver(this.wallpaperReceiver);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    return super.onOptionsItemSelected(item);
  }

  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
  {
    switch(requestCode)
    {
      case 2:
      {
        if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
        {
          setAsWallpaper(selectedPosition);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
  }

  public void onResume()
  {
    super.onResume();
  }

  public void onStart()
  {
    super.onStart();
  }

  public void onStop()
  {
    super.onStop();
  }

  /**
   * Reacts to the system's wallpaper-changed broadcast and shows the success toast once per
   * pending set.
   */
  final class WallpaperSetReceiver extends BroadcastReceiver {
    private WallpaperSetReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
      if (Gallery171950.this.wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        Gallery171950.this.wallpaperPending = false;
      }
    }
  }

  /**
   * Supplies one square thumbnail per entry of Gallery171950_photo_index_files, taking drawables
   * from the shared ImageCache.
   */
  public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>
  {
    private ImageCache imageCache = null;
    int photoIndexArrayId = R.array.Gallery171950_photo_index_files;
    private final LayoutInflater inflater;
    Resources resources;
    String[] photoFiles;
    private PhotoClickListener clickListener;
    private int thumbSize;

    public PhotoAdapter(Context context, int thumbSize, PhotoClickListener clickListener)
    {
      this.inflater = LayoutInflater.from(context);
      this.imageCache = ImageCache.getInstance(context);
      this.resources=context.getResources();
      // The file list is read once here; getItemCount reports its length.
      this.photoFiles=resources.getStringArray(photoIndexArrayId);
      this.thumbSize=thumbSize;
      this.clickListener=clickListener;
    }

    @Override
    public final int getItemCount()
    {
      return photoFiles.length;
    }

    @Override
    public final PhotoAdapter.PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
      View view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry,viewGroup,false);
      return new PhotoAdapter.PhotoViewHolder(view,this.thumbSize,this.clickListener);
    }

    @Override
    public final void onBindViewHolder(PhotoViewHolder holder, int position)
    {
      // Without an ImageView there is nothing to bind.
      if ((holder == null) || (holder.thumbnail == null))
          return;

      String path = "Gallery171950/gallery_0/" + this.photoFiles[position];
      ImageLoadTask loadTask = new ImageLoadTask(holder.thumbnail, path);
      // The path is stored as the view's tag before the lookup; on a cache hit the drawable is
      // shown at once and the tag cleared, while on a miss loadTask, bound to this view and path,
      // is handed to the cache.
      holder.thumbnail.setTag(path);
      BitmapDrawable drawable = this.imageCache.getDrawable(path, loadTask);
      if(drawable!=null)
      {
        holder.thumbnail.setImageDrawable(drawable);
        holder.thumbnail.setTag(null);
      }
    }

    public static final class PhotoViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener,View.OnCreateContextMenuListener
    {
      ImageView thumbnail=null;
      private PhotoClickListener listener;

      public PhotoViewHolder(View view,int thumbSize,PhotoClickListener listener)
      {
        super(view);
        this.listener=listener;
        view.setOnClickListener(this);
        // The long-press menu is attached only when at least one of its actions is enabled.
        if (wallpaperEnabled || shareEnabled) {
          view.setOnCreateContextMenuListener(this);
        }
        this.thumbnail=view.findViewById(R.id.thumbnail);
        if(this.thumbnail!=null)
        {
          // Fixes the thumbnail to a square of the computed column width.
          this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize,thumbSize));
        }
      }
      @Override
      public final void onClick(View view)
      {
        if(this.listener!=null)
        {
          // The current adapter position is read at click time and passed on unchanged.
          int position=getAdapterPosition();
          this.listener.openContentActivity(position);
        }
      }

      @Override
      public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
        // Each item's id is the position and its group id the action, matching the switch in
        // onContextItemSelected.
        int position = getAdapterPosition();
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
          menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
          menu.add(3, position, 0, R.string.photo_context_menu_share);
        }
      }
    }
  }
}
