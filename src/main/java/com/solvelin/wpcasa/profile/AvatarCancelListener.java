/*
 * Cancel-button handler for the avatar crop dialog; it closes the dialog without delivering any
 * crop result.
 */
package com.solvelin.wpcasa.profile;

import android.content.DialogInterface;

class AvatarCancelListener implements android.content.DialogInterface.OnClickListener{

	final AvatarEditDialog dialog;
	
	AvatarCancelListener(AvatarEditDialog dlg){
		dialog = dlg;
	}
		
	@Override
	public void onClick(DialogInterface dlgInterface, int which) {					
		dialog.dismiss();
	}	
	
}
