/*
 * Stand-in for a class of the Android 16 platform, which the SDK 35 host lacks: Robolectric's
 * WallpaperManager shadow names it, so WallpaperManager loads only with this empty class present.
 */
package android.app.wallpaper;

public final class WallpaperDescription
{
}
