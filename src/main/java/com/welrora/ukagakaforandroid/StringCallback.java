/*
 * Callback interface through which a caller is handed one string value.
 */
package com.welrora.ukagakaforandroid;

public interface StringCallback {
    public abstract void onStringReceived(final String s);
}
