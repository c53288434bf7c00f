package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner, which is not rebuilt here: a loaded ad is a plain
 * placeholder that shows the word "Ad".
 */
public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setText("Ad");
	}

	/**
	 * Empty here, while the real banner resumes, pauses and releases its ad loading.
	 */
	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
