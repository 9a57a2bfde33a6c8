/*
 * Edit-text preference that also shows its current text in a widget area beside the title.
 * setValueView updates that display once the row has been bound.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ParamReadableEditTextPreference extends EditTextPreference {

	/**
	 * Stays null until onBindView runs, so setValueView does nothing before then.
	 */
	TextView valueView = null;

	public ParamReadableEditTextPreference(Context context) {
		super(context);
	}

	public ParamReadableEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public void setValueView(String value) {
		if (valueView != null) {
			valueView.setText(value);
		}
	}
	
	@Override
	protected void onBindView(View view) {
		
		super.onBindView(view);
		 
		// The widget layout must define valueView, or the next line throws.
		valueView = (TextView) view.findViewById(R.id.valueView);
		valueView.setText(getText());
	}
	
	@Override
	protected View onCreateView (ViewGroup parent) {
		
		// Must be set before super.onCreateView, which inflates the widget layout into the row.
		setWidgetLayoutResource(R.layout.param_readable_edittext_preference);

		return super.onCreateView(parent);
	}
	

}
