package com.welrora.ukagakaforandroid;

/**
 * Asks for the URL of a shell archive, as UrlEntryDialog does for a ghost. OK hands the trimmed
 * text to the host activity, which must implement ShellActionListener.
 */
public class ShellUrlDialog extends UrlEntryDialog {

	@Override
	int getTitleId() {
		return R.string.dlg_shell_url_title;
	}

	@Override
	void deliver(String url) {
		((ShellActionListener) getActivity()).downloadShellArchive(url);
	}
}
