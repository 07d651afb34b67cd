// Stand-in for the legacy AdMob SDK's AdView (com.google.ads), which is not served: not the real
// library. It shows a plain placeholder bar and loads nothing.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private final AdSize size;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest request) {
		setMinimumHeight(size.height);
	}
}
