/*
 * Headless fragment that starts one background task, chosen by its "tag" argument, and keeps it
 * alive while the activity is recreated. newInstance stores the tag in the arguments, and
 * setArguments copies the tag and arrays into fields. onCreate, which runs after that, passes the
 * string array to the matching task. The activity is bound as a listener in onAttach and dropped
 * in onDetach.
 */
package com.solvelin.wpcasa.bookmark;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class TaskFragment extends Fragment {
	String tag;
	DownloadResultListener downloadCallback;
	ListResultListener listCallback;
	private String[] stringArray;
	@SuppressWarnings("unused")
	private int[] intArray;
	private ImageDownloadTask downloadTask;
	
	public TaskFragment() {		
	}
	
	public static TaskFragment newInstance(String tag, Bundle args) {
		// Writes into the caller's Bundle, so args must not be null, and any "tag" entry already
		// in it is replaced.
		args.putString("tag", tag);
		TaskFragment f = new TaskFragment();
		f.setArguments(args);
		return f;
	}
	
	void removeFragmentByTag(FragmentManager fm, String tag) {
		if (null != fm) {
			if (null != fm.findFragmentByTag(tag)) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fm.findFragmentByTag(tag));
				// Committing with state loss lets the removal go through even after the activity
				// has saved its state.
				ft.commitAllowingStateLoss();
			}
		}
	}
	
	public void setDownloadCallback(DownloadResultListener callback) {
		downloadCallback = callback;
	}
	
	public void setListCallback(ListResultListener callback) {
		listCallback = callback;
	}
	
	public void cancelTask(String task) {
		if (task.equals("download_original")) {
			if (null != downloadTask) {
				// Only a task in RUNNING status is cancelled; a pending task and any other task
				// name are left alone.
				if (downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					downloadTask.cancel(true);
				}
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A callback already set through the setters is kept; the activity is used only when none
		// is set.
		if (activity instanceof DownloadResultListener && downloadCallback == null) {
			downloadCallback = (DownloadResultListener) activity;
		}
		
		if (activity instanceof ListResultListener && listCallback == null) {
			listCallback = (ListResultListener) activity; 
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With the instance retained, onCreate does not run again when the activity is recreated,
		// so each task starts only once for this fragment.
		setRetainInstance(true);
		
		if (null != tag) {
			if (tag.equals("download_original")) {
				if (null != stringArray) {
					downloadTask = new ImageDownloadTask(this);
					downloadTask.execute(stringArray);
				}
			} else if (tag.equals("send_purchase_data")) {
				if (null != stringArray) {
					new PurchaseDataTask(this).execute(stringArray);
				}
			} else if (tag.equals("check_purchase")) {
				if (null != stringArray) {
					new PurchaseCheckTask(this).execute(stringArray);
				}
			} else if (tag.equals("load_nextpage")) {
					if (null != stringArray) {					
						// The first string must be an integer page number, e.g. "2"; otherwise
						// parseInt throws NumberFormatException.
						int page = Integer.parseInt(stringArray[0]);
						
						new BookmarkLoadTask(this, page).execute(stringArray);
					}
			}			
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		if (null != downloadCallback) {
			downloadCallback = null;
		}
		
		if (null != listCallback) {
			listCallback = null;
		}
	}
	
	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
		
		tag = bundle.getString("tag");
		intArray = bundle.getIntArray("int_array");
		stringArray = bundle.getStringArray("string_array");
	}	
}
