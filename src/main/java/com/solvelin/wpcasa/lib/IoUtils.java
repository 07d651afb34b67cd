package com.solvelin.wpcasa.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class IoUtils {

	private IoUtils() {
	}

	public static ArrayList<Integer> toIntegerList(int[] values) {
		ArrayList<Integer> list = new ArrayList<Integer>(values.length);
		for (int v : values) {
			list.add(v);
		}
		return list;
	}

	/**
	 * Reads the stream to its end as UTF-8 text.
	 */
	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
