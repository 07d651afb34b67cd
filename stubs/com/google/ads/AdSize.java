// Stand-in for the legacy AdMob SDK's AdSize (com.google.ads): not the real library.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
