/*
 * Handles list clicks for an AlertDialogFragment. It dismisses the dialog, then, if a listener is
 * set, reports the tag, the index and selectItems[which].
 */
package com.solvelin.lib.login;

import android.content.DialogInterface;

class ItemClickListener implements DialogInterface.OnClickListener
{
	final AlertDialogFragment owner;
	ItemClickListener(AlertDialogFragment parent)
	{
		owner = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		owner.dismiss();
		if ( owner.listener != null )
		{
			owner.listener.onItemChosen(owner.tag, which, owner.selectItems[which]);
		}
	}
};
