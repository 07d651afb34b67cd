/*
 * Receives an image shared from another app, resolves it to a file path and refuses paths inside
 * this app's data directory. It asks for a login when the login state is 0. After a login result
 * of 1 or a login success, showUploadDialog finishes at once if an upload is already running or
 * the image is 500 pixels or less on a side. Otherwise it adds an UploadDialogFragment carrying
 * the path and the activity named for the completion notification. Dismissing the login flow
 * finishes this activity.
 */
package com.solvelin.wpcasa.share;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.Toast;

import com.solvelin.lib.login.LoginActivity;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmark.UploadWallpaperActivity;
import com.solvelin.wpcasa.exception.UploadException;
import com.solvelin.wpcasa.uploadimg.UploadTask;

import java.io.File;
import java.io.IOException;

public class ShareVia extends LoginActivity {

	private String filePath;
    private WpcasaApp app;

    /**
     * Reads the media DATA column of the first row. A null cursor falls back to the URI's own
     * path. An empty cursor, or one without that column, throws, and onCreate's catch reports it.
     * The finally closes the cursor on return and on exception alike.
     */
    private String getPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Canonical paths resolve "..", so a detour out and back in still matches. The separator
     * suffix keeps a sibling directory whose name merely starts with the data directory's name
     * from counting as inside it.
     */
    private boolean isInsideAppData(String path) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    }

    /**
     * Decodes only the bounds, so no pixel memory is allocated. Both sides must exceed 500:
     * 501x2000 passes, 500x2000 fails. An undecodable file reports -1 for both sides and fails.
     */
    private boolean isLargeEnough(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imageHeight = options.outHeight;
        int imageWidth  = options.outWidth;
        return (imageWidth > 500 && imageHeight > 500);
    }
	
	void showUploadDialog(){
        // A non-null instance means an upload is still in flight, because UploadTask clears it
        // only once its result is handled.
        if (UploadTask.getInstance() != null) {
            finish();//prevent from uploading more than 1x at the same time
        }
        else if (!isLargeEnough(filePath))
        {
            Toast toast = Toast.makeText(ShareVia.this,
                    getString(R.string.notify_toast_image_size_too_small),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        }
        else {
            DialogFragment newFragment = UploadDialogFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("key_filepath", filePath);
            // The fragment hands this class name to UploadTask, which makes it the tap target of
            // the success notification.
            args.putString("key_pending_activity",
                    UploadWallpaperActivity.class.getName());
            newFragment.setArguments(args);
            // commitAllowingStateLoss lets the fragment be added even when this runs after the
            // activity has saved its state.
            getSupportFragmentManager().beginTransaction()
                    .add(newFragment, "upload_fragment")
                    .commitAllowingStateLoss();
        }
	}

	@Override
	protected void onLoginResult(int resultCode){
		super.onLoginResult(resultCode);
		// Only result code 1 continues to the upload dialog.
		if(resultCode == 1){
			showUploadDialog();
		}
	}

    @Override
    protected void onLoginSuccess(Bundle accountDataBundle)
    {
        super.onLoginSuccess(accountDataBundle);
        showUploadDialog();
    }
	
	/**
	 * When the base login activity reports a dismissal, the share flow ends with it.
	 */
	@Override
	public void onDismissed(){
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        app = (WpcasaApp) getApplication();
        // A running upload blocks a second share here; only a toast is shown and no path is
        // resolved.
        if (UploadTask.getInstance() != null) {
            Toast.makeText(ShareVia.this, getString(R.string.notify_toast_single_upload_only), Toast.LENGTH_LONG).show();
        }
        else
        {
            try {
                // An intent without extras, or without a Uri in EXTRA_STREAM, throws here. The
                // catch below then reports it and shows the error toast.
                String sharedPath = getPathFromUri((Uri)getIntent().getExtras().get(Intent.EXTRA_STREAM));
                // The SecurityException is handled by the same catch as any other failure, so
                // filePath stays null and no login dialog is shown.
                if (sharedPath != null && isInsideAppData(sharedPath)) {
                    throw new SecurityException("shared file is not accessible: " + sharedPath);
                }
                filePath = sharedPath;

                // State 0 opens the login dialog; its result callbacks above lead on to
                // showUploadDialog.
                if(getLoginState() == 0){
                    super.showLoginDialog();
                }
            }
            catch (Exception exception)
            {
                new UploadException("upload by share", exception, app);
                Toast.makeText(getApplicationContext(),getString(R.string.note_error_occurs), Toast.LENGTH_LONG).show();
            }
        }
	} // end of onCreate()

}
