/*
 * Closes the dialog passed to onClick, whichever button was pressed, so the OK button simply
 * dismisses the info dialog.
 */
package com.solvelin.wpcasa.bookmark;

import android.content.DialogInterface;

class DismissClickListener  implements DialogInterface.OnClickListener{
    
	final  InfoDialogFragment dialog;
	
	DismissClickListener(InfoDialogFragment fragment){
		this.dialog = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
	}
}
