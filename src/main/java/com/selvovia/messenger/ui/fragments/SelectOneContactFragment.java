/*
 * Contact picker that returns the tapped contact to the calling activity and closes it. A contact
 * outside the "Friends" group and without request_flag is returned by its TEL field and display
 * name; any other contact is returned by its Jabber ID.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.selvovia.messenger.adapters.BaseContactsAdapter;

import org.jivesoftware.smackx.packet.VCard;

public class SelectOneContactFragment extends ShareContactFragment {

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The list position counts header rows, so they are subtracted first: position 3 with one
        // header gives adapter item 2.
        VCard user = mAdapter.getItem(position - mList.getHeaderViewsCount());
        Intent data = new Intent();
        View viewItem = mList.getChildAt(position - mList.getFirstVisiblePosition());
        BaseContactsAdapter.ViewHolder tag = (BaseContactsAdapter.ViewHolder) viewItem.getTag();
        if (!user.getUserGroups().contains("Friends") && user.getField("request_flag") == null) {
            data.putExtra("jid_key", user.getField("TEL"));
            data.putExtra("display_name", user.getDisplayName());
        } else {
            data.putExtra("jid_key", user.getJabberId());
        }
        // Integer.parseInt throws NumberFormatException if the color field is missing or not a
        // decimal integer.
        data.putExtra("color_key", Integer.parseInt(user.getField("color")));
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
