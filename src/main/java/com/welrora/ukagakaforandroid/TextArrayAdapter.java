/*
 * ArrayAdapter over strings that shows each item in a TextView built from the given layout.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class TextArrayAdapter extends ArrayAdapter {

	private int layoutResId;

	public TextArrayAdapter(Context context, int layoutResId, String[] items) {
		super(context, layoutResId, items);
		this.layoutResId = layoutResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView view;
		// A recycled view is reused only if it is a TextView. Anything else is replaced by a fresh
		// inflation, whose root must be a TextView for the cast.
		if (convertView == null || !(convertView instanceof TextView)) {
			view = (TextView) TextView.inflate(getContext(), layoutResId, null);
		} else {
			view = (TextView)convertView;
		}
		view.setText((CharSequence)getItem(position));

		return view;
	}
}
