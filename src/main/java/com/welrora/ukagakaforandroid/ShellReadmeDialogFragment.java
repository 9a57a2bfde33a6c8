/*
 * Shows a shell's readme as HTML in a WebView inside an alert dialog with Close and Switch
 * buttons. newInstance stores the readme file and shell id both in fields and in the argument
 * bundle. onSaveInstanceState writes them to the saved state, and onCreateDialog reads them back
 * from there when the fields are null after the fragment is recreated. The Switch button hands
 * shellId to the hosting activity.
 */
package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

public class ShellReadmeDialogFragment extends DialogFragment {
    File readmeFile = null;
    String shellId = null;

    public static ShellReadmeDialogFragment newInstance(File readmeFile, String shellId) {
        ShellReadmeDialogFragment fragment = new ShellReadmeDialogFragment();
        Bundle args = new Bundle();
        args.putString("readmepath", readmeFile.getAbsolutePath());
        args.putString("shellid", shellId);
        fragment.setArguments(args);
        // The fields are set directly as well, so the first onCreateDialog needs no saved state.
        fragment.readmeFile = readmeFile;
        fragment.shellId = shellId;
        fragment.setStyle(0, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are null only on a recreated instance, whose values come from the state saved by
        // onSaveInstanceState.
        if (readmeFile == null) {
            String path = savedInstanceState.getString("readmepath");
            readmeFile = new File(path);
        }

        if (shellId == null) {
            shellId = savedInstanceState.getString("shellid");
        }

        View dlgView = View.inflate(getActivity(), R.layout.installdlg, null);
        WebView webView = (WebView) dlgView.findViewById(R.id.readme_view);
        webView.setWebViewClient(new ReadmeWebViewClient(this));
        // The file's URI is the base URL, so relative links and images in the readme resolve next
        // to the readme file.
        String baseUrl = Uri.fromFile(readmeFile).toString();
        String html = NarUtil.toHtml(readmeFile);
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.new_shell_installed_title);
        builder.setView(dlgView);
        builder.setNegativeButton(R.string.close_btn_text, new CloseClickListener(this));
        builder.setPositiveButton(R.string.switch_to_ghost_btn_text, new GhostSwitchClickListener(this));
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null fields are left out of the saved state rather than stored as null.
        if (readmeFile != null) {
            outState.putString("readmepath", readmeFile.getAbsolutePath());
        }
        if (shellId != null) {
            outState.putString("shellid", shellId);
        }
        super.onSaveInstanceState(outState);
    }
}
