/*
 * Lists device contacts as checkable rows for sending invites, with the mode deciding whether
 * phone numbers or e-mail addresses are shown and searched. Rows are grouped by the uppercased
 * first letter of the contact name, and a header appears on the first row of each letter. Clicking
 * a row forwards to its checkbox, and the checkbox toggles the selection through setChecked. The
 * filter matches the name or any phone or address, and publishing the result caps the allowed
 * check count at the filtered size.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.model.LocalContact;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsPhoneAdapter  extends BaseSelectableAdapter<LocalContact> {
    /**
     * 0 selects phone numbers and 1 selects e-mail addresses. Any other value shows and searches
     * by name only.
     */
    private int mMode;

    public InviteContactsPhoneAdapter(Context context, int mode, IOnCheckedChangeListener listener){
        super(context, listener);
        mMode = mode;
        // Installs the filter that matches names plus the field chosen by the mode.
        super.setFilter(new InviteContactsPhoneFilter());
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LocalContact contact = getItem(position);
        BaseContactsAdapter.ViewHolder holder;

        if (convertView == null) {
            // New rows inflate the group-chat row layout and keep a BaseContactsAdapter.ViewHolder
            // as their tag.
            convertView = mInflater.inflate(
                    R.layout.listrow_adapter_create_groupchat,
                    parent, false);

            holder = new BaseContactsAdapter.ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
            holder.username = (TextView) convertView.findViewById(R.id.country);
            holder.name = (TextView) convertView.findViewById(R.id.groupName);
            holder.avatar = (LetterImageView) convertView.findViewById(R.id.userAvatar);
            holder.nameHolder = convertView.findViewById(R.id.nameHolder);

            holder.header = (TextView) convertView.findViewById(R.id.headerTextView);

            convertView.setTag(holder);
        } else {
            holder = (BaseContactsAdapter.ViewHolder) convertView.getTag();
        }

        final BaseContactsAdapter.ViewHolder clickHolder = holder;
        // Keeps the name block to the left of the checkbox.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameHolder.getLayoutParams();

        if(params != null)
            params.addRule(RelativeLayout.LEFT_OF, holder.checkBox.getId());

        holder.checkBox.setVisibility(View.VISIBLE);

        // The avatar letter is the section letter. A contact with an empty name gets '?'.
        String letter = getIndicatorForPosition(position, 0);
        if (TextUtils.isEmpty(letter))
            letter = "?";

        holder.avatar.setLetter(letter.charAt(0));

        // The image is cleared when there is no photo, so a recycled row does not keep the
        // previous contact's picture.
        if (contact.Photo != null) {
            displayImage(contact.Photo.toString(), holder.avatar);
        } else {
            holder.avatar.setImageDrawable(null);
        }

        holder.username.setText(contact.Name);

        // Mode 0 lists phone numbers, mode 1 lists e-mail addresses
        if(mMode == 0)
            setContacts(holder, contact.Phone);
        else if(mMode == 1)
            setContacts(holder, contact.Email);


        // Clicking anywhere on the row runs the checkbox's own click, so both paths share one
        // toggle.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHolder.checkBox.performClick();
            }
        });

        // Rows are recycled, so the checked state is set again from mChecked on every bind.
        holder.checkBox.setChecked(mChecked.contains(contact));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox) v;
                // The box shows whatever setChecked returns, not the value that was requested.
                checkbox.setChecked(setChecked(contact, !mChecked.contains(contact)));
            }
        });

        // The header is shown on the first row and wherever the letter changes. For example, Anna,
        // Alex, Ben give header A at row 0, none at row 1, and B at row 2. The choice is also
        // recorded in headerVisibility.
        String curLetter = getIndicatorForPosition(position, 0);
        if(position > 0) {
            String prevLetter = getIndicatorForPosition(position - 1, 0);

            if (!TextUtils.equals(curLetter, prevLetter)) {
                holder.header.setText(curLetter);
                holder.header.setVisibility(View.VISIBLE);
                holder.headerVisibility = View.VISIBLE;
            } else {
                holder.header.setVisibility(View.GONE);
                holder.headerVisibility = View.GONE;
            }
        } else {
            holder.header.setText(curLetter);
            holder.header.setVisibility(View.VISIBLE);
            holder.headerVisibility = View.VISIBLE;
        }

        return convertView;
    }

    /**
     * Only the first entry is shown. A null or empty list blanks the line.
     */
    private void setContacts(BaseContactsAdapter.ViewHolder holder, List<String> contacts){
        if(contacts != null && contacts.size() > 0)
            holder.name.setText(contacts.get(0));
        else
            holder.name.setText("");
    }

    @Override
    public String getIndicatorForPosition(int childposition, int groupposition) {
        LocalContact item = getItem(childposition);
        if(item == null)
            Crashlytics.log("item is null");

        if(item.Name == null)
            Crashlytics.log("local contact name is null");

        return TextUtils.isEmpty(item.Name) ? "" : item.Name.substring(0, 1).toUpperCase();
    }

    /**
     * Keeps its own isFiltered and copies it to the adapter when results are published.
     */
    public class InviteContactsPhoneFilter extends Filter {

        boolean isFiltered;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            ArrayList<LocalContact> contacts;
            // Only the name is lowercased before comparing. Phone numbers and addresses are
            // compared as stored.
            String match = constraint.toString().toLowerCase();

            // An empty query returns the whole original list unfiltered.
            if (TextUtils.isEmpty(match)) {
                results.values = original;
                results.count = original.size();
                isFiltered = false;
            } else {
                contacts = new ArrayList<LocalContact>();

                String username;

                for (LocalContact contact : original) {
                    if(contact.Name != null && !TextUtils.isEmpty(contact.Name))
                        username = contact.Name.toLowerCase();
                    else
                        username = "";

                    // For example, in mode 0 with query "555", a contact whose name lacks "555"
                    // still matches when any of its phone numbers contains it.
                    if ( (!TextUtils.isEmpty(username) && username.contains(match))
                            || (mMode == 0 && contains(contact.Phone, match))
                            || (mMode == 1 && contains(contact.Email, match)) ) {
                        contacts.add(contact);
                    }
                }

                results.values = contacts;
                results.count = contacts.size();
                isFiltered = true;
            }

            return results;
        }

        /**
         * Returns true on the first non-empty entry that contains the query. A null list or an
         * empty query returns false.
         */
        private boolean contains(List<String> all, String one) {
            boolean has = false;

            if(all == null || TextUtils.isEmpty(one))
                return false;

            for(String p : all) {
                if(!TextUtils.isEmpty(p) && p.contains(one)) {
                    has = true;
                    break;
                }
            }

            return has;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            ArrayList<LocalContact> filtered = (ArrayList<LocalContact>) results.values;

            if (filtered != null) {
                setNotifyOnChange(false);
                clearSuper();

                for (LocalContact p : filtered) {
                    addSuper(p);
                }

                // The number of checks allowed is capped at the number of rows now shown.
                setAllowedCheckCount(filtered.size());

                InviteContactsPhoneAdapter.this.isFiltered = isFiltered;
                // Notification was turned off before the refill, so this is the single refresh.
                notifyDataSetChanged();
            }
        }
    }
}
