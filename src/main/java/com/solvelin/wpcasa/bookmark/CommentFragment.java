/*
 * Shows and posts comments for one wallpaper. setArguments supplies the wallpaper id and whether
 * the input bar is shown, and onAttach stores the activity as context, which onCreate needs to
 * build the avatar image loader and its cache. onCreateView starts with the list hidden and the
 * progress bar showing. onActivityCreated then either reveals comments restored from saved state
 * or starts a network load through CommentListLoader. The comments list is shared state read
 * directly by CommentAdapter, and its contents, the id and the edit flag survive recreation
 * through onSaveInstanceState.
 */
package com.solvelin.wpcasa.bookmark;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelin.image.ImageCacheConfig;
import com.solvelin.image.ImageCacheFactory;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.MemoryUtils;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.bookmarkutils.Comment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CommentFragment extends Fragment implements View.OnClickListener
{
	CommentAdapter adapter;
	Context context;
	ListView commentListView;
	ProgressBar loadingProgressBar;
	TextView infoTextView;
	private boolean showEdit;
	private String wallpaperId;
	ArrayList<Comment> comments;
	private RelativeLayout commentFragmentLayout;
	private RelativeLayout commentLayout;
	private ImageButton sendButton;
	private EditText commentEditText;
    /**
     * Server timestamps are read with this pattern in the device's default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	ImageLoader imageLoader;
	private FragmentActivity activity;

	/**
	 * Turns a server timestamp into a short relative label by comparing calendar fields with now.
	 * The same minute gives the just-now text, and the same hour gives the minute difference
	 * (10:05 read at 10:12 gives 7). The same day gives the hour difference (08:30 read at 10:45
	 * gives 2), and the previous day of the same year gives the yesterday text.
	 */
	final String formatRelativeTime(String timeStr)
	{
	    // Fallback label for every other case: the leading run up to the first space, so a "<date>
	    // <time>" string keeps only its date part.
	    String rst = timeStr.replaceAll("(.[^\\s]*).*", "$1");
		Calendar currTime = Calendar.getInstance();
		Calendar dateTime = Calendar.getInstance();
		Date date = null;

		try {
			date = dateFormat.parse(timeStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		dateTime.setTimeZone(TimeZone.getDefault());
		dateTime.setTime(date);

		if (currTime.get(Calendar.YEAR) == dateTime.get(Calendar.YEAR)) {
			if (currTime.get(Calendar.DAY_OF_YEAR) == dateTime.get(Calendar.DAY_OF_YEAR)) {
				if (dateTime.get(Calendar.HOUR_OF_DAY) == currTime.get(Calendar.HOUR_OF_DAY)) {
				    // ___ mins ago.
					if (currTime.get(Calendar.MINUTE) == dateTime.get(Calendar.MINUTE)) {
					    rst = getString(R.string.text_just_now);
					} else {
					    rst = String.format(getString(R.string.text_min_ago),currTime.get(Calendar.MINUTE) - dateTime.get(Calendar.MINUTE));
					}
				} else {
				    // ___ hours ago.
				    rst = String.format(getString(R.string.text_hour_ago),currTime.get(Calendar.HOUR_OF_DAY) - dateTime.get(Calendar.HOUR_OF_DAY));
				}
			} else {
				// Yesterday.
				if (currTime.get(Calendar.DAY_OF_YEAR) == 1 + dateTime.get(Calendar.DAY_OF_YEAR)) {
				    rst = getString(R.string.text_yestoday);
				}
			}
		} 
		
		return rst;
	}

	public void loadComments()
	{
		String url = "http://api.example/comment/item/" + wallpaperId;
		new CommentListLoader(CommentFragment.this).execute(url);
	}

	public void postComment(String comment)
	{
		// Null or empty text is dropped without a request, and onClick trims first, so
		// whitespace-only input is dropped too.
		if (comment != null && comment.length() > 0) {
			// The task gets the endpoint, the wallpaper id and the text as three positional
			// strings.
			String[] params = new String[] { "http://api.example/comment/add", wallpaperId, comment };
			new CommentSendTask(CommentFragment.this).execute(params);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// A non-empty list at this point came from saved state, so it is shown without a reload,
		// while an empty list triggers a fetch.
		if (comments.size() > 0) {
			loadingProgressBar.setVisibility(View.INVISIBLE);
			infoTextView.setVisibility(View.INVISIBLE);
			adapter.notifyDataSetInvalidated();
			commentListView.setVisibility(View.VISIBLE);
			commentListView.invalidate();
		} else {
			loadComments();
		}
	}

	@Override
	public void onAttach(Activity a)
	{
		super.onAttach(a);
		context = a;
		activity = (FragmentActivity) a;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.CommentSendBtn) {
			// The send button. Send the comment to server.
			String text = commentEditText.getText().toString().trim();
			commentEditText.setText(null);
			postComment(text);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores what onSaveInstanceState wrote under the same keys, and the cast relies on
			// that method having stored an ArrayList.
			comments = (ArrayList<Comment>) savedInstanceState.getSerializable("comment_list");
			showEdit = savedInstanceState.getBoolean("show_edit");
			wallpaperId = savedInstanceState.getString("wallpaper_id");
		}

		// Comments must not stay null, because the adapter and onActivityCreated read it without a
		// check.
		if (comments == null) {
			comments = new ArrayList<Comment>();
		}

		adapter = new CommentAdapter(this);

		// Initialize the ImageLoader.
		imageLoader = new ImageLoader(context);
		imageLoader.setPaused(false);
		imageLoader.setThreadCount(2);

		// Setup the image cache.
		ImageCacheConfig config = new ImageCacheConfig("avatar", 5 * 1024 * 1024);
		// The memory cache scales with the device memory class: a class of 48 gives 1024*1024*48/6
		// = 8388608.
		config.memCacheSize = 1024 * 1024 * MemoryUtils.getMemoryClass(context) / 6;
		imageLoader.setImageCache(ImageCacheFactory.create(activity, config));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_comment_layout, null);
		commentFragmentLayout = (RelativeLayout) v.findViewById(R.id.CommentFragmentLayout);
		// Swallows every touch on the fragment's root, so touches don't reach views underneath.
		commentFragmentLayout.setOnTouchListener(new CommentTouchListener(this));
		commentLayout = (RelativeLayout) v.findViewById(R.id.CommentLayout);

		if (showEdit) {
			commentLayout.setVisibility(View.VISIBLE);
		} else {
			commentLayout.setVisibility(View.INVISIBLE);
		}

		sendButton = (ImageButton) v.findViewById(R.id.CommentSendBtn);
		sendButton.setOnClickListener(this);
		commentEditText = (EditText) v.findViewById(R.id.CommentEditText);
		commentListView = (ListView) v.findViewById(R.id.CommentListView);
		commentListView.setAdapter(adapter);
		commentListView.setVisibility(View.INVISIBLE);
		loadingProgressBar = (ProgressBar) v.findViewById(R.id.CommentLoadingProgressBar);
		loadingProgressBar.setVisibility(View.VISIBLE);
		infoTextView = (TextView) v.findViewById(R.id.CommentInfoTextView);
		infoTextView.setVisibility(View.INVISIBLE);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("show_edit", showEdit);
		outState.putString("wallpaper_id", wallpaperId);
		outState.putSerializable("comment_list", comments);
	}

	@Override
	public void setArguments(Bundle args)
	{
		// Reads the arguments straight into fields, so the bundle must be non-null. When saved
		// state exists, onCreate later replaces these values.
		showEdit = args.getBoolean("show_edit", false);
		wallpaperId = args.getString("wallpaper_id");
	}
}
