/*
 * WebViewClient with default behavior, installed on the readme WebView of
 * ShellReadmeDialogFragment.
 */
package com.welrora.ukagakaforandroid;

import android.webkit.WebViewClient;

class ReadmeWebViewClient extends WebViewClient {
    final ShellReadmeDialogFragment owner;

    ReadmeWebViewClient(ShellReadmeDialogFragment owner) {
        this.owner = owner;
    }
}
