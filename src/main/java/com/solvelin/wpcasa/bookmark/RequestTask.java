/*
 * Posts params[1] to the url in params[0] on a background thread. The reply reaches onPostExecute
 * but goes only to the base AsyncTask implementation, so nothing is shown or stored.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.AsyncTask;

class RequestTask extends AsyncTask{
	
	final BookmarkPreviewActivity activity;
	
    RequestTask(BookmarkPreviewActivity previewActivity)
    {
        super();
        activity = previewActivity;
    }
    
    protected String postRequest(String... param)
    {
        String url = param[0];
        return com.solvelin.lib.util.NetworkUtils.postString(url, param[1]);
    }
    
    protected void handleResult(String s)
    {
        super.onPostExecute(s);
    }

	@Override
	protected Object doInBackground(Object... params)
	{
		return postRequest((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		handleResult((String)result);
	}
}
