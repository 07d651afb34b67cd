/*
 * Shows the upload form for one image: title and description fields, a preview and an upload
 * button, all inside a scroll view. onCreateDialog reads the file path and pending activity name
 * from the arguments. DialogShowListener calls loadPreview once the dialog is shown. onClick
 * checks the title, builds a notification and starts an UploadTask unless one exists. Dismissal
 * finishes the host activity unless the arguments set "exit_parent_on_dismiss" to true.
 */
package com.solvelin.wpcasa.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.exception.UploadException;
import com.solvelin.wpcasa.uploadimg.UploadFormDataModel;
import com.solvelin.wpcasa.uploadimg.UploadTask;

import java.io.File;
import java.io.IOException;

public class UploadDialogFragment extends DialogFragment implements View.OnClickListener{
  private Button uploadButton;
	/**
	 * filePath and imageView are package-visible so DialogShowListener can hand them back to
	 * loadPreview.
	 */
	String filePath;
  ImageView imageView;
  private EditText titleField, descField;
  private WpcasaApp app;
	private boolean exitParentOnDismiss;
  private String pendingActivity;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
	
	public UploadDialogFragment(){}
	
	public static UploadDialogFragment newInstance(){
		return new UploadDialogFragment();
	}

  /**
   * Samples the image down toward the view's size, rotates it to its EXIF orientation and displays
   * it. If either argument is null, only an UploadException is created and the view stays empty.
   */
  final void loadPreview(String filePath, ImageView imageView){
      WpcasaApp app = (WpcasaApp) getActivity().getApplication();
      if(filePath != null && imageView != null){
         int targetW = imageView.getWidth();
         int targetH = imageView.getHeight();

         // Get the dimensions of the bitmap
         BitmapFactory.Options bmOptions = new BitmapFactory.Options();
         bmOptions.inJustDecodeBounds = true;
         BitmapFactory.decodeFile(filePath, bmOptions);
         int photoW = bmOptions.outWidth;
         int photoH = bmOptions.outHeight;
         Log.i("photoW", ":" + photoW);
         Log.i("photoH", ":" + photoH);
         Log.i("targetW", ":" + targetW);
         Log.i("targetH", ":" + targetH);
         // Determine how much to scale down the image
         int scaleFactor = Math.max((int) Math.ceil((float)photoW / (float)targetW), (int) Math.ceil((float)photoH / (float)targetH));
         Log.i("scaleFactor", ":" + scaleFactor);

         // Decode the image file into a Bitmap sized to fill the view
         bmOptions.inJustDecodeBounds = false;
         bmOptions.inSampleSize = scaleFactor;
         bmOptions.inPurgeable = true;

         Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);
         // exif stays null when the metadata can't be read. The orientation then stays 0 and the
         // bitmap is shown unrotated.
         ExifInterface exif = null;
         try {
             exif = new ExifInterface(filePath);
         }
         catch (IOException exception)
         {
          new UploadException("EXIF problem in UploadDislogFragment", exception, app);
         }

         String exifOrientation = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
         int rotate = 0;
         int orientation = 0;

         if (exifOrientation != null) orientation = Integer.parseInt(exifOrientation);

         // Only the three plain rotations are handled; any other orientation value, mirrored ones
         // included, leaves rotate at 0.
         if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotate = 90;
         if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
         if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;

         if (rotate != 0) {
          int w = bitmap.getWidth();
          int h = bitmap.getHeight();

          // Setting pre rotate
          Matrix mtx = new Matrix();
          // Rotating about the centre while createBitmap computes the new bounds swaps width and
          // height for 90 and 270 degrees.
          mtx.setRotate(rotate, (float)w / 2, (float)h / 2);

          // Rotating Bitmap
          bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
         }

         imageView.setImageBitmap(bitmap);
      }
      else
      {
       new UploadException("cannot set BitmapToImageView in UploadDialogFragment", app);
      }
   }
	
	/**
	 * Any exception in these steps, including a null filePath reaching new File, is reported
	 * through UploadException and leaves the dialog open.
	 */
	@Override
	public void onClick(View v) {
    try {
      UploadFormDataModel model = new UploadFormDataModel(
              new File(filePath),
              titleField.getText().toString(),
              descField.getText().toString()
      );

      String title = model.getTitle();
      // A title of zero or one character only shows a toast; the dialog stays open for another
      // try.
      if (title.length() < 2) {
        Toast toast = Toast.makeText(UploadDialogFragment.this.getActivity(), getString(R.string.dialog_upload_submit_toast_req_title), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      } else {
        // UploadTask keeps using this builder for the progress notification (id 1) and the result
        // notification (id 2).
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this.getActivity());

        notificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notify_text))
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.launcher);

        SharedPreferences prefs = getActivity().getSharedPreferences("solvelin_cfg", Context.MODE_PRIVATE);
        String accountId = prefs.getString("account_id", "0");

        // If a task already exists, no new upload starts, but the dialog is still dismissed below.
        if (UploadTask.getInstance() == null) // prevent from uploading more than 1x at the same time
        {
          // The application context is passed so the task does not hold this dialog's activity.
          UploadTask uploadTask = new UploadTask(notificationBuilder, notificationManager, this.getActivity().getApplicationContext(), pendingActivity, accountId);
          uploadTask.execute(model);
        }
        this.dismiss();
      }
    }
    catch (Exception exception)
    {
        new UploadException("clicked to upload", exception, app);
    }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
    app = (WpcasaApp) getActivity().getApplication();
		AlertDialog dialog = null;
    try {
      // The arguments are read inside the try, so missing arguments end in the catch, and the
      // method returns a null dialog.
      Bundle bundle = getArguments();

      // A missing key reads as false, which makes onDismiss finish the host activity; ShareVia
      // does not set this key.
      exitParentOnDismiss = bundle.getBoolean("exit_parent_on_dismiss");
      filePath = bundle.getString("key_filepath");
      pendingActivity = bundle.getString("key_pending_activity");

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.share_image_dialog_layout, null, false);

      titleField = (EditText) view.findViewById(R.id.share_form_et_title);
      descField = (EditText) view.findViewById(R.id.share_form_et_desc);
      imageView = (ImageView) view.findViewById(R.id.share_form_imageview);
      uploadButton = (Button) view.findViewById(R.id.share_form_btn_upload);
      uploadButton.setOnClickListener(this);

      ScrollView scrollView = new ScrollView(getActivity());
      scrollView.setVerticalScrollBarEnabled(false);
      scrollView.addView(view);

      builder.setView(scrollView);
      dialog = builder.create();
      dialog.setOnShowListener(new DialogShowListener(this));
      // Lets the window resize for the keyboard while keeping the keyboard hidden when the dialog
      // appears.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    catch (Exception exception)
    {
      new UploadException("#onCreateDialog UploadDialogFragment", exception, app);
      dialog = null;
    }

		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog){
		super.onDismiss(dialog);
		// getActivity() is null once the fragment is detached, so the check stops finish being
		// called on nothing.
		if(!exitParentOnDismiss){
			if(getActivity() != null){
				getActivity().finish();
      }
		}
	}

}
