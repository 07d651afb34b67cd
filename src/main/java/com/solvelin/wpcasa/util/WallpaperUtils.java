/*
 * Stateless static helpers for a wallpaper client: grid sizing, MD5 hex digests, a multipart JPEG
 * upload over HttpURLConnection, lenient JSON reads, relative date labels, storage and cache
 * checks, and regex trimming of file names. The only shared state is the static dateFormat, which
 * formatRelativeTime uses to parse its input. Failures are mostly swallowed and turned into
 * default returns ("", 0, false) instead of exceptions.
 */
package com.solvelin.wpcasa.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.solvelin.image.MemoryUtils;
import com.solvelin.lib.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperUtils {

	/**
	 * One instance shared by every formatRelativeTime call; input text must follow this pattern or
	 * parsing fails.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static int getGridColumns(int screenWidth) {
		// For example, a width of 1280 gives 6 columns and 1279 gives 5.
		return (screenWidth >= 1280) ? 6 : 5;
	}

	public static String md5(String text) {

		MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		StringBuilder result = new StringBuilder();

		// If MD5 could not be obtained, digest stays null and the method returns an empty string.
		if (digest != null) {

			digest.reset();
			digest.update(text.getBytes());
			byte[] hash = digest.digest();

			result.setLength(0);
			for (int i = 0; i < hash.length; i++) {
				// Masking turns the signed byte into 0..255, and values below 0x10 get a leading
				// zero, so 0x0A becomes "0a" and the 16-byte hash always yields 32 hex characters.
				int value = hash[i] & 0xFF;
				if (value < 0x10)
					result.append('0');
				result.append(Integer.toHexString(value));
			}
		}

		return result.toString();
	}

	// Upload bitmap as a multipart JPEG to the given URL
	public static String uploadBitmap(String serverUrl, String fieldName, String imageFileName, Bitmap bitmap) {
		HttpURLConnection con = null;
		String result = "";

		try {
			URL url = new URL(serverUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(10000);
			con.setRequestMethod("POST");

			con.setDoOutput(true);
			con.setDoInput(true);

			con.setRequestProperty("Connection", "close");

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			ByteArrayOutputStream binary = new ByteArrayOutputStream();
			// The whole JPEG is held in memory at quality 100 so the entity's length is known
			// before sending.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, binary);
			ByteArrayBody bab = new ByteArrayBody(binary.toByteArray(), imageFileName);
			entity.addPart(fieldName, bab);

			// Both headers, including the multipart boundary in the content type, must be set
			// before getOutputStream starts the request.
			con.setRequestProperty("Content-Length", entity.getContentLength() + "");
			con.setRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

			BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
			entity.writeTo(out);

			out.flush();
			out.close();
			binary.close();

			BufferedInputStream in = new BufferedInputStream(con.getInputStream());
			byte[] byteResponse = NetworkUtils.readBytes(-1, in);
			in.close();

			if (byteResponse != null)
				result = new String(byteResponse);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (con != null)
				con.disconnect();
		}
		// Any caught exception or a null response body leaves the empty string as the result.
		return result;

	}

	public static String getJsonString(JSONObject json, String key) {
		try {
			// A missing key or a value of the wrong type gives "", so callers can't tell an absent
			// key from an empty value.
			return json.getString(key);
		} catch (JSONException e) {
			return "";
		}
	}

	public static int getJsonInt(JSONObject json, String key) {
		try {
			// A missing key or a non-numeric value gives 0.
			return json.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}

	public static String formatRelativeTime(String[] labels, String dateText) {

		Date crdate = null;

		try {

			crdate = dateFormat.parse(dateText);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar calendar1 = Calendar.getInstance();
		int yDay = calendar1.get(Calendar.DAY_OF_YEAR);
		long nowMillis = calendar1.getTimeInMillis();
		int yYear = calendar1.get(Calendar.YEAR);

		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeZone(TimeZone.getDefault());
		calendar2.setTime(crdate);
		int cDay = calendar2.get(Calendar.DAY_OF_YEAR);
		long dateMillis = calendar2.getTimeInMillis();
		int cYear = calendar2.get(Calendar.YEAR);

		long period = nowMillis - dateMillis;

		// For an earlier year, the regex keeps only the text up to the first whitespace, which is
		// the date part of the pattern.
		if (yYear > cYear)
			return dateText.replaceAll("(.[^\\s]*).*", "$1");

		// Only the day of year is compared. Within the same day, 150000 ms (2.5 minutes) selects
		// labels[2] formatted with 2 whole minutes. labels needs at least six entries.
		if (yDay - cDay == 0) {

			if (period < 1000 * 60)
				// less than 60 secs
				return labels[0];
			if (period < 1000 * 60 * 2)
				// about 1 minute
				return labels[1];
			if (period < 1000 * 60 * 60)
				// less than about 60 minutes
				return String.format(labels[2], period / (1000 * 60));
			if (period < 1000 * 60 * 60 * 2)
				// about 1 hour
				return labels[3];
			else
				// less 24 hours
				return String.format(labels[4], period / (1000 * 60 * 60));
		}

		// A difference of one day in the same year selects the "yesterday" label, while larger
		// gaps fall back to the date part.
		if (yDay - cDay == 1)
			// yesterday
			return labels[5];
		else
			return dateText.replaceAll("(.[^\\s]*).*", "$1");
	}

	public static void deleteFile(String path, String name) {
		File file = new File(path, name);

		// Directories and missing paths are left alone, and the boolean result of delete is
		// ignored.
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	/**
	 * Check the external storage status.
	 * 
	 * @return True if external storage is mounted read/write; false otherwise
	 */
	public static boolean isStorageMounted() {
		boolean result = false;
		String state = Environment.getExternalStorageState();

		// A read-only mount still returns false, because callers need write access.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			result = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can't use it
		}
		
		return result;
	}
	
	public static boolean hasFreeCacheSpace(String cacheName) {
		
		File cacheDir = new File(cacheName);
		
		// The directory is created first so its size can be measured. The limit is 10 * 1024 *
		// 1024 = 10485760 bytes.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		long usedCacheSize = MemoryUtils.directorySize(cacheDir);
		
		// cacheSize 10 Mb
		if (usedCacheSize < (10 * 1024 * 1024)) {
			return true;
		} else {
			return false;
		}
		
	}
	
	public static String getFileName(String url) {
		// The greedy .* consumes everything through the last slash, so "a/b/c.jpg" gives "c.jpg".
		// Text without a slash is returned unchanged.
		return url.replaceAll(".*\\/([^\\/]*)", "$1");
	}
	
	/**
	 * Extract "[no 1]" out of "23 Ws Aug 18 [no 1].jpg"
	 */
	public static String extractBracketText(String text) {
		// The greedy .* inside the brackets spans from the first '[' to the last ']'. Text with no
		// such pair is returned unchanged.
		return text.replaceAll("[^\\[]*(\\[.*\\]).*", "$1");
	}
}
