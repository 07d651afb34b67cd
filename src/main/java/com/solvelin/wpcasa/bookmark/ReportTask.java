/*
 * Posts a report to a server in the background and shows the outcome as a toast. postRequest sends
 * params[1] to the url in params[0]. showResult takes the JSON object out of the reply and reads
 * result_code and result_msg from it.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.AsyncTask;
import android.widget.Toast;

import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.util.WallpaperUtils;

import org.json.JSONException;
import org.json.JSONObject;

class ReportTask  extends AsyncTask
{
    final BookmarkPreviewActivity activity;

    ReportTask(BookmarkPreviewActivity previewActivity)
    {
        super();
        activity = previewActivity;
    }

    protected String postRequest(String... params)
    {
        String url = params[0];
        String data = params[1];
        return com.solvelin.lib.util.NetworkUtils.postString(url, data);
    }
    
    protected void showResult(String s)
    {
        int errorCode;
        super.onPostExecute(s);
        // Starts at 2, so a reply that can't be parsed ends in the failure toast with an empty
        // message.
        errorCode = 2;
        String errorMsg = "";
        try
        {
            // Drops any text before the first brace; for example, ok{"result_code":1} becomes
            // {"result_code":1}.
            String json = s.replaceAll("[^\\{]*(.*)[^\\}]*", "$1");
            JSONObject jsonobject = new JSONObject(json);
            errorCode = WallpaperUtils.getJsonInt(jsonobject, "result_code");
            errorMsg = WallpaperUtils.getJsonString(jsonobject, "result_msg");
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
        // Only code 1 counts as success; any other code shows the server's result_msg.
        if(errorCode == 1)
        {
            Toast.makeText(activity.getApplicationContext(), R.string.text_report_success, Toast.LENGTH_SHORT).show();
        } else
        {
            Toast.makeText(activity.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }
        return;
    }
    
    @Override
   	protected Object doInBackground(Object... params) {
   		return postRequest((String[])params);
   	}    
    
	@Override
	protected void onPostExecute(Object result) {
		showResult((String) result);
	}
    
}
