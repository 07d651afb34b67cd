/*
 * Show handler that starts image decoding for the avatar crop dialog only once the dialog is on
 * screen.
 */
package com.solvelin.wpcasa.profile;

import android.content.DialogInterface;

class AvatarShowListener implements DialogInterface.OnShowListener{

	final AvatarEditDialog dialog;
	
	AvatarShowListener(AvatarEditDialog dlg){
		dialog = dlg;
	}
		
	@Override
	public void onShow(DialogInterface arg0) {
		dialog.setupCropView();		
	}

	
}
