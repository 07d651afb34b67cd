/*
 * Progress listener that discards every byte count; within this class, the task reference it keeps
 * is never read.
 */
package com.solvelin.wpcasa.uploadimg;

class  NullProgressListener implements ProgressListener {
	final UploadTask task;
	
	NullProgressListener(UploadTask task)
	{
		this.task = task;
	}
	
	@Override
	public void onProgress(long transferedBytes) {
		// byte progress is ignored
	}
}
