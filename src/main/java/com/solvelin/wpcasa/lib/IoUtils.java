package com.solvelin.wpcasa.lib;

import com.solvelin.lib.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class IoUtils {

	private IoUtils() {
	}

	/**
	 * Boxes each value in order. An empty array gives an empty list, and a null array throws.
	 */
	public static ArrayList<Integer> toIntegerList(int[] values) {
		ArrayList<Integer> list = new ArrayList<Integer>(values.length);
		for (int v : values) {
			list.add(v);
		}
		return list;
	}

	/**
	 * Reads the stream to its end as UTF-8 text, through NetworkUtils.readBytes, which gives null
	 * when reading fails; that failure is thrown as an IOException.
	 */
	public static String readStream(InputStream in) throws IOException {
		byte[] data = NetworkUtils.readBytes(-1, new BufferedInputStream(in));
		if (data == null) throw new IOException("Reading the stream failed");
		return new String(data, "UTF-8");
	}
}
