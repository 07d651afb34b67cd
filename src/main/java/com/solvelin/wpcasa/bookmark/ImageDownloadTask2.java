/*
 * Downloads one wallpaper into the activity's download directory on a background thread and
 * reports it through notifications. onPreExecute raises the static activeDownloads counter and
 * posts an indeterminate progress notification. downloadImage fetches the file unless a usable
 * copy already exists. showResult lowers the counter, and when the counter reaches zero it
 * replaces the progress notification with a summary of the downloads that finished since the last
 * summary. The counter and both inbox styles are static on BookmarkPreviewActivity, so concurrent
 * tasks add lines to the same lists.
 */
package com.solvelin.wpcasa.bookmark;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.exception.DownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("NewApi")
public class ImageDownloadTask2 extends
		AsyncTask{
	
	final BookmarkPreviewActivity activity;
	private int[] dimensions;
	/**
	 * Full target path, set in downloadImage and read by showResult to delete or scan the file.
	 */
	private String filePath;
	private final int notificationId;
	private final int completeNotificationId;
	NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Becomes the finish notification's title when the result is false; each failure path sets it.
     */
    private String errorMessage;
    /**
     * Line this task adds to both inbox-style notifications.
     */
    private String name;
	
	public ImageDownloadTask2(BookmarkPreviewActivity previewActivity,
			int width, int height, String name) {
		dimensions = new int[2];
		activity = previewActivity;
		dimensions[0] = width;
	    dimensions[1] = height;
		// The notification ids are fixed, so every instance shares ids 1 and 2.
		notificationId = 1;
		completeNotificationId = 2;
		this.name = name;
	}
	
	/**
	 * Returns the path only when storage is mounted, the file exists and it is longer than 10
	 * bytes; otherwise returns null, which makes downloadImage fetch the file again.
	 */
	private String findExistingFile(String fileName) {
	        String existingPath;
	        existingPath = null;
		File file = new File(activity.downloadDir, fileName);
		boolean exist = file.exists();
		
	        if(com.solvelin.wpcasa.util.WallpaperUtils.isStorageMounted())
		{
			long len = file.length();
			if (exist && len > 10)
			{
	 		existingPath = file.getPath();
			}
		}
	        
	        return existingPath;
	}

    /**
     * Expects six strings: url, width, height, title, id, image key. The file name
     * becomes id_widthxheight.jpg, for example "42_1080x1920.jpg".
     */
    protected Boolean downloadImage(String... param) {
        InputStream input = null;
        HttpURLConnection connection = null;
        boolean result = true;
        
        // Progress 0 is the only value published.
        publishProgress(new Integer[]{0});
        
        String get_url = param[0];
    	String width_px= param[1]; 
    	String height_px= param[2];
    	String id = param[4];
    	String imageKey = param[5];
    	
    	String fileName = id + "_" + width_px + "x" + height_px + ".jpg";
    	
    	// An image key containing "las_" is used directly as the file name.
    	if(imageKey.contains("las_"))
    	{
    		fileName = imageKey;
    	}
    	
    	// Built by plain concatenation, so the path is correct only if downloadDir already ends
    	// with a separator.
    	filePath = activity.downloadDir + fileName;
    	
    	File dir = new File(activity.downloadDir);
    	if(!dir.exists() || !dir.isDirectory())
        {
        	dir.mkdirs();
        }
        
        // An existing file skips the network and leaves result true, so showResult treats it as a
        // success and has it scanned again.
        boolean existFile = findExistingFile(fileName) != null;
        if (!existFile){
        		FileOutputStream fileoutputstream = null;
        		try {
        			URL url = new URL(get_url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    
                    // expect HTTP 200 OK
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    	errorMessage = "Error occour";
                    	 throw new DownloadException(
                                 "HttpResponseCode = "
                                         + connection.getResponseCode()
                                         + " url = " + get_url, activity.app);
                    }
                    
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();
                    
                    // download the file
                    input = connection.getInputStream();
                    fileoutputstream = new FileOutputStream(activity.downloadDir + fileName);
                    // Reads in chunks of 500 KB (512,000 bytes).
                    byte data[] = new byte[500 * 1024];
                    long total = 0;
                    int count;
                    
                    while ((count = input.read(data)) != -1) {
                        // stop when the task is cancelled
                        if (isCancelled()) {
                            input.close();
                            errorMessage = "Canceled";
                            result = false;
                            break;
                        }
                        total += count;
                        fileoutputstream.write(data, 0, count);
                    }
                    
                } 
        			catch (DownloadException e) {
                    errorMessage = "Error occour";
                    result = false;
                } 
        			catch (Exception e) {
                    // Builds a DownloadException for the url and cause without throwing it, then
                    // marks the result as failed.
                    new DownloadException("url = " + get_url, e, activity.app);
                    errorMessage = "Error occour";
                    result = false;
                } finally {
                    try {
                    	if (fileoutputstream != null)
                            fileoutputstream.close();
                        if (input != null)
                            input.close();
                    } catch (IOException e) {
                        new DownloadException("url = " + get_url, e,
                                activity.app);
                        errorMessage = "Error occour";
                        // A failure while closing turns any earlier result into false, and
                        // returning here skips the disconnect below.
                        return false;
                    }
                    
                    if (connection != null)
                        connection.disconnect();
                }
        }

        return result;
    }
    
    protected void showResult(Boolean result) {
    	// The counter is shared by all running tasks and matches the increment in onPreExecute.
    	BookmarkPreviewActivity.activeDownloads = BookmarkPreviewActivity.activeDownloads - 1;
    	
    	if (BookmarkPreviewActivity.activeDownloads == 0){
    		notificationManager.cancel(notificationId);
    	}
    	
    	// The first task to finish after a summary creates this style; every later task reuses it
    	// until the count reaches zero.
    	if(BookmarkPreviewActivity.sharedInboxStyle == null){
    		BookmarkPreviewActivity.sharedInboxStyle = new NotificationCompat.InboxStyle();
    	}
    	
    	Intent intent = new Intent();
		intent.setClassName(activity.getApplicationContext(),  com.solvelin.wpcasa.download.MyDownloadActivity.class.getName());
		TaskStackBuilder builder = TaskStackBuilder.create(activity.getApplicationContext());
		builder.addNextIntentWithParentStack(intent);
		// Tapping the summary opens MyDownloadActivity with its parent stack; FLAG_UPDATE_CURRENT
		// lets repeated posts reuse request code 0.
		PendingIntent pendingIntent = builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Each finished task rebuilds this notification and adds its own line, such as "Failed
		// :name" on failure. The notification is posted only when no download is still running.
		notificationBuilder = new NotificationCompat.Builder(activity)
        .setSmallIcon(R.drawable.launcher)
        .setContentTitle(result ? activity.getString(R.string.note_wallpaper_downloaded_success) : errorMessage)
        .setAutoCancel(true)
        .setStyle(BookmarkPreviewActivity.sharedInboxStyle.addLine(result ? name : "Failed :" + name))
        .setContentIntent(pendingIntent);
		
		// Example: with three tasks started, the counter drops 3→2→1→0, so only the third finish
		// posts the summary with all three lines. Clearing both styles then starts a fresh list.
		if (BookmarkPreviewActivity.activeDownloads == 0){
			notificationManager.notify(completeNotificationId, notificationBuilder.build());
			BookmarkPreviewActivity.inboxStyleTemplate = null;
			BookmarkPreviewActivity.sharedInboxStyle = null;
		}
		
		// On failure the partial file is deleted; on success a scan broadcast makes the file
		// visible to media apps.
		if (!result)
		{
			File file = new File(filePath);
			if (file.exists())
				file.delete();
		}
		else
		{
			Uri uri = Uri.fromFile(new File(filePath));
			Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
			activity.sendBroadcast(scanIntent);
		}
		
    	}
    
	/**
	 * Hands the values to the base onProgressUpdate only; the notification does not change.
	 */
	protected void updateProgress(Integer... values) {
    	super.onProgressUpdate(values);
    }
    

    @Override
	protected Object doInBackground(Object... params) {
		// The params array is cast as it is, so execute must receive an actual String[] with at
		// least six entries.
		return downloadImage((String[])params);
	}
	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}
	@Override
	protected void onCancelled(Object result) {
		// A cancelled download ends as a failure.
		showResult(false);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before the work starts, matching the decrement in showResult.
		BookmarkPreviewActivity.activeDownloads = BookmarkPreviewActivity.activeDownloads + 1;
        
		try{
			// This list carries over between tasks, so a second task adds its name under the first
			// one.
			if(BookmarkPreviewActivity.inboxStyleTemplate == null){
				BookmarkPreviewActivity.inboxStyleTemplate = new NotificationCompat.InboxStyle();
			}
			
			Intent intent = new Intent();
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(activity.getApplicationContext());
			taskStackBuilder.addNextIntent(intent);
			PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder = new NotificationCompat.Builder(activity)
            .setSmallIcon(R.drawable.launcher)
            .setProgress(0, 0, true)
            .setContentTitle("Downloading")
            .setStyle(BookmarkPreviewActivity.inboxStyleTemplate.addLine(name))
            .setContentIntent(pendingIntent);
			
			notificationManager = (NotificationManager)activity.getSystemService(activity.NOTIFICATION_SERVICE);
			// Every task posts under id 1, so a new task replaces the one progress notification
			// instead of adding another.
			notificationManager.notify(notificationId, notificationBuilder.build());
		}
		catch(Exception e)
		{
			// A notification error is wrapped in a DownloadException and does not stop the
			// download.
			new DownloadException("Error DownloadWallpaperTask#onPreExecute", e, activity.app);
		}
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		updateProgress((Integer[])values);
	}

}
