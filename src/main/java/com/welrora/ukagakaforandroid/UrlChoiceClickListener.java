/*
 * Click handler for a list of ghost sites: choices 0 to 4 each open a site URL taken from a string
 * resource through the hosting activity. Any other choice shows a not-implemented dialog, and the
 * list dialog is closed after every choice.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class UrlChoiceClickListener implements DialogInterface.OnClickListener{

    final GhostSiteDialogFragment fragment;

    UrlChoiceClickListener(GhostSiteDialogFragment frag){
        this.fragment = frag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The hosting activity must implement UrlOpener, otherwise the cast throws
        // ClassCastException.
        switch(which){
            case 0:
                ((UrlOpener)fragment.getActivity()).openUrl(fragment.getString(R.string.url_ghosttown));
                break;
            case 1:
                ((UrlOpener)fragment.getActivity()).openUrl(fragment.getString(R.string.url_disk2));
                break;
            case 2:
                ((UrlOpener)fragment.getActivity()).openUrl(fragment.getString(R.string.url_uwahyokai));
                break;
            case 3:
                ((UrlOpener)fragment.getActivity()).openUrl(fragment.getString(R.string.url_reviewwiki));
                break;
            case 4:
                ((UrlOpener)fragment.getActivity()).openUrl(fragment.getString(R.string.url_board3));
                break;
            default:
                new NotImplementedDialogFragment().show(fragment.getFragmentManager(), "notimplementedmsg");
                break;
        }
        // Runs after every branch, including the default one, so the list always closes.
        dialog.dismiss();
    }
}
