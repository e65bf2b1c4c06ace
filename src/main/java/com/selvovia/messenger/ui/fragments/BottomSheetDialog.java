/*
 * Dialog fragment that shows a fixed list of actions anchored to the bottom of the screen with a
 * slide animation. Tapping a row forwards the click to an optional listener, passing the item's
 * own id as the id argument, and then dismisses the dialog. The listener is set through a
 * chainable setter.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.BottomSheetAdapter;
import com.selvovia.messenger.model.BottomSheetItem;

public class BottomSheetDialog extends DialogFragment {

    private  ListView listView;
    private AdapterView.OnItemClickListener onItemClickListener;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // The style is set in onCreate so it applies when onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheet_Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet, container, false);
        // onCreateView runs before the fragment gives the dialog its content view. That is
        // required for requestFeature, which must come before content is set.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The first constructor argument is the id passed to the listener. Rows appear in array
        // order, so position and id differ; for example, the row at position 1 has id 4.
        BottomSheetItem[] data = {
                new BottomSheetItem(0, R.drawable.ic_action_add_circle, R.string.select_item),
                new BottomSheetItem(4, R.drawable.ic_action_photo, R.string.take_photo),
                new BottomSheetItem(5, R.drawable.ic_action_photo, R.string.secured_photo),
                new BottomSheetItem(1, 2130838565, 2131231129),
                new BottomSheetItem(2, 2130838538, 2131231128)
        };

        BottomSheetAdapter adapter = new BottomSheetAdapter(getActivity(), data);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClickListener != null) {
                    // The id argument is the item's id, not the row id. For example, tapping
                    // position 2 reports id 5.
                    onItemClickListener.onItemClick(parent, view, position, ((BottomSheetItem) parent.getAdapter().getItem(position)).id);
                }
                // The dialog closes on every tap, with or without a listener.
                dismiss();
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.BottomSheetAnimation;
        // The dialog can be closed with back or by touching outside the sheet.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public BottomSheetDialog setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        // The listener lives only in this field, so it must be set again if the fragment is
        // recreated. The method returns this for chaining.
        this.onItemClickListener = onItemClickListener;
        return this;
    }
}
