// Stand-in for the legacy AdMob SDK's AdSize (com.google.ads): not the real library. The code names
// the banner size both as BANNER and under its obfuscated name a.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(50);
	public static final AdSize a = BANNER;

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
