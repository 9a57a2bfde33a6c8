/*
 * Adapter that shows each label in a row inflated from message_list_layout, applying the text size
 * and color given at construction.
 */
package com.welrora.ukagakaforandroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class MessageListAdapter extends ArrayAdapter  {
    private LayoutInflater inflater;
    private String[] labels = null;
    private int textSize;
    private int textColor;

    public MessageListAdapter(Context context, int textViewResourceId,
            String[] labels, int textSize, int textColor) {
        super(context, textViewResourceId , labels);
        this.inflater = LayoutInflater.from(context);
        this.labels = labels;
        this.textSize = textSize;
        this.textColor = textColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when none is offered for reuse; a recycled row keeps its old text
        // when the label at this position is null or the position is past the array, since the
        // text is then left unset.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.message_list_layout, parent, false);
        }

        if (labels != null && labels.length > position) {
            if (labels[position] != null) {
                TextView tv = (TextView) convertView.findViewById(R.id.list_message_text);
                // setTextSize takes the int as scaled pixels, e.g. 16 means 16sp.
                tv.setTextSize(this.textSize);
                tv.setTextColor(this.textColor);
                tv.setText(labels[position]);
            }
        }

        return convertView;
    }

}
