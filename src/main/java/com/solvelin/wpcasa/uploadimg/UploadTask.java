/*
 * Runs one image upload in the background and reports it through notifications. doUpload shrinks
 * the image so its longer side is at most 2560 pixels and writes it as JPEG to a fixed cache file.
 * It copies selected EXIF tags across and posts the file with title, description and a channel
 * number as multipart data. onResult reads "result_code" from the reply and swaps the progress
 * notification (id 1) for a success or failure notification (id 2). The static instance is set in
 * the constructor and cleared in onResult; ShareVia and UploadDialogFragment check it to allow
 * only one upload at a time.
 */
package com.solvelin.wpcasa.uploadimg;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.exception.UploadException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends AsyncTask<UploadFormDataModel, Integer, String>{

    /**
     * Assigned in the constructor, so creating a task already marks an upload as running; onResult
     * clears it on both outcomes.
     */
    private static UploadTask instance = null; // для хранения ссылки на текущую работающую задачу
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    private Context context = null;
    /**
     * The builder and manager come from the caller and are reused for every notification this task
     * posts. resultActivityName names the class opened from the success notification.
     */
    public UploadTask(NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager, Context context, String resultActivityName, String accountId)
    {
        this.notificationBuilder = notificationBuilder;
        this.notificationManager = notificationManager;
        this.context = context;
        this.resultActivityName = resultActivityName;
        this.accountId = accountId;

        this.instance = this;

        cacheDirName = "WpcasaCache/camera";
    }


    private String accountId;
	/**
	 * Static, yet reassigned by each constructor. It is a path relative to the external storage
	 * root.
	 */
	private static String cacheDirName;
	long contentLength;

    /**
     * Set by doUpload and read again in onResult for the notification image, so onResult depends
     * on doUpload having reached that step.
     */
    private File sourceFile;
    protected String resultActivityName;

    /**
     * Builds the big picture for the success notification, rotating it for the file's EXIF
     * orientation. The EXIF data comes from sourceFile rather than imageFile; onResult passes
     * sourceFile, so they match. An unreadable EXIF throws UploadException, which onResult
     * catches, and the success notification is then not posted.
     */
    private Bitmap getScaledBitmap(File imageFile) throws UploadException
    {
        WpcasaApp app = (WpcasaApp) this.context.getApplicationContext();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        // A fixed sample size of 4 quarters each side, so 4000x3000 decodes to 1000x750.
        opts.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);

        // определим ориентацию фотографии
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(sourceFile.getAbsolutePath());
        }
        catch (IOException exception)
        {
            throw new UploadException("getScaledBitmapFromFile fail", exception, app);
        }

        String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        int rotate = 0;
        int orientation = 0;

        if (exifOrientation != null) orientation = Integer.parseInt(exifOrientation);

        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotate = 90;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;

        if (rotate != 0) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // Setting pre rotate
            Matrix mtx = new Matrix();
            mtx.setRotate(rotate, (float)w / 2, (float)h / 2);

            // Rotating Bitmap
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
        }

        return bitmap;
    }

    public static UploadTask getInstance()
    {
        return instance;
    }

    /**
     * Runs on the background thread and returns the server's reply body. On any failure it returns
     * "{\"result_code\": -2}", which onResult reads as a failed upload. An UploadException, such
     * as the one thrown for a non-200 response, has already been created when thrown, so its catch
     * only sets the message. Other exceptions are wrapped with the channel number.
     */
    protected String doUpload(UploadFormDataModel... param)
    {
        String message = null;
        WpcasaApp app = (WpcasaApp) this.context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Read from the default preferences, not "solvelin_cfg"; it is sent as the "channel" part,
        // and is 0 when unset.
        int saveDestination = prefs.getInt("photo_source", 0);

        try {
            Log.i("AccountId", ":" + this.accountId);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String todayISO = df.format(new Date());
            // The event label is the account id joined to a timestamp precise to the minute.
            app.trackEvent("ui_action", "upload_wallpaper", accountId + "_" + todayISO, 0);

            long start = System.currentTimeMillis();
            UploadFormDataModel model = param[0];
            sourceFile = model.getFile();
            ProgressMultipartEntity entity = new ProgressMultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE,
                    new NullProgressListener(this));
            // Progress 0 reaches updateProgress on the UI thread and posts the ongoing
            // notification id 1. NullProgressListener publishes nothing further, so the bar stays
            // indeterminate until onResult.
            publishProgress(0);

            File file = model.getFile();

            // вытаскиваем данные об экзифе
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());

            // Decoded at the largest power-of-two reduction that still leaves 2560 pixels on the
            // longer side, so a large photo is not decoded at full size.
            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOpts);
            decodeOpts.inJustDecodeBounds = false;
            // The sample size is the highest power of two in longerSide / 2560, never below 1. A
            // 6000-pixel side gives 6000/2560 = 2, so size 2 and 3000 pixels decoded. An
            // 11000-pixel side gives 4 and 2750 pixels. A 2000-pixel side gives 0, raised to 1.
            decodeOpts.inSampleSize = Math.max(1, Integer.highestOneBit(Math.max(decodeOpts.outWidth, decodeOpts.outHeight) / 2560));
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOpts);
            float scale = 0;
            float opt_size = 2560;

            // scale is the longer side over 2560, floored at 1 so smaller images are never
            // enlarged. For 3000x2000, scale is 1.171875 and the result is 2560x1706.
            scale = (float) bitmap.getHeight() / opt_size;
            if (scale < (float) bitmap.getWidth() / opt_size)
                scale = (float) bitmap.getWidth() / opt_size;
            if (scale <= 1) scale = 1;
            Bitmap bitmapNew = Bitmap.createScaledBitmap(bitmap, (int) ((float) bitmap.getWidth() / scale), (int) ((float) bitmap.getHeight() / scale), false);

            String exifOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (exifOrientation != null) Integer.parseInt(exifOrientation);

            // These tags are read before re-encoding because compressing a Bitmap writes a JPEG
            // without the source's metadata.
            String model_camera = ei.getAttribute(ExifInterface.TAG_MODEL);

            String exifFocalLength = ei.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            String exifExposureTime = ei.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
            String exifFNumber = ei.getAttribute(ExifInterface.TAG_F_NUMBER);
            String exifISOSpeedRatings = ei.getAttribute(ExifInterface.TAG_ISO);

            // читаем фотку как массив (берём хуже wide картика 2560 в любых размерах)

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole JPEG is held in memory before it is written to the cache file.
            bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100 /*ignored for PNG*/, bos);
            byte[] byteArray = bos.toByteArray();

            // записываем файл в кэш имени
            File cachePath = new File(Environment.getExternalStorageDirectory(), cacheDirName);
            if (!cachePath.exists()) {
                cachePath.mkdirs();
            }

            File tmpFile = new File(cachePath, "tmp");
            if(!tmpFile.exists()){
                tmpFile.createNewFile();
            }

            FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
            fileOutputStream.write(byteArray);
            fileOutputStream.flush();
            fileOutputStream.close();

            // записываем экзиф данные в файл в кэш
            ExifInterface eo;
            // Re-opens the written file and copies only the tags found in the source;
            // saveAttributes rewrites the file with them.
            eo = new ExifInterface(tmpFile.getAbsolutePath());

            // Orientation is copied rather than applied: the pixels stay unrotated, and the tag
            // tells a viewer how to turn them.
            if (exifOrientation != null) eo.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
            if (model_camera != null) eo.setAttribute(ExifInterface.TAG_MODEL, model_camera);
            if (exifFocalLength != null) eo.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, exifFocalLength);
            if (exifExposureTime != null) eo.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exifExposureTime);
            if (exifFNumber != null) eo.setAttribute(ExifInterface.TAG_F_NUMBER, exifFNumber);
            if (exifISOSpeedRatings != null) eo.setAttribute(ExifInterface.TAG_ISO, exifISOSpeedRatings);

            eo.saveAttributes();

            // The form parts are "channel", "img" (sent under the file name "tmp.jpg"), "title"
            // and "desc", with text encoded as UTF-8.
            entity.addPart("channel",new StringBody(String.valueOf(saveDestination), Charset.forName("UTF-8")));
            entity.addPart("img", new FileBody(tmpFile, ContentType.APPLICATION_OCTET_STREAM, "tmp.jpg"));
            entity.addPart("title", new StringBody(model.getTitle(), Charset.forName("UTF-8")));
            entity.addPart("desc", new StringBody(model.getDescription(), Charset.forName("UTF-8")));
            contentLength = entity.getContentLength();
            String extendedUrl = "http://api.photoshare.example/item/add";
            HttpURLConnection connection = (HttpURLConnection)new URL(extendedUrl).openConnection();
            // upload timeout: 3 min
            connection.setReadTimeout(180000);
            connection.setConnectTimeout(180000);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The Content-Type header comes from the entity, so it carries the multipart boundary
            // the server needs to split the parts.
            connection.setRequestProperty("Connection", "Keep-Alive");
            Header contentype = entity.getContentType();
            connection.addRequestProperty(contentype.getName(), contentype.getValue());
            OutputStream os = connection.getOutputStream();
            entity.writeTo(os);
            os.flush();
            os.close();
            // Only HTTP 200 is accepted; any other code throws and ends as result code -2. A null
            // body becomes an empty string, which onResult's JSON parsing rejects.
            int responseCode = connection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
                BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                byte[] bData = NetworkUtils.readBytes(-1, bis);
                bis.close();
                message = bData == null ? "" : new String(bData);
            }
            else
            {
                throw new UploadException("HttpResponseCode = " + responseCode, app);
            }

            long stop = System.currentTimeMillis();
            Log.i("doInBackground","ElapsedTime:"+((stop - start)/1000.0f));
            bitmap.recycle();
            bitmapNew.recycle();
        }
        catch(UploadException uploadException)
        {
            message = "{\"result_code\": -2}";
        }
        catch(Exception e){
            new UploadException( "channel="+saveDestination, e, app);
            message = "{\"result_code\": -2}";
        }
        return message;
    }

    /**
     * Runs on the UI thread via onPostExecute. Only a JSON reply whose "result_code" is exactly 1
     * counts as uploaded. Invalid JSON or a missing key raises JSONException, which is reported
     * with the raw reply and treated as failure.
     */
    protected void onResult(String result)
	{
        WpcasaApp app = (WpcasaApp) this.context.getApplicationContext();

        // decode JSON raw data

        boolean isUploaded = false;
        try {
            JSONObject obj;
            obj = new JSONObject(result);
        	if(obj.getInt("result_code") == 1){
            	isUploaded = true;
            }
        } catch (JSONException exception) {
            new UploadException(
                    "response (-2 indicates android internal error) =" + result,
                    exception,
                    app);
        }

        Log.i("HTTP_RESPOSE", result);

        // Removes progress notification 1 before posting result notification 2, so the two are not
        // shown together.
        notificationManager.cancel(1); // убрать нотификацию начала аплоада

        if (!isUploaded)
        {
            notificationManager.notify(2,
            notificationBuilder
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setContentTitle(context.getResources().getString(R.string.notify_finished_fail))
                    .setContentText(null)
                    .setProgress(0, 0, false)
                    .getNotification());
            // Clearing the reference lets the next share or dialog start a new upload.
            this.instance = null; // освободим ссылку, что вышел аплоад
        }
        else
        {
            Intent resultIntent = new Intent();
            resultIntent.setClassName(context, resultActivityName);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            // Builds a back stack from the target activity's declared parent, so pressing back
            // there leads to its parent rather than out of the app.
            stackBuilder.addNextIntentWithParentStack(resultIntent);

            // With request code 0 and FLAG_UPDATE_CURRENT, a later success reuses this
            // PendingIntent and replaces its extras.
            PendingIntent resultPIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            try {
                notificationManager.notify(2,
                notificationBuilder
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentIntent(resultPIntent)
                        .setContentTitle(context.getResources().getString(R.string.notify_finished))
                        .setContentText(null)
                        .setProgress(0, 0, false)
                        .setStyle(new NotificationCompat.BigPictureStyle().setBigContentTitle(context.getResources().getString(R.string.notify_finished))
                                .bigPicture(getScaledBitmap(sourceFile)))
                        .getNotification());

            }
            catch (Resources.NotFoundException exception)
            {
                new UploadException(
                        "notification problem",
                        exception,
                        app);

            }
            catch (UploadException uploadException)
            {

            }
            this.instance = null; // освободим ссылку, что вышел аплоад
        }

	}


    @Override
    protected void onPreExecute()
    {
    }

    /**
     * Maximum 100 with indeterminate set, so the value shows as a moving bar rather than a
     * percentage. Ongoing keeps it from being swiped away, and id 1 is what onResult cancels.
     */
    protected void updateProgress(Integer... progress)
    {
        notificationBuilder.setProgress(100, progress[0], true);
        notificationBuilder.setOngoing(true);
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Only param[0] is used; any further models passed to execute are ignored.
     */
    @Override
    protected String doInBackground(UploadFormDataModel... param) {
        return this.doUpload(param);
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    updateProgress(progress);
    }

    @Override
    protected void onPostExecute(String result)
    {
        this.onResult(result);
    }

}
