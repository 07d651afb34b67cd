/*
 * Blocking HTTP helpers: GET into a file or a string, POST a string, a connectivity check, and a
 * stream reader. Each request first runs configureHttpKeepAlive and uses 10-second connect and
 * read timeouts. Each logs its exceptions instead of throwing them and disconnects in finally. The
 * string methods gather the response through readBytes with length -1, reading to the end of the
 * stream.
 */
package com.solvelin.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class NetworkUtils {

    public static File downloadFile(final String externalPath, final String filename,
                                    final String remoteFileUrl) {
        configureHttpKeepAlive();

        File dir = new File(externalPath);
        if (!dir.exists())
            dir.mkdirs();
        File f = new File(externalPath, filename);
        // Any earlier file of that name is removed so the download starts from an empty file.
        if (f.exists())
            f.delete();
        File file = new File(externalPath, filename);

        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        BufferedOutputStream bos = null;

        try {
            URL url = new URL(remoteFileUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            in = new BufferedInputStream(conn.getInputStream(), 8192);
            // Both streams buffer 8 KB, so the byte-at-a-time loop below mostly works in memory
            // instead of on the socket or disk.
            bos = new BufferedOutputStream(new FileOutputStream(file), 8192);
            int x;
            while ((x = in.read()) != -1) {
                bos.write(x);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
            try {
                // Closing the output stream flushes its last buffered bytes to the file.
                if (bos != null)
                    bos.close();
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // The file is returned whenever it exists on disk, including after a copy that stopped on
        // an exception; null means it was never created.
        return file.exists() ? file : null;
    }

    /**
     * Returns the whole response body decoded with the platform default charset, or null when the
     * URL is malformed or any I/O step fails.
     */
    public static String downloadString(String remoteUrl) {
        configureHttpKeepAlive();
        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        byte[] data = null;

        try {
            URL url = new URL(remoteUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            in = new BufferedInputStream(conn.getInputStream());
            int contentLength = conn.getContentLength();
            // Passing -1 makes readBytes grow its buffer until the stream ends, so the body length
            // need not be known.
            data = readBytes(-1, in);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data != null ? new String(data) : null;
    }

    /**
     * Sends params as the raw request body, encoded with the platform default charset, and returns
     * the response body as text. Any failure yields an empty string, where downloadString would
     * give null.
     */
    public static String postString(String remoteUrl, String params) {
        configureHttpKeepAlive();
        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        String ret = "";

        try {
            URL url = new URL(remoteUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream is called, or HttpURLConnection throws
            // instead of giving a body stream.
            conn.setDoOutput(true);
            conn.setDoInput(true);

            BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
            bos.write(params.getBytes());
            bos.flush();
            bos.close();

            in = new BufferedInputStream(conn.getInputStream());
            byte[] data = readBytes(-1, in);
            in.close();

            ret = data != null ? new String(data) : "";

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return ret;
    }

    /**
     * Sets a JVM-wide system property, so on those versions every later HTTP connection in the
     * process runs without keep-alive, not only these.
     */
    public static void configureHttpKeepAlive() {
        // Disable HTTP keep-alive below API level 8
        if (Build.VERSION.SDK_INT < 8)
            System.setProperty("http.keepAlive", "false");
    }

    /**
     * True when the active network is connected or connecting; false for a null context or when
     * there is no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) { return false; }

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns null when no network is active, which falls through to false.
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) { return true; }

        Log.i("NetworkUtils", "checkConnection - no connection found");

        return false;
    }

    /**
     * With maxLength -1, reads to end of stream; otherwise reads exactly maxLength bytes, and a
     * stream that ends earlier logs an EOFException and returns null. On an IOException, null is
     * returned.
     */
    public static byte[] readBytes(int maxLength, BufferedInputStream input) {

        byte[] buffer = null;
        try {
            // The fixed-length branch loops because a single read can return fewer bytes than
            // asked. maxLength 0 returns an empty array at once; any other negative value throws
            // NegativeArraySizeException, which is not caught.
            if (maxLength != -1) {
                buffer = new byte[maxLength];
                int bytesRead = 0;
                int bytesRemaining;
                while ((bytesRemaining = maxLength - bytesRead) > 0) {
                    int result = input.read(buffer, bytesRead, bytesRemaining);

                    if (result < 0) {
                        throw new EOFException();
                    }

                    bytesRead += result;
                }

            } else {
                // For example, with a 1300-byte stream the 512-byte buffer fills, grows to 1024,
                // fills again, grows to 1536, takes the last 276 bytes, and at end of stream is
                // trimmed to exactly 1300.
                buffer = new byte[512];

                int bytesRemaining = buffer.length;
                int bytesRead = 0;
                while (true) {

                    // if we've filled up the buffer...
                    if (bytesRemaining <= 0) {
                        // realloc & continue
                        byte[] oldBuffer = buffer;
                        // bytesRead equals oldBuffer.length here because the buffer is full, so
                        // the copy moves every byte read so far.
                        buffer = new byte[bytesRead + 512];
                        System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
                        bytesRemaining = 512;
                    }

                    // Length unknown: read in chunks until the end of the stream
                    int result = input.read(buffer, bytesRead, bytesRemaining);

                    // EOF
                    if (result < 0) {
                        // resize it to byte[bytesRead]
                        byte[] originalBuffer = buffer;
                        buffer = new byte[bytesRead];
                        System.arraycopy(originalBuffer, 0, buffer, 0, buffer.length);
                        break;
                    }

                    bytesRead += result;
                    bytesRemaining -= result;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Bytes already read are dropped; the caller only sees null.
            buffer = null;
        }

        return buffer;
    }

}
