/*
 * Callback through which a dialog reports an index, e.g. from MessageDialogClickListener after OK.
 */
package com.welrora.ukagakaforandroid;

public interface IndexCallback {
    public abstract void onIndexSelected(final int index);
}
