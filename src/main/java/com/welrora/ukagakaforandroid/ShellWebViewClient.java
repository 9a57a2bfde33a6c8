/*
 * WebViewClient with default behavior, holding the ReadmeDialog that created it.
 */
package com.welrora.ukagakaforandroid;

import android.webkit.WebViewClient;

class ShellWebViewClient extends WebViewClient {
    final ReadmeDialog owner;

    ShellWebViewClient(ReadmeDialog owner) {
        this.owner = owner;
    }
}
