/*
 * Dialog that lets the user choose a crop rectangle on a wallpaper image, sized to the device's
 * desired wallpaper dimensions. onCreateDialog builds an alert dialog around a CropImage view.
 * onActivityCreated then shows a bitmap this instance already holds, reuses a downloaded file that
 * still exists, or starts a TaskFragment tagged "download_original" to fetch the original;
 * onDownloadResult then decodes that file scaled to the target size. The check box halves or
 * doubles the target width, which changes the crop aspect ratio. OK converts the crop corners to
 * source pixels, posts them to the server and reports them to the host through CropResultListener.
 */
package com.solvelin.wpcasa.bookmark;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.util.CropImage;

import java.io.File;

@SuppressLint("InlinedApi")
public class CropWallpaperDialogFragment extends DialogFragment implements
		CompoundButton.OnCheckedChangeListener, DownloadResultListener {
	private CropImage cropImage;
	private Bitmap bitmap;
	private ProgressBar progressBar;
	private CheckBox wallpaperCheckBox;
	/**
	 * Mirrors the check box. It starts true when the desired wallpaper width is smaller than its
	 * height, and it is passed to the listener as onHome.
	 */
	private boolean checkState;
	/**
	 * Check box enabled state carried across recreation; it stays false until the image has been
	 * shown.
	 */
	private boolean checkEnable;
	/**
	 * Local path of the downloaded original; null until a download succeeds or a saved path is
	 * restored.
	 */
	private String imagePath = null;
	private String imageUrl;
	private String imageId;
	/**
	 * Full-resolution width read from the file header before sampling; setCropSize uses it to
	 * relate the scaled bitmap to the source.
	 */
	private int srcWidth;
	/**
	 * Target width from WallpaperManager; halved while the check box is checked.
	 */
	private int screenWidth;
	private int screenHeight;
	private int oriWidth;
	private int oriHeight;
	private String downloadPath;
	/**
	 * screenWidth / screenHeight; for example, 1080 x 1920 gives 0.5625.
	 */
	private float cropRatio;
	private String catId;
	/**
	 * Set in onAttach only if the activity implements CropResultListener, and cleared in onDetach;
	 * submitCrop does nothing while it is null.
	 */
	private CropResultListener listener;

	/**
	 * w and h are the original image dimensions, and path is the folder the download task saves
	 * into; setArguments reads these same keys back into fields.
	 */
	public static CropWallpaperDialogFragment newInstance(String imageUrl,
			String imageId, int w, int h, String path) {
		CropWallpaperDialogFragment instance = new CropWallpaperDialogFragment();
		Bundle args = new Bundle();
		args.putString("image_url", imageUrl);
		args.putString("image_id", imageId);
		args.putInt("ori_width", w);
		args.putInt("ori_height", h);
		args.putString("download_path", path);
		instance.setArguments(args);
		return instance;
	}

	public CropWallpaperDialogFragment() {
		super();
	}

	/**
	 * Acts only when the crop view is visible, has a drawable with a positive width, and a
	 * listener is attached. CropConfirmClickListener calls it when OK is pressed.
	 */
	final void submitCrop() {
		if (cropImage.isShown() && cropImage.getDrawable() != null
				&& cropImage.getDrawable().getIntrinsicWidth() > 0) {
			if (listener != null) {
				PointF p1 = cropImage.getCropLeftTop();
				PointF p2 = cropImage.getCropRightBottom();
				// The corners are in scaled-bitmap coordinates, and multiplying by the crop scale
				// maps them to source pixels.
				float s = cropImage.getCropScale();
				int x = Math.round(p1.x * s);
				int y = Math.round(p1.y * s);
				// The width and height truncate each corner before subtracting, while x and y
				// round. For p1=(10.6,20.2), p2=(310.9,520.4) and s=2, this gives x=21, y=40,
				// w=(310-10)*2=600 and h=(520-20)*2=1000.
				int w = Math.round(((int) p2.x - (int) p1.x) * s);
				int h = Math.round(((int) p2.y - (int) p1.y) * s);
				String requestUrl = "http://service.example/item/crop";
				// The target size is the current screenWidth, so a checked box sends the halved
				// width; the locale is appended in its toString form.
				String submitValue = "Rootcatid=" + catId + "&id=" + imageId
						+ "&target_width=" + screenWidth + "&target_height="
						+ screenHeight + "&x1=" + x + "&y1=" + y + "&w=" + w
						+ "&h=" + h + "&locale="
						+ getResources().getConfiguration().locale + "&source=3";

				// The request runs asynchronously, and the listener is notified at once without
				// waiting for the server's reply.
				new CropRequestTask(this).execute(requestUrl, submitValue);
				listener.onCropped(x, y, w, h, imagePath, checkState);
			}
		}
	}

	/**
	 * Reuses a TaskFragment already registered under "download_original", so a recreated dialog
	 * attaches to the running download instead of starting a second one; in both cases the
	 * callback is re-pointed at this instance.
	 */
	private void downloadOriginal(String url) {
		TaskFragment taskFragment = (TaskFragment) getFragmentManager()
				.findFragmentByTag("download_original");
		if (taskFragment == null) {
			Bundle args = new Bundle();
			// The array order url, id, folder matches the params order ImageDownloadTask reads.
			args.putStringArray("string_array", new String[] {
					url, imageId, downloadPath });
			taskFragment = TaskFragment.newInstance(
					"download_original", args);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(taskFragment, "download_original");
			// commitAllowingStateLoss lets the add go through even after the activity's state has
			// been saved.
			ft.commitAllowingStateLoss();
		}
		taskFragment.setDownloadCallback(this);
	}

	/**
	 * Decodes in two passes: the first reads only the bounds to pick a sample size, and the second
	 * decodes the sampled bitmap and hands it to the crop view.
	 */
	private void loadScaledBitmap(String filePath, int width, int height) {
		// 이미지 크기 읽기
		BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
		bitmapOption.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bitmapOption); // 옵션만 받아옴.
		final int widthOrg = bitmapOption.outWidth; // 옵션만 받으면 out*가 설정됨.
		final int heightOrg = bitmapOption.outHeight;
		srcWidth = widthOrg;
		int inSampleSize = 1;
		// InSampleSize가 2의 제곱수가 아니면, 내부 permissive decoder에 의해서 적절한 배율로
		// 스케일링

		if (heightOrg > height || widthOrg > width) {
			// The sample is based on the shorter side. For a 4000x3000 file and a 1080x1920
			// target, round(3000/1920)=2, giving 12,000,000/4 = 3,000,000 pixels, which is under
			// the cap of 4,147,200, so 2 is kept.
			if (widthOrg > heightOrg) {
				inSampleSize = Math.round((float) heightOrg / (float) height);
			} else {
				inSampleSize = Math.round((float) widthOrg / (float) width);
			}

			float totalPixels = widthOrg * heightOrg; // 줄어든 이미지에 대해서
														// 어느정도 메모리 여유를 가지고 할당할
														// Threshhold(2배)

			float totalReqPixelsCap = width * height * 2;

			// A rounded sample of 0 makes the quotient infinite, so this loop raises it to at
			// least 1.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++; // sampleSize 설정.
			}

		}

		bitmapOption.inJustDecodeBounds = false;
		bitmapOption.inSampleSize = inSampleSize;
		bitmapOption.inPurgeable = true; // 가비지 컬랙션 자동으로 해줌.
		bitmap = BitmapFactory.decodeFile(filePath, bitmapOption); // 옵션 만큼 줄여서 원하는
																	// 사이즈로 읽음
		cropImage.setImageBitmap(bitmap);
	}

	/**
	 * Removes this dialog fragment; called when the download fails.
	 */
	private void removeSelf() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (ft != null) {
			ft.remove(this);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * The bitmap must be loaded first so that setCropSize sees the srcWidth of this file; only
	 * then are the image revealed and the check box enabled.
	 */
	private void showCroppedImage(String path) {
		loadScaledBitmap(path, screenWidth, screenHeight);
		cropImage.setCropSize(srcWidth, screenWidth, screenHeight);

		progressBar.setVisibility(View.INVISIBLE);
		cropImage.setVisibility(View.VISIBLE);
		wallpaperCheckBox.setEnabled(true);

	}

	@Override
	public void onDownloadResult(String key, String result) {
		// Only results for "download_original" are handled. A null path, which ImageDownloadTask
		// returns when storage is unmounted, space is short or the download fails, shows the
		// low-storage toast and closes the dialog.
		if (key.equals("download_original")) {
			if (result != null) {
				imagePath = result;
				showCroppedImage(imagePath);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.toast_lackof_storage_space, Toast.LENGTH_SHORT)
						.show();
				removeSelf();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The bitmap is non-null only when this instance already decoded it, so it is shown again
		// without any file access.
		if (bitmap != null) {
			cropImage.setImageBitmap(bitmap);
			cropImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			cropImage.setVisibility(View.INVISIBLE);
			// A saved path is reused only if its file still exists; otherwise the original is
			// downloaded again.
			if (imagePath != null) {
				File f = new File(imagePath);
				if (f.exists()) {
					showCroppedImage(imagePath);
				} else {
					downloadOriginal(imageUrl);
				}
			} else {
				downloadOriginal(imageUrl);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof CropResultListener) {
			listener = (CropResultListener) activity;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			screenWidth = screenWidth / 2;
			checkState = true;
		} else {
			screenWidth = screenWidth * 2;
			checkState = false;
		}
		cropRatio = screenWidth / (float) screenHeight;

		cropImage.setCropMode(2, 1, cropRatio);
		cropImage.setCropSize(srcWidth, screenWidth, screenHeight);
	}

	/**
	 * Below API 11 the Light Panel theme is used, API 11 to 13 use the Holo dialog, and API 14 and
	 * up use the DeviceDefault dialog; every level falls into exactly one branch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setStyle(DialogFragment.STYLE_NORMAL,
					android.R.style.Theme_Light_Panel);
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setStyle(DialogFragment.STYLE_NO_TITLE,
					android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setStyle(DialogFragment.STYLE_NO_TITLE,
					android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// When recreated, every field is restored from the saved bundle. On first creation,
		// imageUrl and related fields have already come from setArguments, and only the target
		// size is read here.
		if (savedInstanceState != null) {
			imageUrl = savedInstanceState.getString("image_url");
			imagePath = savedInstanceState.getString("image_path");
			srcWidth = savedInstanceState.getInt("image_srcwidth");
			screenWidth = savedInstanceState.getInt("screen_width");
			screenHeight = savedInstanceState.getInt("screen_height");
			cropRatio = savedInstanceState.getFloat("crop_ratio");
			imageId = savedInstanceState.getString("image_id");
			oriWidth = savedInstanceState.getInt("ori_width");
			oriHeight = savedInstanceState.getInt("ori_height");
			checkState = savedInstanceState.getBoolean("check_state");
			checkEnable = savedInstanceState.getBoolean("check_enable");
			downloadPath = savedInstanceState.getString("download_path");
		} else {
			screenWidth = WallpaperManager.getInstance(getActivity())
					.getDesiredMinimumWidth();
			screenHeight = WallpaperManager.getInstance(getActivity())
					.getDesiredMinimumHeight();
			// For example, a desired size of 1080x1920 gives 0.5625.
			cropRatio = screenWidth / (float) screenHeight;
			if (screenWidth < screenHeight) {
				checkState = true;
			}
		}

		// Sent with each crop request as Rootcatid.
		catId = WpcasaApp.getInstance(getActivity()).getRootCategoryId();
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dlg_fragment_cropimage_layout, null);
		wallpaperCheckBox = (CheckBox) view
				.findViewById(R.id.SetWallpaperCheckBox);
		wallpaperCheckBox.setEnabled(checkEnable);
		// The checked state is set before the listener is attached, so restoring it does not halve
		// screenWidth a second time.
		wallpaperCheckBox.setChecked(checkState);
		wallpaperCheckBox.setOnCheckedChangeListener(this);
		wallpaperCheckBox.setVisibility(View.GONE);
		progressBar = (ProgressBar) view
				.findViewById(R.id.SetWallpaperProgressBar);
		cropImage = (CropImage) view.findViewById(R.id.SetWAllpaperCropImage);
		// The image stays hidden until onActivityCreated or showCroppedImage has a bitmap to
		// display.
		cropImage.setVisibility(View.INVISIBLE);
		cropImage.setCropMode(2, 1, cropRatio);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_set_wallpaper);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok,
				new CropConfirmClickListener(this));
		builder.setNegativeButton(android.R.string.cancel,
				new CropCancelClickListener(this));

		return builder.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bitmap is recycled and the field cleared, so onActivityCreated of any later instance
		// decodes the image again.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels any download task still registered under the shared tag and drops the host
		// listener.
		TaskFragment taskFragment = (TaskFragment) getFragmentManager()
				.findFragmentByTag("download_original");
		if (taskFragment != null) {
			taskFragment.cancelTask("download_original");
		}
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the check box state into the fields before saving; each key here must match what
		// onCreateDialog reads back.
		checkState = wallpaperCheckBox.isChecked();
		checkEnable = wallpaperCheckBox.isEnabled();
		outState.putString("image_url", imageUrl);
		outState.putString("image_path", imagePath);
		outState.putInt("image_srcwidth", srcWidth);
		outState.putInt("screen_width", screenWidth);
		outState.putInt("screen_height", screenHeight);
		outState.putFloat("crop_ratio", cropRatio);
		outState.putString("image_id", imageId);
		outState.putInt("ori_width", oriWidth);
		outState.putInt("ori_height", oriHeight);
		outState.putBoolean("check_state", checkState);
		outState.putBoolean("check_enable", checkEnable);
		outState.putString("download_path", downloadPath);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		imageUrl = args.getString("image_url");
		imageId = args.getString("image_id");
		oriWidth = args.getInt("ori_width");
		oriHeight = args.getInt("ori_height");
		downloadPath = args.getString("download_path");
	}

}
