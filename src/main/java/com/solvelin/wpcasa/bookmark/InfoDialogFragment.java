/*
 * Shows a dialog with a web page of details for one image. newInstance stores the id under
 * "image_id", and the overridden setArguments copies it into imageId. Saved state carries the id
 * across recreation. onCreateDialog formats the id into a request URL, loads it into a WebView and
 * places that view in an alert dialog with an OK button.
 */
package com.solvelin.wpcasa.bookmark;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvelin.wpcasa.R;

public class InfoDialogFragment extends DialogFragment {
	
	private String imageId;
	private WebView webView;
	
	public static InfoDialogFragment newInstance(String imageId){
		
		InfoDialogFragment fragment = new InfoDialogFragment();
		Bundle args =  new Bundle();
		args.putString("image_id", imageId);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A saved id takes precedence over the argument value, so the same image is shown after
		// the fragment is recreated.
		if(savedInstanceState != null){
			imageId  = savedInstanceState.getString("image_id");
		}
		
		// Reuses the WebView if the dialog is rebuilt on the same instance, taken out of the old
		// dialog first.
		if(webView == null){
			webView = new WebView(getActivity());
		} else if(webView.getParent() != null){
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		
		String urlString = String.format("http://cdn.images.example/item/info?id=%s&mode=web", imageId);
		webView.loadUrl(urlString);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.text_action_info);
		builder.setView(webView);
		builder.setPositiveButton(android.R.string.ok, new DismissClickListener(this));
		
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("image_id", imageId);
		
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		imageId = args.getString("image_id");
	}
	
}
