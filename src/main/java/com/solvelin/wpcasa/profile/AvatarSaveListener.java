/*
 * OK-button handler for the avatar crop dialog; it first hands the current crop to the dialog's
 * listener and then closes the dialog.
 */
package com.solvelin.wpcasa.profile;

import android.content.DialogInterface;

class AvatarSaveListener implements android.content.DialogInterface.OnClickListener{

	final AvatarEditDialog dialog;
	
	AvatarSaveListener(AvatarEditDialog dlg){
		dialog = dlg;
	}
		
	@Override
	public void onClick(DialogInterface dlgInterface, int which) {					
		dialog.deliverCroppedImage();
		dialog.dismiss();
	}	
	
}
