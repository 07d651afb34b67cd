/*
 * Runs the avatar change as a chain of callbacks. A tap on the avatar opens a content picker, and
 * onActivityResult hands the picked URI to AvatarEditDialog. Its onCropped callback starts
 * AvatarUploadTask, and onAvatarUpdated hides the progress and reports the result. onCreate also
 * starts the profile info fetch, and a change of the like-privacy checkbox sends an update whose
 * answer arrives in onProfileUpdated. The avatar ImageLoader and the local broadcast receiver live
 * from onCreate until onDestroy closes the cache and unregisters the receiver.
 */
package com.solvelin.wpcasa.profile;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.image.ImageCacheConfig;
import com.solvelin.image.ImageCacheFactory;
import com.solvelin.image.ImageLoader;
import com.solvelin.lib.login.LoginActivity;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmark.BookmarkPreviewActivity;

/**
 * The member's own profile: the account info (avatar, email, country, the "keep my likes private"
 * switch) above the public profile with its tabs (ProfileFragment). A tap on the avatar picks a
 * picture from the gallery, AvatarEditDialog crops it square and AvatarUploadTask uploads it.
 */
public class ProfileActivity extends LoginActivity implements CompoundButton.OnCheckedChangeListener,
		CropResultListener, View.OnClickListener {

	String email;
	boolean secretLike;
	String country;
	String avatarUrl;
	TextView emailText;
	TextView countryText;
	CheckBox secretLikeCheckBox;
	ImageView avatarView;
	ImageLoader avatarLoader;
	private ProgressBar avatarProgress;
	private AvatarUpdateReceiver avatarReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_profile);

		emailText = (TextView) findViewById(R.id.profile_email);
		countryText = (TextView) findViewById(R.id.profile_country);
		secretLikeCheckBox = (CheckBox) findViewById(R.id.profile_secret_like);
		avatarView = (ImageView) findViewById(R.id.profile_avatar);
		avatarProgress = (ProgressBar) findViewById(R.id.profile_avatar_progress);
		avatarView.setOnClickListener(this);

		// Built on the application context rather than the activity; its disk cache "avatar" holds
		// up to 1024 * 1024 * 5 = 5,242,880 bytes.
		avatarLoader = new ImageLoader(getApplicationContext());
		avatarLoader.setLoadingImage(R.drawable.ic_menu_login);
		avatarLoader.setFadeIn(false);
		avatarLoader.setImageCache(ImageCacheFactory.create(this, new ImageCacheConfig("avatar", 1024 * 1024 * 5)));

		// Listens for the avatar-invalidate action for as long as the activity lives; onDestroy
		// must unregister it, or the manager keeps a receiver that holds this activity.
		avatarReceiver = new AvatarUpdateReceiver(this);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(avatarReceiver,
				new IntentFilter("com.solvelin.wpcasa.profile.InvalidateAvatar"));

		// Only on first creation: after recreation the fragment manager restores ProfileFragment
		// under the tag "profile" by itself, and replacing it again would throw the restored one
		// away.
		if (savedInstanceState == null) {
			ProfileFragment fragment = new ProfileFragment();
			Bundle args = new Bundle();
			args.putString("user_id", getAccountId());
			args.putString("preview_class", BookmarkPreviewActivity.class.getName());
			args.putString("admob_id", WpcasaApp.getInstance(this).bannerAdUnitId);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.profile_fragment, fragment, "profile").commit();
		} else {
			// A restored dialog is a new instance, so the listener is attached again here;
			// otherwise its crop result would reach no one.
			AvatarEditDialog dialog = (AvatarEditDialog) getSupportFragmentManager().findFragmentByTag("avatar_edit");
			if (dialog != null) {
				dialog.setListener(this);
			}
		}

		// Runs on every creation, recreation included; the cast passes the String array as the
		// varargs array itself rather than as a single element.
		new ProfileInfoTask(this).execute((Object[]) new String[] { "http://api.photo-gallery.example/user/get_profile" });
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(avatarReceiver);
		avatarLoader.closeCache();
		super.onDestroy();
	}

	/**
	 * The avatar: pick a picture from the gallery.
	 */
	@Override
	public void onClick(View v) {
		// Only the avatar view registers this listener; request code 2 must match the check in
		// onActivityResult.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request or a result without a URI leaves the screen as it is.
		if (requestCode == 2 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			AvatarEditDialog dialog = new AvatarEditDialog();
			Bundle args = new Bundle();
			args.putInt("image_from", 2);
			args.putString("image_path", data.getData().toString());
			dialog.setArguments(args);
			dialog.setListener(this);
			dialog.show(getSupportFragmentManager(), "avatar_edit");
		}
	}

	@Override
	public void onCropped(Bitmap bitmap, int left, int top, int width, int height, String imagePath) {
		// The crop rectangle travels as strings, and the upload is named after the account, so
		// account "1001" uploads "1001.jpg".
		new AvatarUploadTask(this, bitmap).execute("http://api.photo-gallery.example/user/update_avatar",
				"" + left, "" + top, "" + width, "" + height, getAccountId() + ".jpg");
	}

	/**
	 * Shows the progress over the avatar while an upload runs.
	 */
	void showAvatarProgress(boolean busy) {
		avatarProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
	}

	void onAvatarUpdated(int resultCode) {
		showAvatarProgress(false);
		// Result code 1 counts as success; any other code shows the failure toast.
		Toast.makeText(this, resultCode == 1 ? R.string.toast_avatar_updated : R.string.toast_avatar_failed,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The field takes the new value at once, before the server has answered.
		secretLike = isChecked;
		// The switch goes to the server as 1 for checked and 0 for unchecked.
		new ProfileFetchTask(this).execute((Object[]) new String[] {
				"http://api.photo-gallery.example/user/update_profile", "secret_like=" + (isChecked ? 1 : 0) });
	}

	void onProfileUpdated(int resultCode, String message) {
		Toast.makeText(this, resultCode == 1 ? R.string.toast_profile_updated : R.string.toast_profile_failed,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
