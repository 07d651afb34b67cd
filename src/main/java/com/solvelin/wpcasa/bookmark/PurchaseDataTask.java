/*
 * Sends purchase details to a server on a background thread and passes the reply to the owning
 * TaskFragment. requestPurchase expects seven strings: url, user id, item type, purchase data,
 * order id, payload and version code. It wraps the last six in a JSON array holding one object and
 * posts that as the form field data. handleResponse reports the reply under the key
 * send_purchase_data and then removes the fragment by its tag.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PurchaseDataTask  extends AsyncTask
{
    final TaskFragment activity;

    PurchaseDataTask(TaskFragment taskfragment)
    {
        super();
        activity = taskfragment;
    }

	protected String requestPurchase(String... params)
	{
		String url = params[0];
		String user_id = params[1];
		String item_type = params[2];
		String purchase_data = params[3];
		String order_id = params[4];
		String payload = params[5];
		String version_code = params[6];
		
		JSONArray array = new JSONArray();
		JSONObject object = new JSONObject();
		try {
			object.put("user_id", user_id);
			object.put("item_type", item_type);
			object.put("purchase_data", purchase_data);
			object.put("order_id", order_id);
			object.put("payload", payload);
			object.put("version_code", version_code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		array.put(object);
		
		
		return com.solvelin.lib.util.NetworkUtils.postString(url, "data="+array.toString());
		
	}
	protected void handleResponse(String s)
	{
		super.onPostExecute(s);
		if (activity.downloadCallback != null)
			activity.downloadCallback.onDownloadResult("send_purchase_data", s);
		activity.removeFragmentByTag(activity.getFragmentManager(), activity.tag);
		
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return requestPurchase((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		handleResponse((String)result);
	}
}
