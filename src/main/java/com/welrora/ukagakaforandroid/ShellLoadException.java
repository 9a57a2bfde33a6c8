/*
 * Checked exception that wraps a lower-level failure with a message.
 */
package com.welrora.ukagakaforandroid;

public class ShellLoadException extends Exception {
    public ShellLoadException(String msg, Throwable e) {
        super(msg, e);
    }
}
