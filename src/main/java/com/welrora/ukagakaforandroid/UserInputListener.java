/*
 * Callbacks for hosts of UserInputDialog2: typed text with its dialog id, or a cancel.
 */
package com.welrora.ukagakaforandroid;

public interface UserInputListener {
	public void onUserInput(String id, String input);
	public void onUserCancel();
}
