/*
 * Registers one file with the media scanner and, once it is indexed, reports it to a
 * DownloadNotifier. The constructor connects right away, and onMediaScannerConnected then asks for
 * a scan of the path. onScanCompleted builds a VIEW intent for the returned uri and passes it to
 * showDownloadNotification when shouldOpen is set. The connection is closed after the scan
 * completes, whatever the outcome.
 */
package com.solvelin.wpcasa.bookmark;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanListener    implements MediaScannerConnection.MediaScannerConnectionClient{
  final DownloadNotifier activity;
  private Context context;
  private MediaScannerConnection connection;
  private String path;
  private String name;
  private String mimeType;
  private boolean shouldOpen = true;
  
  public MediaScanListener(DownloadNotifier notifier, Context context, String path, String mimeType, String name,
          boolean shouldOpen){
      super();
	  activity = notifier;
      this.shouldOpen = true;
      this.context = context;
      this.path = path;
      this.mimeType = mimeType;
      connection = new MediaScannerConnection(context, this);
      connection.connect();
      this.name = name;
      this.shouldOpen = shouldOpen;
  }

  public void onMediaScannerConnected(){
      connection.scanFile(path, mimeType);
  }

  public void onScanCompleted(String scannedPath, Uri uri){
      try
      {
      // No notification is sent when the scanner returns no uri.
      if(uri != null)
      {
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(uri);
      if(shouldOpen)
          activity.showDownloadNotification(name, true, path, intent);
      }
      }
      finally
      {
      connection.disconnect();
      context = null;
      }
  }
}
