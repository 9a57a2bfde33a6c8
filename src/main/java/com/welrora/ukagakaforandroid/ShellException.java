/*
 * Checked exception that declares no message or cause constructors.
 */
package com.welrora.ukagakaforandroid;

public class ShellException extends Exception {
}
