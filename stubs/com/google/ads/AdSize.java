// Stand-in for the legacy AdMob SDK's AdSize (com.google.ads): not the real library; the banner size
// with its height in dp.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
