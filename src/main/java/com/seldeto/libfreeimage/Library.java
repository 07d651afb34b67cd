/*
 * Loads the FreeImageWrapper native library at class initialization and exposes one native call
 * into it.
 */
package com.seldeto.libfreeimage;

public class Library {
	
	static {
		System.loadLibrary("FreeImageWrapper");
    }
	/**
	 * Static synchronized locks Library.class, so calls run one at a time.
	 */
	public synchronized static native boolean cropresize(int x, int y, int width, int height,int heightSize,int widthSize,String in,String out);
}
