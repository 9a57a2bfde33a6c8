/*
 * Adapter for FileBrowserDialog's list that builds each row in code rather than from a layout,
 * which is why -1 is passed as the resource id. Each row shows the entry's display name, with a
 * trailing slash for folders.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class FileListAdapter extends ArrayAdapter {
    private List items = null;
    public FileListAdapter(Context context, List items) {
        super(context, -1, items);
        this.items = items;
    }

    public FileEntry getFileEntry(int position) {
        return (FileEntry) items.get(position);
    }

    public Object getItem(int position) {
        return getFileEntry(position);
    }

    @Override
    public View getView(final int position, final View v, final ViewGroup parent) {
        // A new row is a padded LinearLayout holding one white TextView tagged "text"; recycled
        // rows find their TextView again by that tag, so the tag here and the lookup below must
        // match.
        View v2 = v;
        if(v == null) {
            final Context context = getContext();
            final LinearLayout ll = new LinearLayout(context);
            v2 = ll;
            ll.setPadding(10, 15, 10, 15);
            ll.setBackgroundResource(R.drawable.list_style);
            TextView tv = new TextView(context);
            tv.setTag("text");
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(16.0f);
            tv.setPadding(10, 10, 10, 10);
            ll.addView(tv);
        }
        FileEntry fe = (FileEntry)(this.items.get(position));
        final TextView tv = (TextView) v2.findViewWithTag("text");
        if(fe.getFile().isDirectory()) {
            tv.setText(fe.getName2() + "/");
        } else {
            tv.setText(fe.getName2());
        }
        return v2;
    }

}
