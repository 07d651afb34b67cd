package com.solvelin.wpcasa;

/**
 * Build-wide constants; the authority matches WpcasaProvider's in AndroidManifest.xml.
 */
public final class AppConfig {
	/**
	 * Must equal the provider's android:authorities in the manifest, or lookups miss it.
	 */
	public static final String bookmarkProviderAuthority = "com.solvelin.wpcasa.bookmarkprovider";
}
