/*
 * Crops a region out of a source bitmap on a background thread, shrinks it to 250x250 when the
 * region is wider than 250 pixels, and uploads it with WallpaperUtils.uploadBitmap. onPreExecute
 * turns on the activity's avatar progress, doInBackground hands off to cropAndUpload, and
 * onPostExecute hands off to broadcastResult, which sends the upload result as a local broadcast.
 * The thumbnail and sourceBitmap fields are shared between the background step and the main-thread
 * step. Both bitmaps are recycled after the broadcast.
 */
package com.solvelin.wpcasa.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.solvelin.wpcasa.util.WallpaperUtils;

class AvatarUploadTask extends AsyncTask<String, Void, String> {
    final ProfileActivity activity;

    Bitmap thumbnail;

    Bitmap sourceBitmap;

    public AvatarUploadTask(ProfileActivity activity, Bitmap source) {

        super();

        this.activity = activity;

        this.sourceBitmap = source;

    }

    /**
     * Expects six params in order: url, x, y, width, height, fileName; a non-numeric coordinate
     * makes Integer.parseInt throw NumberFormatException.
     */
    protected String cropAndUpload(String... params) {

        String url = params[0];

        int x = Integer.parseInt(params[1]);

        int y = Integer.parseInt(params[2]);

        int width = Integer.parseInt(params[3]);

        int height = Integer.parseInt(params[4]);

        String fileName = params[5];

        Bitmap cropped = null;

        // If the source was already recycled, no crop is made and cropped stays null.
        if (!sourceBitmap.isRecycled()) {

            // The region must lie inside the source bitmap.
            cropped = Bitmap.createBitmap(sourceBitmap, x, y, width, height);

        }

        // Only the width is tested, and the scale target is always 250x250: a 400x300 region
        // becomes 250x250, while a 200x300 region is uploaded unscaled.
        if (width > 250) {

            if (cropped != null)
                thumbnail = Bitmap.createScaledBitmap(cropped, 250, 250, false);

        } else {

            thumbnail = cropped;
        }

        // The returned string is the task result that onPostExecute passes to broadcastResult.
        return WallpaperUtils.uploadBitmap(url, "img", fileName, thumbnail);

    }

    protected void broadcastResult(String result) {

        super.onPostExecute(result);

        Intent intent = new Intent("com.solvelin.wpcasa.profile.InvalidateAvatar");

        intent.putExtra("update_avatar_result", result);

        // Receivers of the InvalidateAvatar action read the result from the "update_avatar_result"
        // extra.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);

        // Recycling happens only after the broadcast is sent, and each field is nulled so a later
        // call skips it; when the region was 250 pixels wide or less, the thumbnail is the cropped
        // bitmap itself.
        if (sourceBitmap != null) {

            sourceBitmap.recycle();

            sourceBitmap = null;
        }

        if (thumbnail != null) {

            thumbnail.recycle();

            thumbnail = null;

        }
    }

    @Override
    protected String doInBackground(String... params) {

        return cropAndUpload(params);

    }

    @Override
    protected void onPostExecute(String result) {

        broadcastResult(result);

    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        activity.showAvatarProgress(true);

    }
}
