/*
 * Shows a full-screen, untitled dialog on a transparent background for one long press, titled with
 * its scope and collision name, whose buttons each send one mouse action for the pressed point.
 * newInstance records scope, collision and x, y. onCreateDialog reads them back from the arguments
 * and attaches a separate listener to each button. Each listener reads the values from this
 * fragment's fields when clicked.
 */
package com.welrora.ukagakaforandroid;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * One button per mouse action. Each listener dismisses the dialog and forwards scope, collision
 * and x, y to UkagakaForAndroid.dispatchMouseEvent with its own event code.
 */
public class LongPressDialog extends DialogFragment {
    /**
     * Package-visible so the listeners can read them at click time; in the arguments bundle x and
     * y sit under the keys primaryId and secondaryId.
     */
    int scope;
    String collision;
    int x;
    int y;

    /**
     * The values live in fields and are also kept in the arguments bundle.
     */
    public static LongPressDialog newInstance(int scope, String collision, int x, int y) {
        LongPressDialog frag = new LongPressDialog();

        Bundle args = new Bundle();
        args.putInt("scope", scope);
        args.putString("collision", collision);
        args.putInt("primaryId", x);
        args.putInt("secondaryId", y);
        frag.setArguments(args);

        // Set directly as well, so the fields hold the values before onCreateDialog rereads the
        // arguments.
        frag.scope = scope;
        frag.collision = collision;
        frag.x = x;
        frag.y = y;

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // When the framework recreates the fragment, only the arguments survive, so the fields are
        // refilled from them; the collision key is the marker that they were written.
        if(args != null && args.containsKey("collision")) {
            scope = args.getInt("scope");
            collision = args.getString("collision");
            x = args.getInt("primaryId");
            y = args.getInt("secondaryId");
        }
        final Dialog dialog = new Dialog(getActivity());
        // Window features have to be requested before setContentView adds the content, so this
        // call must stay ahead of it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_onlongpress);
        // A transparent window background leaves only what the layout itself draws visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Each listener gets this fragment rather than copies of the values, so it dismisses the
        // dialog it was opened from.
        dialog.findViewById(R.id.button_doubleclick).setOnClickListener(new LongPressDoubleClickListener(this));

        dialog.findViewById(R.id.button_stroke).setOnClickListener(new LongPressAction20Listener(this));
        dialog.findViewById(R.id.button_singleclick).setOnClickListener(new LongPressAction30Listener(this));
        dialog.findViewById(R.id.button_cursoron).setOnClickListener(new LongPressAction40Listener(this));
        dialog.findViewById(R.id.button_dragmove).setOnClickListener(new LongPressAction50Listener(this));
        dialog.findViewById(R.id.button_wheelclick).setOnClickListener(new LongPressAction60Listener(this));

        dialog.findViewById(R.id.button_wheelup1).setOnClickListener(new LongPressAction71Listener(this));
        dialog.findViewById(R.id.button_wheelup2).setOnClickListener(new LongPressAction72Listener(this));
        dialog.findViewById(R.id.button_wheelup3).setOnClickListener(new LongPressAction73Listener(this));
        dialog.findViewById(R.id.button_wheelup4).setOnClickListener(new LongPressWheelUp4Listener(this));
        dialog.findViewById(R.id.button_wheelup5).setOnClickListener(new LongPressWheelUp5Listener(this));

        dialog.findViewById(R.id.button_wheeldown1).setOnClickListener(new LongPressWheelDown1Listener(this));
        dialog.findViewById(R.id.button_wheeldown2).setOnClickListener(new LongPressAction82Listener(this));
        dialog.findViewById(R.id.button_wheeldown3).setOnClickListener(new LongPressAction83Listener(this));
        dialog.findViewById(R.id.button_wheeldown4).setOnClickListener(new LongPressAction84Listener(this));
        dialog.findViewById(R.id.button_wheeldown5).setOnClickListener(new LongPressAction85Listener(this));

        dialog.findViewById(R.id.close_button).setOnClickListener(new LongPressCancelListener(this));

        TextView title = (TextView)dialog.findViewById(R.id.title_onlongpress);
        // An empty collision name is shown as the localized "none" text instead of a blank.
        if(collision.equalsIgnoreCase("")) {
            title.setText(getString(R.string.longpressaction_title_scope)+scope+"\n"+
                          getString(R.string.longpressaction_title_collision)+getString(R.string.longpressaction_title_none));
        }else {
            title.setText(getString(R.string.longpressaction_title_scope)+scope+"\n"+
                          getString(R.string.longpressaction_title_collision)+collision);
        }
        return dialog;
    }
}
