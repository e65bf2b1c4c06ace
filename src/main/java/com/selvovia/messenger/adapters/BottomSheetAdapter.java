/*
 * Fills rows of the item_base_dialog layout from an array of BottomSheetItem; each row is a
 * TextView showing the item's string resource with its drawable on the left.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.model.BottomSheetItem;

public class BottomSheetAdapter extends ArrayAdapter<BottomSheetItem> {
    public BottomSheetAdapter(final Context context, final BottomSheetItem[] data) {
        super(context, R.layout.item_base_dialog);

        addAll(data);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // ArrayAdapter inflates or reuses the row from the layout given to the constructor. Its
        // text is then replaced with the item's stringId, and the left icon is set from
        // drawableId, with 0 meaning no drawable on the other sides.
        convertView = super.getView(position, convertView, parent);
        final BottomSheetItem modelItem = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_base_dialog, parent, false);

        final TextView textView = (TextView) convertView;
        textView.setText(modelItem.stringId);
        textView.setCompoundDrawablesWithIntrinsicBounds(modelItem.drawableId, 0, 0, 0);

        return convertView;
    }
}
