/*
 * Shows one of six AlertDialog layouts chosen by an integer type: a message with one, two or three
 * buttons, an item list, a text input, or a spinner with a message. Static factories pack the
 * settings into an argument Bundle, the overridden setArguments copies them straight into fields,
 * onSaveInstanceState writes the same keys out, and onCreateDialog reads them back before building
 * the view and buttons. Each button gets a small listener class that holds this fragment,
 * dismisses it and, for most buttons, reports the dialog tag to an AuthListener. For text input,
 * an OnShowListener ties the OK button to the field's contents.
 */
package com.solvelin.lib.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("InlinedApi")
public class AlertDialogFragment extends DialogFragment {

	/**
	 * General factory for any type; buttonsId names a string-array resource that is read only for
	 * types 2 and 3, and 0 gives type 2 the default Cancel and OK buttons.
	 */
	public static AlertDialogFragment newInstance(String tag, int type, String title, String content, int buttonsId, boolean isCancelable) {
		AlertDialogFragment dialog=new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("dlg_tag", tag);
		bundle.putInt("type", type);
		bundle.putString("title", title);
		bundle.putString("content", content);
		bundle.putInt("buttons_id", buttonsId);
		bundle.putBoolean("cancelable", isCancelable);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Builds a type 5 dialog; the hint travels under the content key, which onCreateDialog turns
	 * into the edit text's hint, and buttonsId is 0 because the Cancel and OK buttons are fixed.
	 */
	public static AlertDialogFragment newInputInstance(String tag, String title, String hint, String editContent, boolean isCancelable, int inputType, int maxLength, int minLength) {
		AlertDialogFragment dialog=new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("dlg_tag", tag);
		bundle.putInt("type", 5);
		bundle.putString("title", title);
		bundle.putString("content", hint);
		bundle.putInt("buttons_id", 0);
		bundle.putBoolean("cancelable", isCancelable);
		bundle.putString("edit_content", editContent);
		bundle.putInt("input_type", inputType);
		bundle.putInt("max_length", maxLength);
		bundle.putInt("min_length", minLength);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Builds a type 6 spinner dialog; the empty title makes onCreateDialog skip setTitle, and the
	 * absent buttons_id key reads back as 0.
	 */
	public static AlertDialogFragment newMessageInstance(String tag, String content, boolean isCancelable) {
		AlertDialogFragment dialog=new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("dlg_tag", tag);
		bundle.putInt("type", 6);
		bundle.putString("title", "");
		bundle.putString("content", content);
		bundle.putBoolean("cancelable", isCancelable);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Type 4; tapping an item is handled by ItemClickListener.
	 */
	public static AlertDialogFragment newListInstance(String tag, String title, String[] selectItems, boolean isCancelable) {
		// Content is empty, so only the title and the item rows show.
		AlertDialogFragment dialog=new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("dlg_tag", tag);
		bundle.putInt("type", 4);
		bundle.putString("title", title);
		bundle.putString("content", "");
		bundle.putStringArray("select_items", selectItems);
		bundle.putBoolean("cancelable", isCancelable);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Package-private so the listener classes can pass it to each AuthListener callback, letting
	 * one listener tell several dialogs apart.
	 */
	String tag;
	// 1: message with OK, 2: message with two buttons, 3: message with three buttons,
	// 4: item list, 5: text input, 6: progress message
	int type;
	private boolean cancelable;
	private int buttonsId;
	private String title;
	private String content;
	private String editContent;
	private int inputType;
	/**
	 * Only tested for being above zero, by InputShowListener, to decide whether OK starts
	 * disabled.
	 */
	int minLength;
	private int maxLength;
	String[] selectItems;
	/**
	 * Filled by setListener or, failing that, by a host activity that implements AuthListener;
	 * null after onDetach, and every listener class that calls it checks for null first.
	 */
	AuthListener listener;
	/**
	 * Created only for type 5 in onCreateDialog; stays null for other types and before the dialog
	 * is built.
	 */
	EditText editText;

	public void setListener(AuthListener listener) {
		this.listener = listener;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // A listener set through setListener wins; the activity is used only when none was set.
        if (activity instanceof AuthListener && listener == null) {
            listener = (AuthListener) activity;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Picks a theme by API level: below 11 a light panel, 11 to 13 Holo, 14 and up device
		// default; set in onCreate so it is in place before onCreateDialog runs.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			setStyle(STYLE_NORMAL, android.R.style.Theme_Light_Panel);
		} else if (android.os.Build.VERSION.SDK_INT > 10 && android.os.Build.VERSION.SDK_INT < 14) {
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
		} else if (android.os.Build.VERSION.SDK_INT >= 14) {
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// On recreation the fields are reread from the state onSaveInstanceState wrote, which for
		// type 5 includes the text typed so far.
		if (savedInstanceState != null) {
			type = savedInstanceState.getInt("type");
			tag = savedInstanceState.getString("dlg_tag");
			title = savedInstanceState.getString("title");
			content = savedInstanceState.getString("content");
			cancelable = savedInstanceState.getBoolean("cancelable");
			buttonsId = savedInstanceState.getInt("buttons_id", 0);
			if (type == 5) {
				editContent = savedInstanceState.getString("edit_content");
				inputType = savedInstanceState.getInt("input_type");
				maxLength = savedInstanceState.getInt("max_length");
				minLength = savedInstanceState.getInt("min_length");
			} else if (type == 4) {
				selectItems = savedInstanceState.getStringArray("select_items");
			}
		}

		// Decides whether the user can cancel the dialog, for example with the back key.
		setCancelable(cancelable);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}

		//only for message
		if (type == 1 || type == 3 || type == 2) {
			builder.setMessage(content);
		} else if (type == 5) {
			LinearLayout layout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels, not density units.
			lp1.setMargins(15, 10, 15, 10);

			editText = new EditText(getActivity());
			editText.setTextSize(20);
			editText.setLayoutParams(lp1);

			// For type 5 the content field holds the hint, not a message.
			if (!TextUtils.isEmpty(content)) {
				editText.setHint(content);
			}
			
			// Prefilled or restored text goes back into the field, so typing survives recreation.
			if (!TextUtils.isEmpty(editContent)) {
				editText.setText(editContent);
			}

			layout.addView(editText, lp1);
			builder.setView(layout);		

		} else if (type == 6) {
			FrameLayout layout = new FrameLayout(getActivity());
	        layout.setPadding(16, 16, 16, 16);

			RelativeLayout relativeLayout = new RelativeLayout(getActivity());

			ProgressBar pb = new ProgressBar(getActivity());
			// A fixed id lets the text view's RIGHT_OF rule point at the spinner.
			pb.setId(1001);
			TextView textView = new TextView(getActivity());
			textView.setText(content);
			textView.setTextSize(15);

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			pb.setLayoutParams(lp1);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(10, 0, 0, 0);
			lp2.addRule(RelativeLayout.CENTER_VERTICAL);
			lp2.addRule(RelativeLayout.RIGHT_OF, pb.getId());
			textView.setLayoutParams(lp2);

			relativeLayout.addView(pb);
			relativeLayout.addView(textView);

			FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// Centers the spinner-and-text row inside the padded frame.
			parent.gravity = Gravity.CENTER;

			layout.addView(relativeLayout, parent);
			
			builder.setView(layout);		

		}

		if (type == 1) {
			builder.setPositiveButton(android.R.string.ok, new DismissClickListener(this));
		} else if (type == 2) {
			if (buttonsId != 0) {
				// The array needs at least two entries: item 0 labels the negative button, which
				// reports onNegativeClick, and item 1 the positive one, which reports
				// onPositiveClick.
				String[] items = getResources().getStringArray(buttonsId);
				builder.setNegativeButton(items[0], new NegativeClickListener(this));
				builder.setPositiveButton(items[1], new PositiveClickListener(this));
			} else {
				builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
				builder.setPositiveButton(android.R.string.ok, new OkClickListener(this));
			}
		} else if (type == 3) {
			if (buttonsId != 0) {
				// Needs at least three entries, in the order negative, neutral, positive.
				String[] items = getResources().getStringArray(buttonsId);
				builder.setNegativeButton(items[0], new NegativeItemListener(this));
				builder.setNeutralButton(items[1], new NeutralClickListener(this));
				builder.setPositiveButton(items[2], new PositiveItemListener(this));
			}
		} else if (type == 4) {
			builder.setItems(selectItems, new ItemClickListener(this));
		} else if (type == 5) {
			// Cancel only dismisses; OK reports the typed text through onResult.
			builder.setNegativeButton(android.R.string.cancel, new CancelDismissListener(this));
			builder.setPositiveButton(android.R.string.ok, new InputConfirmListener(this));
		}

		AlertDialog ret = builder.create();
		// Attached for every type, but InputShowListener acts only for type 5.
		ret.setOnShowListener(new InputShowListener(this));

		return ret;
	}

	@Override
    public void onDetach() {
        super.onDetach();
        // Stops callbacks from reaching an activity that has gone away.
        listener = null;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("dlg_tag", tag);
		outState.putInt("type", type);
		outState.putString("title", title);
		outState.putString("content", content);
		outState.putBoolean("cancelable", cancelable);
		outState.putInt("buttons_id", buttonsId);

		if (type == 5) {
			// If the dialog view was never built, the last stored editContent is saved instead.
			if (editText != null) {
				editContent = editText.getText().toString();
			}
			outState.putString("edit_content", editContent);
			outState.putInt("input_type", inputType);
			outState.putInt("max_length", maxLength);
			outState.putInt("min_length", minLength);
		} else if (type == 4) {
			outState.putStringArray("select_items", selectItems);
		}
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		// Fields are filled as soon as arguments are set, so they are ready before onCreateDialog;
		// args must not be null here.
		type = args.getInt("type");
		tag = args.getString("dlg_tag");
		title = args.getString("title");
		content = args.getString("content");
		cancelable = args.getBoolean("cancelable");
		buttonsId = args.getInt("buttons_id", 0);
		// Input and list extras are read only for their own types; the other types keep default
		// field values.
		if (type == 5) {
			editContent = args.getString("edit_content");
			inputType = args.getInt("input_type");
			maxLength = args.getInt("max_length");
			minLength = args.getInt("min_length");
		} else if (type == 4) {
			selectItems = args.getStringArray("select_items");
		}
	}
}
