/*
 * Shows the app's about page in a dialog. It reads the bundled "about.html" asset line by line
 * into a string, renders it in the WebView of the inflated layout, and wraps that view in an
 * AlertDialog whose single button dismisses it.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AboutDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is shared with the install dialog; only its readme_view WebView is used here.
        View dlgView = View.inflate(getActivity(), R.layout.installdlg, null);
        WebView webView = (WebView)dlgView.findViewById(R.id.readme_view);
        String html = "";
        BufferedReader br = null;
        try {
            // Any failure while opening or reading the asset is swallowed, so html stays empty and
            // the dialog shows a blank page instead of failing.
            br = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("about.html"), "UTF-8"));
            StringBuffer sb = new StringBuffer();
            
            while (true) {
                String line = br.readLine();
                if (line == null)
                    break;
                
                sb.append(line).append("\n");
            }
            html = sb.toString();
        }
        catch (Exception e) {
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (Exception e) {
                }
            }
        }

        // The about:blank base URL means relative links or images in the HTML are not resolved
        // against any real location.
        webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.about_title);
        builder.setView(dlgView);

        builder.setPositiveButton(R.string.close_btn_text, new DismissListener(this));

        return builder.create();
    }
}
