/*
 * Records the tapped row index in the owning dialog, where the install button later reads it.
 */
package com.welrora.ukagakaforandroid;

import android.content.DialogInterface;

class NarChoiceListener implements DialogInterface.OnClickListener {
    final NarSelectDialog owner;
    NarChoiceListener(NarSelectDialog parent) {
        owner = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.selected = which;
    }
}
