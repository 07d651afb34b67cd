// Test-only stand-in for the SDK 36 class android.app.wallpaper.WallpaperDescription, which the
// tests' SDK 35 lacks: Robolectric 4.18.1's ShadowWallpaperManager names it in its method
// signatures, so without it WallpaperManager cannot even load under SDK 35 (the shadows' known
// regression on older runtime SDKs). Nothing here calls it.
package android.app.wallpaper;

/**
 * No members are needed; only the type has to load.
 */
public final class WallpaperDescription {
}
