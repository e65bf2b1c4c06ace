/*
 * Shows contacts held as VCard objects, each with an avatar, a name, a username subtitle and a
 * letter header at the start of each run of equal letters. getView builds or reuses a row holder
 * and gives each card a stable avatar color. fillHolder then binds the avatar, the texts and the
 * header, and fillHeader applies the header rule again. Search goes through ContactsFilter, which
 * asks the subclass's fillFound for matches and publishes them into filteredList together with the
 * isFiltered flag. Subclasses supply the searched list through fillFound and may swap the row
 * layout through getViewId.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.utils.misc.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public abstract class BaseContactsAdapter extends BaseSelectableAdapter<VCard> {
    public BaseContactsAdapter(final Context context) {
        // A null listener makes the parent use its do-nothing stub; the filter is set here so that
        // getFilter() returns a ContactsFilter for every subclass.
        super(context, null);
        filter = new ContactsFilter();
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById; color and
     * headerVisibility record what was last applied to the row.
     */
    public static class ViewHolder {
        public LetterImageView avatar;
        public CheckBox checkBox;
        public TextView name;
        public TextView username;
        public ImageView status;
        public ImageView requestStatus;
        public TextView header;
        public int headerVisibility;
        public View nameHolder;
        public View filler;
        public int color;
        public ImageView elementChecked;
        public View avatarHolder;
    }

    /**
     * Subclasses override this to use another row layout; getView looks up the same view ids in
     * it, and ids the layout lacks come back null.
     */
    protected int getViewId() {
        return R.layout.item_contact_new;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        // New row: inflate it, look up every child view once and keep them in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(getViewId(), parent, false);
            holder = new ViewHolder();

            holder.elementChecked = (ImageView) convertView.findViewById(R.id.element_checked);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.username = (TextView) convertView.findViewById(R.id.subtitle);
            holder.avatar = (LetterImageView) convertView.findViewById(R.id.avatar);
            holder.header = (TextView) convertView.findViewById(R.id.header);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
            holder.status = (ImageView) convertView.findViewById(R.id.status_image_view);
            holder.requestStatus = (ImageView) convertView.findViewById(R.id.request_image_view);
            holder.nameHolder = convertView.findViewById(R.id.name_holder);
            holder.filler = convertView.findViewById(R.id.filler);
            holder.avatarHolder = convertView.findViewById(R.id.avatar_holder);

            convertView.setTag(holder);
        }
        else {
            // Recycled row: its previous state is reset before fillHolder rebinds it. The status
            // icons are hidden only when this adapter is a ContactsAdapter, and the check mark or
            // the avatar is shown depending on whether this position's item is in the checked
            // list.
            holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                Log.d("baseContacts", "holder is null");
            }
            if (holder.elementChecked == null) {
                Log.d("baseContacts", "element checked null");
            }
            Log.d("baseContacts", "current class = " + getClass() + ",count" + getCount());
            if (holder.status != null && this instanceof ContactsAdapter) {
                holder.status.setVisibility(View.GONE);
                holder.requestStatus.setVisibility(View.GONE);
            }
            if (holder.elementChecked != null) {
                holder.elementChecked.setVisibility(View.GONE);
                if (!getChecked().contains(getItem(position))){
                    holder.elementChecked.setVisibility(View.GONE);
                    holder.avatar.setVisibility(View.VISIBLE);
                }
                else {
                    holder.elementChecked.setVisibility(View.VISIBLE);
                    holder.avatar.setVisibility(View.GONE);
                }
            }

        }

        // The first row's check mark is set to INVISIBLE here, and fillHolder below sets it again
        // from the checked state.
        if (position==0) {
            if (holder.elementChecked != null) {
                holder.elementChecked.setVisibility(View.INVISIBLE);
            }
        }

        final VCard card = getItem(position);

        // A card without a stored color gets one generated from the previous row's color, or from
        // the view's current color on row 0 or when the previous value does not parse. The result
        // is written back into the card's "color" field so the same card keeps its color on later
        // redraws. For example, if row 3 has no color and row 2 stored one, row 2's parsed value
        // is passed to generateColor.
        if (TextUtils.isEmpty(card.getField("color"))) {
            int prevColor = holder.avatar.getShapeColor();
            if (position != 0)
            {
                final VCard prevCard = getItem(position - 1);
                try {
                    prevColor = Integer.parseInt(prevCard.getField("color"));
                }
                catch (NumberFormatException ignored) {
                }
            }

            holder.avatar.generateColor(prevColor);
            card.setField("color", String.valueOf(holder.avatar.getShapeColor()));
        }
        else {
            // Stored colors were written as decimal strings by the branch above, so they parse
            // back to the same int.
            holder.avatar.setShapeColor(Integer.parseInt(card.getField("color")));
        }
        holder.color = holder.avatar.getShapeColor();

        // fillHolder binds the content, and fillHeader then sets the header a second time using
        // the same rule.
        fillHolder(holder, card, position);

        fillHeader(holder, position);
        return convertView;
    }

    /**
     * Shows the header with the row's letter on row 0 and wherever the letter differs from the
     * previous row's; otherwise it hides the header. For example, rows with letters A, A, B get
     * headers on rows 0 and 2 only. Letters come from getIndicatorForPosition with group 0, so
     * they come from the jabber id and not from the display name.
     */
    protected void fillHeader(final ViewHolder holder,final int position) {
        String currentLetter = getIndicatorForPosition(position, 0);
        if (position > 0)
        {
            final String previousLetter = getIndicatorForPosition(position - 1, 0);
            if (!TextUtils.equals(currentLetter, previousLetter)) {
                holder.header.setText(currentLetter);
                holder.headerVisibility = View.VISIBLE;
                holder.header.setVisibility(View.VISIBLE);
            } else {
                holder.headerVisibility = View.GONE;
                holder.header.setVisibility(View.GONE);
            }
        }
        else {
            holder.header.setText(currentLetter);
            holder.header.setVisibility(View.VISIBLE);
            holder.headerVisibility = View.VISIBLE;
        }

        holder.header.invalidate();
    }

    /**
     * Binds one card into a holder; membership in the checked list decides between the check mark
     * and the avatar.
     */
    public void fillHolder(final ViewHolder holder, final VCard card, final int position) {
        final String nickname = card.getDisplayName();
        final String username = Helper.getShortJid(card.getJabberId());
        final String currentLetter = getIndicatorForPosition(position, 0);

        if (getChecked().contains(card)){
            holder.avatar.setVisibility(View.GONE);
            holder.elementChecked.setVisibility(View.VISIBLE);
        }
        else {
            // Unchecked: the letter is set first as a placeholder, and then an image is loaded
            // over it.
            holder.avatar.setVisibility(View.VISIBLE);
            holder.elementChecked.setVisibility(View.GONE);
            holder.avatar.setLetter(currentLetter.charAt(0));
            if (!TextUtils.isEmpty(card.getAvatarUri())) {
                if (card.getAvatarUri().startsWith("drawable://")) {
                    holder.avatar.setLetter(currentLetter.charAt(0));
                    holder.avatar.setImageDrawable(null);
                }
                else {
                    Uri uri = Uri.parse(card.getAvatarUri());
                    displayImage(uri.toString(), holder.avatar);
                }
            }
            else {
                // Without an avatar URI, the image address is built from the username by
                // Helper.getAvatarApi.
                displayImage(Helper.getAvatarApi(username),holder.avatar);
            }
        }

        // With a display name, the name is the title and the username is the subtitle (hidden when
        // empty); without one, the username becomes the title.
        if (!TextUtils.isEmpty(nickname)) {
            holder.name.setText(nickname);

            if (TextUtils.isEmpty(username)) {
                holder.username.setVisibility(View.GONE);
            }
            else {
                holder.username.setText(username);
                holder.username.setVisibility(View.VISIBLE);
            }
        }
        else {
            holder.name.setText(username);
            holder.username.setVisibility(View.GONE);
        }

        holder.status.setVisibility(View.GONE);

        // Same header rule as fillHeader: show the letter on row 0 or when it changes from the
        // previous row.
        if (position > 0)
        {
            final String previousLetter = getIndicatorForPosition(position - 1, 0);
            if (!TextUtils.equals(currentLetter, previousLetter)) {
                holder.header.setText(currentLetter);
                holder.headerVisibility = View.VISIBLE;
                holder.header.setVisibility(View.VISIBLE);
            } else {
                holder.headerVisibility = View.GONE;
                holder.header.setVisibility(View.GONE);
            }
        }
        else {
            holder.header.setText(currentLetter);
            holder.header.setVisibility(View.VISIBLE);
            holder.headerVisibility = View.VISIBLE;
        }

        holder.header.invalidate();
    }

    @Override
    public String getIndicatorForPosition(final int childposition, final int groupposition) {
        final VCard item = getItem(childposition);
        final String string;
        if (groupposition == 2) {
            string = item.getDisplayName();
        } else {
            string = Helper.getShortJid(item.getJabberId());
        }

        return (TextUtils.isEmpty(string) ? "?" : string.substring(0, 1).toUpperCase());
    }

    /**
     * Follows android.widget.Filter: performFiltering runs off the UI thread and publishResults
     * runs on it.
     */
    class ContactsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(final CharSequence charSequence) {
            final FilterResults oReturn = new FilterResults();
            // The query is lowercased, although matching in fillFound ignores case anyway.
            final String searchString = charSequence.toString().toLowerCase();
            boolean isFiltered = false;

            Log.w(BlockedContactsAdapter.class.getSimpleName(), "search query: " + searchString);
            final List<VCard> filteredList = new ArrayList<VCard>();

            // An empty query leaves isFiltered false with an empty list, so adapters that choose
            // their source by isFiltered go back to the full list.
            if(!TextUtils.isEmpty(searchString)) {
                fillFound(filteredList,searchString);
                isFiltered = true;
            }

            oReturn.count = filteredList.size();
            // The list and the flag travel together in FiltersHolder so that publishResults can
            // apply both at once.
            oReturn.values = new FiltersHolder(isFiltered,filteredList);
            return oReturn;
        }

        @Override
        protected void publishResults(final CharSequence charSequence, final FilterResults filterResults) {
            // filteredList is a final field in the parent, so it is cleared and refilled in place
            // rather than replaced.
            BaseContactsAdapter.this.filteredList.clear();
            final FiltersHolder filtersHolder = (FiltersHolder)filterResults.values;
            BaseContactsAdapter.this.filteredList.addAll(filtersHolder.filteredList);
            BaseContactsAdapter.this.isFiltered = filtersHolder.isFiltered;

            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isFiltered() {
        return isFiltered;
    }

    /**
     * Carries one filtering result from performFiltering to publishResults.
     */
    private class FiltersHolder {
        boolean isFiltered;
        List<VCard> filteredList;

        private FiltersHolder(final boolean isFiltered,final List<VCard> filteredList) {
            this.isFiltered = isFiltered;
            this.filteredList = filteredList;
        }
    }

    protected boolean listContains(final Collection<VCard> list, final VCard object)
    {
        return list.contains(object);
    }

    /*
        methods that should never be called directly!
    */

    @Deprecated
    @Override
    public synchronized void add(final VCard object) {
        super.add(object);
    }

    @Deprecated
    @Override
    public synchronized void addAll(final Collection<? extends VCard> collection) {
        super.addAll(collection);
    }

    @Deprecated
    @Override
    public synchronized void addAll(final VCard... collection) {
        super.addAll(collection);
    }

    @Deprecated
    @Override
    public synchronized void addAll(final Collection<? extends VCard> collection, final boolean distinct) {
        super.addAll(collection, distinct);
    }

    @Deprecated
    @Override
    public synchronized void addAll(final boolean distinct, final VCard... collection) {
        super.addAll(distinct, collection);
    }

    @Deprecated
    @Override
    public synchronized void addSuper(final VCard item) {
        super.addSuper(item);
    }

    @Deprecated
    @Override
    public synchronized void remove(final VCard object) {
        super.remove(object);
    }

    @Deprecated
    @Override
    public void insert(final VCard object, final int index) {
        super.insert(object, index);
    }

    /**
     * Subclasses add the contacts matching searchString to collection, for example by passing
     * their source list to the overload below.
     */
    protected abstract void fillFound(final Collection<VCard> collection,final String searchString);

    /**
     * A contact matches when any space-separated word of its display name, or its lowercased
     * jabber id, starts with searchString ignoring case. Contacts already in collection are not
     * added twice. For example, the display name "Anna Lee" matches "le" through "Lee".
     */
    protected void fillFound(final Collection<VCard> original, final Collection<VCard> collection,final String searchString) {
        for (final VCard contact : original) {
            final String jid = contact.getJabberId();
            final String[] fullName;
            {
                if (TextUtils.isEmpty(contact.getDisplayName())) {
                    fullName = null;
                }
                else {
                    fullName = contact.getDisplayName().split(" ");
                }
            }

            boolean isFound = false;
            if (fullName != null) {
                for (final String name : fullName) {
                    // An empty word, such as one produced by two spaces in a row, never matches.
                    isFound = (!TextUtils.isEmpty(name)) &&
                            (StringUtils.startsWithIgnoreCase(name, searchString));
                    if (isFound) {
                        break;
                    }
                }
            }

            // A null jid becomes "", which never matches.
            final String precessedJid = (jid == null) ? "" : jid.toLowerCase();
            final boolean isByUsername = (!TextUtils.isEmpty(precessedJid))
                    && (StringUtils.startsWithIgnoreCase(precessedJid, searchString));

            final boolean toAdd = !collection.contains(contact) && (isByUsername || isFound);

            if (toAdd) {
                collection.add(contact);
            }
        }
    }
}
