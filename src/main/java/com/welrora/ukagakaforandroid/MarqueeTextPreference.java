/*
 * Shows a settings entry whose title may wrap over several lines and uses the small text
 * appearance.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MarqueeTextPreference extends Preference {

	public MarqueeTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextPreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		
		super.onBindView(view);
		 
		// The title view exists only after super.onBindView has inflated and bound the row, so
		// this lookup must follow it.
		TextView textView = (TextView) view.findViewById(android.R.id.title);
		textView.setSingleLine(false);
		textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
	}
	
}
