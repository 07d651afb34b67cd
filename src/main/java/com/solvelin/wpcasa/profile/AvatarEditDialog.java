/*
 * Dialog fragment that lets the user pick a square avatar region from one image, given either as a
 * file path or as a content Uri. setArguments, or the saved state, selects the source.
 * onCreateDialog builds an alert dialog around the CropImage view. The show listener calls
 * setupCropView, which decodes a downsampled bitmap, turns it upright from its EXIF orientation
 * and puts it in the view. The OK button calls deliverCroppedImage, which converts the crop
 * rectangle to integers and passes it, with the bitmap and the file path, to the registered
 * CropResultListener.
 */
package com.solvelin.wpcasa.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.util.CropImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AvatarEditDialog extends DialogFragment {

	private Context context;	
	/**
	 * 1 means imagePath holds a file path and 2 means imageUri holds a content Uri; any other
	 * value loads nothing.
	 */
	private int imageSource;
	private String imagePath;
	private String imageUri;
	private CropImage cropView;
	
	private Bitmap sourceBitmap;
	/**
	 * Upright bitmap given to the crop view and the listener. It is sourceBitmap itself when no
	 * rotation is needed, and it stays null until a decode succeeds, in which case
	 * deliverCroppedImage does nothing.
	 */
	private Bitmap orientedBitmap;
	
	private CropResultListener listener;
	
	/**
	 * Width from the bounds-only decode, taken before downsampling or rotation, and passed to the
	 * crop view's setCropSize.
	 */
	private int imageWidth;
	
	
	/**
	 * The corners from the crop view are multiplied by its crop scale and rounded, so scale 2 with
	 * left-top (10.7, 20.2) gives left 21 and top 40. The same edge is sent as both width and
	 * height, so the region is square.
	 */
	final void deliverCroppedImage(){
		
		if(orientedBitmap != null){
			
			PointF lt = cropView.getCropLeftTop();
			PointF rb = cropView.getCropRightBottom();
			float scale = cropView.getCropScale();
			
			int left, top, edge;
			
			left = Math.round(lt.x*scale);
			top  = Math.round(lt.y*scale);
			// The edge is the corners' distance times the scale, rounded like the corners, so with
			// scale 2, lt.x 10.7 and rb.x 60.2 the edge is 99.
			edge = Math.round((rb.x- lt.x)*scale);
			
			if(listener != null)
				listener.onCropped(orientedBitmap, left, top, edge, edge, imagePath);
			
		}
		
		
	}
	
	/**
	 * Only the three pure rotations are applied; any other orientation value, a missing tag or an
	 * unreadable file leaves the bitmap as decoded. EXIF is read from imagePath, so for a Uri
	 * source it depends on the path found in the media store query. Rotating with createBitmap
	 * sizes the result to the rotated bounds, so a 90 or 270 degree turn swaps width and height.
	 */
	private void applyExifRotation(Bitmap src){
		
		ExifInterface exif;
		int degrees = 0;
		String exifAttribute=null;
		
		try {
			exif = new ExifInterface(imagePath);
			exifAttribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		int exifOrientation = 
		(exifAttribute != null) ? 	Integer.parseInt(exifAttribute) : ExifInterface.ORIENTATION_NORMAL;
		
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;

		if(degrees != 0){
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees, 
					src.getWidth()/2f, 
					src.getHeight()/2f);
			
			orientedBitmap = Bitmap.createBitmap(src, 
									0, 0, 
									src.getWidth(), src.getHeight(), 
									matrix, true);
			
		}else orientedBitmap = src;
		
	}
	
	/**
	 * The media store query turns the Uri into a file path, which the EXIF step needs. The Uri is
	 * then opened twice: once to read only the dimensions and once to decode. A null cursor loads
	 * nothing, and when several rows come back the last row's path is kept.
	 */
	private void loadFromUri(Uri data, final int maxWidth, final int maxHeight){
		Cursor cursor = context.getContentResolver().query(data, 
		new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, 
		null, null, null);
		
		if(cursor != null){
			
			while(cursor.moveToNext()){
				
		        imagePath = cursor.getString(
		        		cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA)			        		
		        		);
		        
			}
			
			cursor.close();
			
			//read image information from uri
			BitmapFactory.Options opt =new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			
			//read image information from stream
			InputStream is = null;				
			int outWidth = 0;
			int outHeight = 0;
			
			try {
				
				is = context.getContentResolver().openInputStream(data);
				BitmapFactory.decodeStream(is, new Rect(-1, -1, -1, -1), opt);
				
				outWidth = opt.outWidth;
				outHeight = opt.outHeight;
				imageWidth = outWidth;
				
			}catch(FileNotFoundException ex){
				ex.printStackTrace();
			}finally{
				if(is!=null)try{is.close();}catch(IOException ex){ex.printStackTrace();}
			}
			
			// Integer division keeps the smaller whole ratio, so a 3000x2000 image in a 1080x1920
			// area gives min(2, 1) = 1. An image smaller than the area, or a failed first open
			// that leaves both sizes at 0, gives 0, which BitmapFactory treats like 1.
			final int sample = Math.min(outWidth/maxWidth, outHeight/maxHeight);
					
			//read image to bitmap
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = sample;
			opt.inPurgeable = true;
		
			is = null;
			try {
				
				is = context.getContentResolver().openInputStream(data);

				sourceBitmap = BitmapFactory.decodeStream(is, new Rect(-1, -1, -1, -1), opt);
				this.applyExifRotation(sourceBitmap);
				
				cropView.setImageBitmap(orientedBitmap);


			}catch(FileNotFoundException ex){
				ex.printStackTrace();
			}finally{
				if(is!=null)try{is.close();}catch(IOException ex){ex.printStackTrace();}
			}
		}
		
		
	}
	
	/**
	 * Same two-pass decode as loadFromUri, reading the file directly and working out the sample
	 * factor the same way.
	 */
	private void loadFromFile(String filepathname, int width, int height){
		
		int sample, avatarWidth, avatarHeight;
				
		//read image information from file
		BitmapFactory.Options opt =new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepathname, opt);
		
		avatarWidth = opt.outWidth;
		avatarHeight = opt.outHeight;
		
		imageWidth = avatarWidth;
		sample = Math.min(avatarWidth/width, avatarHeight/height);
		
		
		//read image to bitmap
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sample;
		opt.inPurgeable = true;
		sourceBitmap = BitmapFactory.decodeFile(filepathname, opt);
		this.applyExifRotation(sourceBitmap);
		
		cropView.setImageBitmap(orientedBitmap);
		
	}
	
	/**
	 * Runs when the dialog is shown, when the crop view may not be measured yet. A zero width or
	 * height falls back to the screen size, so the sample divisions never divide by zero. A bitmap
	 * kept from an earlier show is reused instead of being decoded again.
	 */
	final void setupCropView(){
		
		int width = cropView.getWidth();
		int height = cropView.getHeight();
		
		if(width == 0)
			width =  getResources().getDisplayMetrics().widthPixels;
		
		if(height == 0)
			height = getResources().getDisplayMetrics().heightPixels;
		
		if(orientedBitmap != null){	//found bitmap show directly.
			cropView.setImageBitmap(orientedBitmap);
		}else{
			//load image
			if(imageSource == 1){
				
				loadFromFile(imagePath, width, height);
				
			}else if(imageSource == 2){
					
				loadFromUri(Uri.parse(imageUri), width, height);
			
			}
		}
		
		cropView.setCropMode(2, 2, 1f);
		cropView.setCropSize(imageWidth, 100, 100);
	}
	
	public void setListener(CropResultListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The three branches cover every API level: a light panel below 11, an untitled Holo
		// dialog for 11 to 13, and the device default dialog theme from 14.
		if(Build.VERSION.SDK_INT < 11){
			
			setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel);
			
		}else if(Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 14){
			
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
			
		}else if(Build.VERSION.SDK_INT >= 14){
			
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
			
		}
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// After recreation, the saved source and path replace whatever setArguments set. The
		// bitmaps are not saved, so setupCropView decodes again.
		if(savedInstanceState != null){
			
			imageSource = savedInstanceState.getInt("image_from");
			imagePath = savedInstanceState.getString("image_path");
			if(imageSource == 2)
				imageUri = savedInstanceState.getString("image_uri");
			
		}
		
		View dlgView = LayoutInflater.
				from(context).
				inflate(R.layout.dlg_fragment_edit_avatar_layout, null);
		
		cropView = (CropImage)dlgView.findViewById(R.id.AvatarCropImage);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.text_profile_avatar);
		builder.setView(dlgView);
		builder.setPositiveButton(android.R.string.ok, new AvatarSaveListener(this));
		builder.setNegativeButton(android.R.string.cancel, new AvatarCancelListener(this));
		
		final Dialog dialog = builder.create();
		// Decoding waits for the show listener, so it runs only once the dialog is displayed.
		dialog.setOnShowListener(new AvatarShowListener(this));
		
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {			
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys match the ones read back in onCreateDialog; unlike the arguments, the state
		// stores the Uri under image_uri.
		outState.putInt("image_from", imageSource);
		outState.putString("image_path", imagePath);
		if(imageSource == 2)
			outState.putString("image_uri", imageUri);
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * args must be non-null. A Uri source arrives under the image_path key and is kept in
	 * imageUri.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		imageSource = args.getInt("image_from");
		if(imageSource == 1){
			imagePath = args.getString("image_path");
		}else if(imageSource == 2){
			imageUri = args.getString("image_path");
		}
	}
		
}
