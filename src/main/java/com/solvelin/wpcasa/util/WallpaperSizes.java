package com.solvelin.wpcasa.util;

import android.util.DisplayMetrics;
import android.util.Log;

import com.solvelin.wpcasa.lib.IoUtils;
import com.solvelin.wpcasa.lib.WallpaperMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WallpaperSizes {
	
	static final int[] sizeSmall = {480,320};
	static final int[] sizeWsvga = {1200,1024};
	
	static final int[] sizeAndroid = {960,854};
	static final int[] sizeAndroidN1 = {960,800};
	
	static final int[] sizeCompact = {480,400};
	
	public static final int[] sizeWide = {1920, 1200};
	public static final int[] sizeHd = {1920, 1080};
	
	public static final int[] sizeVga = {640, 480};
	public static final int[] sizeSvga = {800, 600};
	public static final int[] sizeXga = {1024, 768};
	public static final int[] sizeSxga = {1280, 1024};
	public static final int[] sizeUxga = {1600, 1200};
	
	/**
	 * Resolves 2 (scale) when the message's own size or a listed size for the type equals the
	 * target, else 1 (cut); with a zero target side or no message, "normal" gives 1 and any other
	 * type gives 2.
	 */
	public static int getBuildMode(String targetType, int targetWidth, int targetHeight, WallpaperMessage msg) {
		int nBuildMode = 0;
		
		if (targetWidth != 0 && targetHeight != 0 && msg != null) {
			int targetCode = msg.matchIndex(targetType);
			
			// return 1 (CUT) if not matching the sides
			if (msg.getWidth() == targetWidth && msg.getHeight() == targetHeight) {
				nBuildMode = 2;
			} else {
				if (msg.matches(targetCode, targetWidth, targetHeight)) {
					nBuildMode = 2;
				} else {
					nBuildMode = 1;
				}
			}
			
		} else {
			// Throws if targetType is null; an unknown type such as "" lands in the scale branch.
			if (targetType.equals("normal")) {
				nBuildMode = 1;
			} else {
				nBuildMode = 2;
			}
		}
		
		return nBuildMode;
	}
	
	/**
	 * Only exact sizes are recognised, so 1024x600 gives the empty string; normal sizes are tested
	 * first, then android, android_n1, wsvga, wide and hd.
	 */
	public static String getTargetType(int deviceScreenWidth, int deviceScreenHeight) {
		String targetType = "";
		
		// normal
		if (matchesSize(sizeVga, deviceScreenWidth, deviceScreenHeight) || matchesSize(sizeSvga, deviceScreenWidth, deviceScreenHeight)
				|| matchesSize(sizeXga, deviceScreenWidth, deviceScreenHeight) || matchesSize(sizeSxga, deviceScreenWidth, deviceScreenHeight)
				|| matchesSize(sizeUxga, deviceScreenWidth, deviceScreenHeight)) {

			targetType = "normal";

		} else if (matchesSize(sizeAndroid, deviceScreenWidth, deviceScreenHeight)) {
			targetType = "android";

		} else if (matchesSize(sizeAndroidN1, deviceScreenWidth, deviceScreenHeight)) {
			targetType = "android_n1";

		} else if (matchesSize(sizeWsvga, deviceScreenWidth, deviceScreenHeight)) {
			targetType = "android_wsvga";

		} else if (matchesSize(sizeWide, deviceScreenWidth, deviceScreenHeight)) {
			targetType = "wide";

		} else if (matchesSize(sizeHd, deviceScreenWidth, deviceScreenHeight)) {
			targetType = "hd";
		}

		return targetType;
	}
	
	/**
	 * Build the thumbnail image path for the given target size.
	 * A build mode of -1 uses the mode resolved from the message.
	 */
	public static String buildThumbImageUrl(WallpaperMessage message, int targetWidth, int targetHeight, int nBuildMode) {
		String targetType = WallpaperSizes.getTargetType(targetWidth, targetHeight);
		int targetCode = message.matchIndex(targetType);

		String fullpath = null;
		String filename = null;

		// Always resolved and logged, even when the caller's mode replaces it below.
		int buildMode = getBuildMode(targetType, targetWidth, targetHeight, message);

		// override the build mode from caller
		if (nBuildMode != -1) {
			buildMode = nBuildMode;
			Log.d("ImagePathBuilder", "buildThumbImageUrl(): override the build_mode to: = " + buildMode);
		}
		
		// original size
		if (message.getWidth() == targetWidth && message.getHeight() == targetHeight) {
			fullpath = message.getEntryPath();
			filename = message.getEntryHash();

		// match target code
		} else if (targetCode != 0) {

			switch (targetCode) {
			case 1:
				fullpath = message.getEntryPath();
				filename = message.getEntryHash();
				break;

			case 2:
				fullpath = message.getChild1Path();
				filename = message.getChild1Hash();
				break;

			case 3:
				fullpath = message.getChild2Path();
				filename = message.getChild2Hash();
				break;

			default: // others (not match)
				fullpath = null;
				filename = null;
				break;
			}

		// can't find target code, output null
		} else {
			fullpath = null;
			filename = null;
		}

		String url = "";
		
		if (fullpath != null && filename != null) {
			if (buildMode == 1) { // CUT
				// Width and height are joined with no separator, so 1920x1080 becomes
				// "...19201080<filename>.jpg".
				url = fullpath + targetWidth + targetHeight + filename;
				url += (".jpg");

			} else if (buildMode == 2) { // SCALE
				url = fullpath + filename + ".jpg";

			} else { // 0 or others
				url = "";
			}

			Log.d("ImagePathBuilder", "buildThumbImageUrl(): targetType [" + targetType + "] / " 
					+ "build_mode [" + buildMode + "] / build_source [" + targetCode + "]. " + "For targetWidth/Height: " 
					+ targetWidth + " X " + targetHeight);
				
			Log.d("ImagePathBuilder", "url: " + url);

		} else {
			url = null;
		}

		return url;
	}
	
	/**
	 * Sizes already in excludedSizes are skipped, except Xga and Vga, which are added whenever the
	 * normal source is at least 1024x768, even if already present.
	 */
	public static List<int[]> getTargetSizes(WallpaperMessage msg, List<ArrayList<Integer>> excludedSizes) {
		List<int[]> targetSizes = new ArrayList<int[]>();
		List<String> targetSizeStrings = new ArrayList<String>();
		
		// use local file first, if exists
		int[] currentSize = {msg.getWidth(), msg.getHeight()};
		ArrayList<Integer> current = IoUtils.toIntegerList(currentSize);
		// A null excludedSizes adds neither the current size nor the wide, hd, uxga or normal sizes.
		if (excludedSizes != null && !excludedSizes.contains(current)) {
			targetSizes.add(currentSize);
		}
		
		// The android size is added with no check against excludedSizes or the source size.
		if (msg.matchIndex("android") != 0) {
			targetSizes.add(WallpaperSizes.sizeAndroid);	// 960x854
		}
		
		int [] wideSize = WallpaperSizes.sizeWide;
		ArrayList<Integer> wide = IoUtils.toIntegerList(wideSize);
		if (!Arrays.equals(currentSize, wideSize) && excludedSizes != null && !excludedSizes.contains(wide)) {
			int wideCode = msg.matchIndex("wide");
			if (wideCode != 0) {
				int[] sourceSize = WallpaperSizes.getSizeBySource(wideCode, msg);
				// Wide and hd need a source of exactly that size, while uxga and normal below only
				// need one at least as large.
				if (sourceSize[0] == wideSize[0] && sourceSize[1] == wideSize[1]) {
					targetSizes.add(wideSize);
				}
			}
		}

		int [] hdSize = WallpaperSizes.sizeHd;
		ArrayList<Integer> hd = IoUtils.toIntegerList(hdSize);
		if (!Arrays.equals(currentSize, hdSize) && excludedSizes != null && !excludedSizes.contains(hd)) {
			int hdCode = msg.matchIndex("hd");
			if (hdCode != 0) {
				int[] sourceSize = WallpaperSizes.getSizeBySource(hdCode, msg);
				if (sourceSize[0] == hdSize[0] && sourceSize[1] == hdSize[1]) {
					targetSizes.add(hdSize);
				}
			}
		}
		
		
		int normalCode = msg.matchIndex("normal");
		if (normalCode != 0) {
			int[] sourceSize = WallpaperSizes.getSizeBySource(normalCode, msg);
			
			int[] uxgaSize = WallpaperSizes.sizeUxga;
			ArrayList<Integer> uxga = IoUtils.toIntegerList(uxgaSize);
			if (!Arrays.equals(currentSize, uxgaSize) && excludedSizes != null && !excludedSizes.contains(uxga)) {
				// make sure the source size is bigger than target size
				if (sourceSize[0] >= uxgaSize[0] && sourceSize[1] >= uxgaSize[1]) {
					targetSizes.add(uxgaSize);
				}
			}
			
			// Gives Sxga for a message of at least 1280x1024, else Xga.
			int[] normalSize = WallpaperSizes.getNormalSize("normal", msg);
			ArrayList<Integer> normal = IoUtils.toIntegerList(normalSize);
			if (!Arrays.equals(currentSize, normalSize) && excludedSizes != null && !excludedSizes.contains(normal)) {
				if (sourceSize[0] >= normalSize[0] && sourceSize[1] >= normalSize[1]) {
					targetSizes.add(normalSize);
				}
			}
			
			if (sourceSize[0] >= WallpaperSizes.sizeXga[0] && sourceSize[1] >= WallpaperSizes.sizeXga[1]) {
				targetSizes.add(WallpaperSizes.sizeXga);
				targetSizes.add(WallpaperSizes.sizeVga);
			}
		}
		
		return targetSizes;
	}
	
	/**
	 * Match device screen size with target thumbnail size.
	 * 
	 * @param type one of normal/android/android_n1/android_wsvga/wide/hd
	 * @param deviceWidth
	 * @param deviceHeight
	 */
	public static boolean matchesTargetType(String type, int deviceWidth, int deviceHeight) {
		boolean match = ((type.equals("android_wsvga") && deviceWidth >= sizeWsvga[0] && deviceHeight >= sizeWsvga[1])
				|| (type.equals("android") && deviceWidth >= sizeAndroid[0] && deviceHeight >= sizeAndroid[1])
				|| (type.equals("android_n1") && deviceWidth >= sizeAndroidN1[0] && deviceHeight >= sizeAndroidN1[1])
				|| (type.equals("normal") && deviceWidth > 480)
				|| (type.equals("wide") && deviceWidth == sizeWide[0] && deviceHeight == sizeWide[1])
				|| (type.equals("hd") && deviceWidth == sizeHd[0] && deviceHeight == sizeHd[1]));
		return match;
	}
	
	/**
	 * Determine if two sizes match.
	 */
	public static boolean matchesSize(int[] size, int width, int height) {
		boolean match = true;
		
		if (size == null || size.length != 2) {
			match = false;
		} else if (width != size[0] || height != size[1]) {
			match = false;
		}
		
		return match;
	}
	
	/**
	 * Check actual size to be loaded.
	 * 
	 * @param width screen width
	 * @param height screen height
	 * @param target WallpaperMessage instance
	 * @param mode build mode
	 * @return resolved size
	 */
	public static int[] resolveSize(int width, int height, WallpaperMessage target, int mode) {
		int[] size;
		int widthXExpand = width * 2;
		
		if (matchesTargetType("android_wsvga", widthXExpand, height)) {
			if (mode == 2) {
				if (target.matchIndex("android") != 0) {
					size = WallpaperSizes.sizeAndroid;	// use 960x854
				} else {
					size = WallpaperSizes.getNormalSize("normal", target);
				}
			} else {
				if (target.matchIndex("android") != 0) {
					size = WallpaperSizes.sizeAndroid;	// use 960x854
				} else {
					size = WallpaperSizes.sizeVga;
				}
			}

		} else if (matchesTargetType("android", widthXExpand, height)) {
			if (mode == 2) {
				if (target.matchIndex("android") != 0) {
					size = WallpaperSizes.sizeAndroid;	// use 960x854
				} else {
					size = WallpaperSizes.sizeVga;
				}
			} else {
				size = WallpaperSizes.sizeVga;
			}

		} else if (matchesTargetType("android_n1", widthXExpand, height)) {
			if (mode == 2) {
				if (target.matchIndex("android") != 0) {
					size = WallpaperSizes.sizeAndroid;	// use 960x854
				} else {
					size = WallpaperSizes.sizeVga;
				}
			} else {
				size = WallpaperSizes.sizeVga;
			}
			
		} else if (matchesTargetType("normal", widthXExpand, height)) {
			if (target.matchIndex("normal") != 0) {
				size = WallpaperSizes.sizeVga;	// use 640x480
			} else {
				size = WallpaperSizes.sizeAndroid;	// use 960x854
			}
		} else {
			size = WallpaperSizes.sizeVga;
		}
		
		// If the size is not an exact known size, the type is "", and the fallback below is then
		// based on the matchIndex of "".
		String resolvedType = getTargetType(size[0], size[1]);
		
		// Fall back to another size if the resolved type is not available
		if (target.matchIndex(resolvedType) == 0) {
			if (resolvedType.equals("normal")) {
				size = WallpaperSizes.sizeAndroid;	// use 960x854
			} else if (resolvedType.equals("android_wsvga") && matchesTargetType("normal", widthXExpand, height)) {
				size = WallpaperSizes.getNormalSize("normal", target);
			}
		}
		
		return size;
	}
	
	/**
	 * Get source size that's used for build target thumbnail.
	 * Note: The source size might or might not match target ratio, and might be smaller
	 * than the target image.
	 * 
	 * Should compare target image with the source size to make sure
	 * source size is bigger.
	 * 
	 * @param sourceIndex source code 1, 2 or 3; other values give {0, 0}
	 * @param message WallpaperMessage instance
	 * @return source width and height
	 */
	public static int[] getSizeBySource(int sourceIndex, WallpaperMessage message) {
		int[] source = new int[2];
		
		switch (sourceIndex) {
		case 1:
			source[0] = message.getWidth();
			source[1] = message.getHeight();
			break;
		case 2:
			source[0] = message.getChild1Width();
			source[1] = message.getChild1Height();
			break;
		case 3:
			source[0] = message.getChild2Width();
			source[1] = message.getChild2Height();
			break;
		}
		
		return source;
	}
	
	/**
	 * Get resolved target size for the current screen.
	 * Will check messages availability within <code>message</code>.
	 * 
	 * @param metrics display metrics
	 * @param message WallpaperMessage to load for
	 * @return Suggested target thumbnail size, or null if none is available
	 */
	public static int[] getScreenSize(DisplayMetrics metrics, WallpaperMessage message) {
		int[] resolvedSize = null;
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		
		int[] size;
		
		// Doubles the width, as in resolveSize; a 600x1024 screen becomes 1200x1024 and picks
		// wsvga.
		int widthX2 = width * 2;
		
		if (matchesTargetType("android_wsvga", widthX2, height)) {
			size = WallpaperSizes.sizeWsvga;
			
		} else if (matchesTargetType("android", widthX2, height)) {
			size = WallpaperSizes.sizeAndroid;
			
		} else if (matchesTargetType("android_n1", widthX2, height)) {
			size = WallpaperSizes.sizeAndroidN1;
			
		} else if (matchesTargetType("normal", widthX2, height)) {
			size = WallpaperSizes.sizeVga;
			
		} else {
			size = WallpaperSizes.sizeVga;
		}
		
		String currentTargetType = getTargetType(size[0], size[1]);
		
		int matchCode = message.matchIndex(currentTargetType);
		if (matchCode == 0) {
			if (currentTargetType.equals("android")) {
				// With no android files and a doubled width of 480 or less, the android size is
				// kept unchanged.
				if (matchesTargetType("normal", widthX2, height)) {
					size = WallpaperSizes.sizeXga;
				}
				
			} else if (currentTargetType.equals("android_n1")) {
				if (message.matchIndex("android") != 0) {
					size = WallpaperSizes.sizeAndroid;
				} else {
					if (message.matchIndex("normal") != 0) {
						size = WallpaperSizes.sizeXga;
					} else {
						// no usable size
						return resolvedSize;
					}
				}
				
			} else if (currentTargetType.equals("normal")) {
				// Swapped to the android size without checking that the message has it.
				size = WallpaperSizes.sizeAndroid;
			
			} else if (currentTargetType.equals("android_wsvga")) {
				if (message.matchIndex("normal") != 0) {
					size = WallpaperSizes.getNormalSize("normal", message);
				} else {
					if (message.matchIndex("android") != 0) {
						size = WallpaperSizes.sizeAndroid;
					} else {
						// no usable size
						return resolvedSize;
					}
				}
			}
		}
		
		resolvedSize = size;
		return resolvedSize;
	}
	
	/**
	 * Get original normal size
	 * @param targetType target type
	 * @param wallpaper WallpaperMessage instance
	 * @return normal size, such as int[]{1280, 1024}, or null if target type is not normal
	 */
	public static int[] getNormalSize(String targetType, WallpaperMessage wallpaper) {
		int[] size = null;
		
		if (targetType.equals("normal")) {
			if (wallpaper.getWidth() >= WallpaperSizes.sizeSxga[0]
					&& wallpaper.getHeight() >= WallpaperSizes.sizeSxga[1]) {
				size = WallpaperSizes.sizeSxga;
			} else {
				size = WallpaperSizes.sizeXga;
			}
		}
		
		return size;
	}	
	
	/**
	 * Get the default size for the given screen size.
	 * @param width screen width
	 * @param height screen height
	 * @return default size
	 */
	public static int[] getDefaultSize(int width, int height) {
		int[] size;
		
		if (matchesTargetType("android_wsvga", width, height)) {
			size = WallpaperSizes.sizeSxga;
			
		} else if (matchesTargetType("android", width, height)) {
			size = WallpaperSizes.sizeAndroid;
			
		} else if (matchesTargetType("android_n1", width, height)) {
			size = WallpaperSizes.sizeAndroid;
			
		} else if (matchesTargetType("normal", width, height)) {
			size = WallpaperSizes.sizeVga;
			
		} else {
			size = WallpaperSizes.sizeVga;
		}
		
		return size;
	}
	
}
