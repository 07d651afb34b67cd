package com.solvelin.wpcasa;

import android.content.DialogInterface;

/**
 * Closes the info dialog.
 */
class InfoDialogOkListener implements DialogInterface.OnClickListener {
	InfoDialogOkListener(PreviewActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
