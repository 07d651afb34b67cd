/*
 * Posts a purchase check on a background thread. The request body is the form field "data" holding
 * a one-element JSON array. The raw reply goes to the owning TaskFragment's download callback
 * under the fixed key "check_purchase", after which the fragment is removed.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.AsyncTask;

import com.solvelin.lib.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 구매 여부를 서버로 요청하는 AsyncTask 클래스
 * 
 */
class PurchaseCheckTask extends AsyncTask<String, String, String> {
	final TaskFragment fragment;

	PurchaseCheckTask(TaskFragment fragment) {
		this.fragment = fragment;
	}

	/* 요청내용을 json포맷으로 바꾸고, 데이터 요청 결과를 받아온다. */
	protected String sendPurchaseCheck(String... params) {
		String resultString;
		String requestUrl = params[0];
		String userId = params[1];
		String orderId = params[2];
		String productId = params[3];
		String versionCode = params[4];

		JSONArray requestData = new JSONArray();
		JSONObject testData = new JSONObject();
		try {
			testData.put("user_id", userId);
			testData.put("order_id", orderId);
			testData.put("payload", productId);
			testData.put("version_code", versionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		requestData.put(testData);

		// The reply string, or whatever postString returns on failure, is passed through
		// unchanged.
		resultString = NetworkUtils.postString(requestUrl, "data="
				+ requestData.toString());
		return resultString;
	}

	/* 결과를 콜백으로 전달하고 fragment를 제거 */
	protected void handleResult(String result) {
		super.onPostExecute(result);
		if (fragment.downloadCallback != null) {
			// Unlike ImageDownloadTask, this reports under the literal "check_purchase" rather
			// than the fragment's tag, so the receiver can tell the two results apart.
			fragment.downloadCallback.onDownloadResult(
					"check_purchase", result);
		}
		fragment.removeFragmentByTag(fragment.getFragmentManager(),
				fragment.tag);
	}

	@Override
	protected String doInBackground(String... params) {
		return sendPurchaseCheck(params);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}
}
