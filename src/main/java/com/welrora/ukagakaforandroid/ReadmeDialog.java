/*
 * Renders a ghost's readme in a WebView inside an alert dialog and gives each of the three buttons
 * its own listener class, each built with this fragment. The readme path and ghost id are saved as
 * "readmepath" and "shellid", so a recreated fragment can rebuild the same dialog.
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

/**
 * Shows a ghost's readme.txt as HTML, with buttons to switch to the ghost, delete it or close.
 * shellId is the ghost ID the buttons act on.
 */
public class ReadmeDialog extends DialogFragment {

	File readmeFile = null;
	String shellId = null;

	public static ReadmeDialog create(File readmeFile, String shellId) {
		ReadmeDialog dialog = new ReadmeDialog();
		dialog.readmeFile = readmeFile;
		dialog.shellId = shellId;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These fields are null only after recreation. Each is restored separately, and new File
		// throws if no path was saved.
		if (readmeFile == null) {
			readmeFile = new File(savedInstanceState.getString("readmepath"));
		}
		if (shellId == null) {
			shellId = savedInstanceState.getString("shellid");
		}
		View dlgView = View.inflate(getActivity(), R.layout.installdlg, null);
		WebView webView = (WebView) dlgView.findViewById(R.id.readme_view);
		webView.setWebViewClient(new ShellWebViewClient(this));
		// The readme's own file URI is the base URL, so relative links and images resolve against
		// its folder. NarUtil.toHtml supplies the markup, which is declared as UTF-8.
		webView.loadDataWithBaseURL(Uri.fromFile(readmeFile).toString(), NarUtil.toHtml(readmeFile), "text/html", "UTF-8", null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.readme_title);
		builder.setView(dlgView);
		builder.setPositiveButton(R.string.switch_to_ghost_btn_text, new ShellInstallClickListener(this));
		builder.setNeutralButton(R.string.delete_btn_text, new ShellUpdateClickListener(this));
		builder.setNegativeButton(R.string.close_btn_text, new DismissClickListener2(this));
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only non-null values are written to the bundle.
		if (readmeFile != null) {
			outState.putString("readmepath", readmeFile.getAbsolutePath());
		}
		if (shellId != null) {
			outState.putString("shellid", shellId);
		}
		super.onSaveInstanceState(outState);
	}
}
