/*
 * Binds conversations into list rows that are ordered newest first, grouped under date headers,
 * and shown with a selection check, avatar letter and colour, display name, and blocked or
 * last-active state. Names for phone-number JIDs come from the contact stored for that phone.
 * Blocked and presence state come from the XMPP roster when a connection is set, or else from an
 * asynchronous user lookup. Both addAll overloads and the filter's published results end in
 * sort(), which reorders the items, lifts the "ansa" conversation to the top when it has new
 * messages, sends one change notification and reports the count.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.xmpp.XmppConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

public class ConversationsAdapter extends BaseSelectableAdapter<Conversation> {

    /**
     * getView appends each conversation it binds to this list.
     */
    List<Conversation> collection = new ArrayList<>();
    /**
     * May be null. fillView picks the synchronous roster path when this is set and the
     * asynchronous lookup otherwise. setConnection can replace it later.
     */
    XmppConnection connection;

    public ConversationsAdapter(Context context, XmppConnection con, IAdapterCountListener countListener) {
        // No check-change listener is handed to the base class. Count changes reach countListener
        // at the end of each sort instead.
        super(context, null);
        this.connection = con;
        this.countListener = countListener;
        // Replaces the base filter, so text searches match against conversation JIDs.
        filter = new ConversationsFilter();
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    public class ConversationHolder {
        public LetterImageView avatar;
        public ImageView messageIcon, elementCheck;
        public TextView username, headerText, lastActive, time;
        public View filler, avatarHolder;
        // The conversation the row shows now, so a late lookup for an earlier one is dropped.
        public String jid;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ConversationHolder holder;

        // A new row inflates its layout and keeps its holder as the view tag. A recycled row reads
        // the holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_conversation_ansa, parent, false);

            holder = new ConversationHolder();
            holder.messageIcon = (ImageView) convertView.findViewById(R.id.conversationIcon);
            holder.elementCheck = (ImageView) convertView.findViewById(R.id.elementCheck);
            holder.username = (TextView) convertView.findViewById(R.id.messageFrom);
            holder.avatar = (LetterImageView) convertView.findViewById(R.id.userAvatar);
            holder.headerText = (TextView) convertView.findViewById(R.id.headerTextView);
            holder.filler = convertView.findViewById(R.id.filler);
            holder.lastActive = (TextView) convertView.findViewById(R.id.lastActive);
            holder.time = (TextView) convertView.findViewById(R.id.dateConversation);
            holder.avatarHolder = convertView.findViewById(R.id.elementCheckHolder);
            convertView.setTag(holder);
        } else {
            holder = (ConversationHolder) convertView.getTag();

            // Restores the check-or-avatar state of a recycled row from the selection. fillView
            // applies the same rule again for every row.
            if (!getChecked().contains(getItem(position))) {
                holder.elementCheck.setVisibility(View.GONE);
                holder.avatar.setVisibility(View.VISIBLE);
            } else {
                holder.elementCheck.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.GONE);
            }
        }

        Conversation conv = getItem(position);
        String date = Helper.getDividerForConversations(getContext(), conv.getLastUpdated());

        // The first row always shows its header without the filler. A later row shows a header,
        // with the filler above it, only when its label differs from the row before. For example,
        // labels A, A, B give a header at row 0, none at row 1, and a header with filler at row 2.
        if (position == 0) {
            holder.filler.setVisibility(View.GONE);
            holder.headerText.setText(date);
            holder.headerText.setVisibility(View.VISIBLE);
        }
        else {
            // The previous row's label is recomputed from its lastUpdated value; no stored state
            // is used.
            String prevDate = Helper.getDividerForConversations(getContext(), getItem(position - 1).getLastUpdated());

            if (!TextUtils.equals(prevDate, date)) {
                holder.filler.setVisibility(View.VISIBLE);
                holder.headerText.setText(date);
                holder.headerText.setVisibility(View.VISIBLE);
            } else {
                holder.filler.setVisibility(View.GONE);
                holder.headerText.setVisibility(View.GONE);
            }
        }

        holder.time.setText(Helper.getTime(getContext(), conv.getLastUpdated()));

        // Name, avatar, colour and blocked or presence state are filled by fillView.
        fillView(holder, conv, position);

        collection.add(getItem(position));

        return convertView;
    }

    /**
     * Reuses the holder for this conversation. The order of steps is font and icon, selection,
     * name and letter, colour, then avatar and status from the roster or from an asynchronous
     * lookup.
     */
    public void fillView(ConversationHolder holder, final Conversation conv, int position) {
        // Stored first so that a lookup callback started by an earlier bind of this holder can see
        // the row now shows another conversation.
        holder.jid = conv.getJid();
        if (conv.hasNewMessages()) {
            holder.username.setTypeface(AnsaApplication.getTypeface(getContext().getString(R.string.font_stratum1_bold)));
            holder.messageIcon.setImageResource(R.drawable.icon_messageread);
        } else {
            holder.username.setTypeface(AnsaApplication.getTypeface(getContext().getString(R.string.font_stratum1_medium)));
            holder.messageIcon.setImageResource(R.drawable.icon_messageunread);
        }

        if (getChecked().contains(conv)) {
            holder.avatar.setVisibility(View.GONE);
            holder.elementCheck.setVisibility(View.VISIBLE);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.elementCheck.setVisibility(View.GONE);
        }

        String name;
        char letter;

        // For a phone-number JID without a conversation name, the name is chosen in this order:
        // the stored contact's display name, then the first name, then the raw JID. Only the JID
        // fallback uses '?' as the letter.
        if(Helper.isValidPhoneNumber(conv.getJid())) {
            if (TextUtils.isEmpty(conv.getName())) {
                if(Helper.isValidPhoneNumber(conv.getJid())) {
                        UsersDAO dao = new UsersDAO();
                        VCard ansaContact = dao.getUserFromPhone(conv.getJid());

                        if(ansaContact != null) {
                            if(!TextUtils.isEmpty(ansaContact.getDisplayName())) {
                                letter = ansaContact.getDisplayName().toUpperCase().charAt(0);
                                name = ansaContact.getDisplayName();
                            }else if(!TextUtils.isEmpty(ansaContact.getFirstName())) {
                                letter = ansaContact.getFirstName().toUpperCase().charAt(0);
                                name = ansaContact.getFirstName();
                            }else {
                                letter = '?';
                                name = conv.getJid();
                            }

                        } else {
                            letter = '?';
                            name = conv.getJid();
                        }
                } else {
                    letter = '?';
                    name = conv.getJid();
                }

            } else {
                // The letter is the uppercased first character of the conversation name.
                letter = conv.getName().substring(0, 1).toUpperCase().charAt(0);
                name = conv.getName();
            }


            holder.avatar.setLetter(letter);
        } else {
            // Just put the first letter of the username
            holder.avatar.setLetter(conv.getJid().substring(0, 1).toUpperCase().charAt(0));

            // We will show Ansa on our own
            if(conv.getJid().equals("ansa"))
                name = "Ansa";
            else
                name = conv.getJid();
        }


        // A colour of 0 means none has been assigned yet. The generated colour is written back to
        // the conversation, so rebinding the row keeps the same colour. The previous row's colour
        // is passed in, or 0 for the top row.
        if (conv.getColor() == 0) {
            int prevColor = 0;

            if (position != 0) {
                prevColor = getItem(position - 1).getColor();
            }

            holder.avatar.generateColor(prevColor);
            conv.setColor(holder.avatar.getShapeColor());
        } else {
            holder.avatar.setShapeColor(conv.getColor());
        }

        if(connection != null) {
            // Roster lookups use the long form of the JID.
            RosterEntry entry = connection.getRoster().getEntry(Helper.getLongJid(conv.getJid()));

            // Is this user in the roster?
            if(entry != null) {

                // If the user has blocked us
                if(entry.getGroups().contains(connection.getRoster().getGroup("has_blocked_me"))) {
                    // A contact in the "has_blocked_me" group gets a '?' letter and no image.
                    // Their name is replaced by the blocked text at size 14.
                    holder.avatar.setLetter('?');
                    holder.avatar.setImageDrawable(null);
                } else
                    displayImage(AnsaApplication.getAvatarUriFor(conv.getJid()), holder.avatar);


                if(entry.getGroups().contains(connection.getRoster().getGroup("has_blocked_me"))) {
                    holder.username.setText(getContext().getString(R.string.npt_userblocked));
                    holder.username.setTextSize(14.0f);
                }else {
                    holder.username.setText(name);
                }
            }else {
                displayImage(AnsaApplication.getAvatarUriFor(conv.getJid()), holder.avatar);
                holder.username.setText(name);
            }

            // Last active is shown only for a roster entry in a "Friends" group whose presence is
            // not offline. A missing entry or a missing group hides it.
            RosterGroup friends = connection.getRoster().getGroup("Friends");

            // The contact is not a friend so don't show last active
            if(entry == null || friends == null || !entry.getGroups().contains(friends)) {
                holder.lastActive.setVisibility(View.GONE);
            }else {
                Presence presence = connection.getRoster().getPresence(Helper.getLongJid(conv.getJid()));
                // Show last active only while the contact is not offline
                if (!presence.isOffline()) {
                    holder.lastActive.setVisibility(View.VISIBLE);
                } else {
                    holder.lastActive.setVisibility(View.GONE);
                }
            }
        }else {
            // Without a connection, the name is shown at once and corrected when the lookup
            // returns.
            holder.username.setText(name);

            // A final copy is needed because name is assigned in several branches and cannot be
            // captured by the callback directly.
            final String capturedName = name;
            UsersDAO dao = new UsersDAO();

            dao.getUserAsync(Helper.getShortJid(conv.getJid()), new IAsyncTransactionListener<VCard>() {
                @Override
                public void onTransactionComplete(VCard user) {
                    // Drops the result if the holder has since been bound to another conversation,
                    // so an old lookup cannot overwrite the row.
                    if (!conv.getJid().equals(holder.jid)) {
                        return;
                    }
                    // A null user is shown normally. Only a user whose groups include
                    // "has_blocked_me" gets the blocked look.
                    if(user != null && user.getUserGroups().contains("has_blocked_me")) {
                        holder.avatar.setImageDrawable(null);
                        holder.avatar.setLetter('?');
                        holder.username.setText(getContext().getString(R.string.npt_userblocked));
                    }else {
                        displayImage(AnsaApplication.getAvatarUriFor(conv.getJid()), holder.avatar);
                        holder.username.setText(capturedName);
                    }

                    // There is no roster presence on this path, so last active stays hidden.
                    holder.lastActive.setVisibility(View.GONE);
                }
            });

        }

    }

    @Override
    public void addAll(Collection<? extends Conversation> items) {
        // Sorting after adding keeps the order and notifies the count listener.
        super.addAll(items);
        sort();
    }

    @Override
    public void addAll(Conversation... items) {
        // Same as the collection overload: add, then sort.
        super.addAll(items);
        sort();
    }

    /**
     * Rows already on screen keep their old state until they are bound again.
     */
    public void setConnection(XmppConnection con) {
        connection = con;
    }

    public void sort() {
        // Notification is turned off so the sort and the possible move of "ansa" produce a single
        // refresh at the end.
        setNotifyOnChange(false);

        // Sort by last updated, then by JID
        super.sort(new Comparator<Conversation>() {
            @Override
            public int compare(final Conversation lhs,  Conversation rhs) {

                // rhs is compared against lhs, so the order is descending. For example,
                // lastUpdated 200 comes before 100. On a tie, JIDs are compared in reverse order
                // too.
                int res = Long.valueOf(rhs.getLastUpdated()).compareTo(lhs.getLastUpdated());

                if(res == 0)
                    return rhs.getJid().compareTo(lhs.getJid());

                return res;
            }
        });

        // Find the Ansa conversation
        Conversation to_check = new Conversation("ansa");

        // Get the position
        int position = getPosition(to_check);

        // If it exists and its not the first
        if(position != -1 && position != 0) {
            // The "ansa" conversation moves to the top only when it has new messages. Otherwise it
            // keeps its date position.
            Conversation existing = getItem(position);

            // Remove it and re-insert it at the top
            if(existing.hasNewMessages()) {
                remove(existing);
                insert(existing, 0);
            }
        }

        // The one refresh for all the reordering above.
        notifyDataSetChanged();

        if(countListener != null)
            countListener.onCountChanged(getCount());
    }

    @Override
    public String getIndicatorForPosition(int childposition, int groupposition) {
        return null;
    }

    class ConversationsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<Conversation> tmp = new ArrayList<Conversation>();

            // The query is lowercased, so matching is against lowercase text.
            String match = constraint.toString().toLowerCase();

            // An empty query restores the full original list and clears the filtered flag.
            if(TextUtils.isEmpty(match)) {
                tmp = original;
                isFiltered = false;
            } else {
                for (final Conversation conv : original) {
                    String username = conv.getJid();

                    if (username == null)
                        username = "";

                    // The first test is against the JID as it is; the second is against its
                    // lowercase form. For example, JID "Bob" with query "bo" fails the first test
                    // and matches the second.
                    if (!tmp.contains(conv) && username.contains(match)) {
                        tmp.add(conv);
                    } else if (!TextUtils.isEmpty(username) && username.toLowerCase().contains(match)) {
                        tmp.add(conv);
                    }
                }

                isFiltered = true;
            }

            results.count = tmp.size();
            results.values = tmp;

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The base list is cleared and refilled from the results. sort() then orders it and
            // sends the refresh.
            ArrayList<Conversation> filtered = (ArrayList<Conversation>) results.values;

            if (filtered != null) {
                setNotifyOnChange(false);
                clearSuper();

                for (Conversation p : filtered) {
                    addSuper(p);
                }

                sort();
            }
        }
    }
}
