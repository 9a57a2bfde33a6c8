/*
 * Implemented by activities hosting SelectionDialog; receives the id of the chosen item.
 */
package com.welrora.ukagakaforandroid;

public interface SelectionListener {
	public void onSelected(String item);
}
