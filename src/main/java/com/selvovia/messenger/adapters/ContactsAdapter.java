/*
 * Backs the contacts list with three sections held in public lists: pending requests, then friends
 * (ansaList), then invites. Positions run across the sections in that order, and getItem,
 * getCount, getPosition and moveContactInSection all use this layout, switching to the inherited
 * filteredList while isFiltered is set. fillHolder and fillHeader choose spacers, section letters,
 * names, status and avatars by checking which list holds a card and the card before it. Requests
 * and invites are re-sorted on each insert, while friends are appended as given.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvovia.messenger.loaders.ContactsLoader;
import com.selvovia.messenger.utils.misc.CollectionUtils;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.OutValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class ContactsAdapter extends BaseContactsAdapter {
    /**
     * Orders cards by a case-insensitive key: the short jid, or the full name when that is empty
     * or whitespace, or the raw jabber id as a last resort. Cards whose key is still empty go
     * after all others, so keys "Bob", "alice" and "" sort as alice, Bob, then the empty one.
     */
    public final static Comparator<VCard> CONTACTS_COMPARATOR = new Comparator<VCard>() {
        @Override
        public int compare(VCard vCard, VCard vCard2) {
            String f1 = Helper.getShortJid(vCard.getJabberId());
            String f2 = Helper.getShortJid(vCard2.getJabberId());
            if (TextUtils.isEmpty(f1) || StringUtils.isWhitespace(f1)) {
                f1 = vCard.getFullName();
            }
            if (TextUtils.isEmpty(f2) || StringUtils.isWhitespace(f2)) {
                f2 = vCard2.getFullName();
            }
            if (TextUtils.isEmpty(f1) || StringUtils.isWhitespace(f1)) {
                f1 = vCard.getJabberId();
            }
            if (TextUtils.isEmpty(f2) || StringUtils.isWhitespace(f2)) {
                f2 = vCard2.getJabberId();
            }
            if (TextUtils.isEmpty(f1)) {
                return TextUtils.isEmpty(f2) ? 0 : 1;
            } else {
                if (TextUtils.isEmpty(f2)) {
                    return -1;
                } else {
                    f1 = f1.toLowerCase();
                    f2 = f2.toLowerCase();
                    return f1.compareTo(f2);
                }
            }
        }
    };


    /**
     * These lists are public and are read directly by the position arithmetic below, so code that
     * changes them outside the add methods also has to keep their order itself.
     */
    public final List<VCard> requestList = new ArrayList<VCard>();
    public final List<VCard> ansaList = new ArrayList<VCard>();
    public final List<VCard> inviteList = new ArrayList<VCard>();

    public ContactsAdapter(Context context) {
        super(context);
    }

    @Override
    public void sort(Comparator<? super VCard> comparator) {
        super.sort(comparator);
    }

    @Override
    public VCard getItem(int position) {
        VCard result = null;
        // Unfiltered positions run through requests, then friends, then invites
        if (position < getCount() && isFiltered) {
            result = filteredList.get(position);
        } else if (position < requestList.size()) {
            result = requestList.get(position);
        } else {
            // For 2 requests, 3 friends and 4 invites, position 6 becomes 4 here and then 1 after
            // subtracting the friends, giving the second invite; a position beyond all three lists
            // returns null.
            position -= requestList.size();
            if (position < ansaList.size()) {
                result = ansaList.get(position);
            } else {
                position -= ansaList.size();
                if (position < inviteList.size()) {
                    result = inviteList.get(position);
                }
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        if (!isFiltered) {
            return ansaList.size() + inviteList.size() + requestList.size();
        } else {
            return filteredList.size();
        }
    }

    @Override
    public boolean contains(VCard item) {
        if (!isFiltered) {
            return ansaList.contains(item) ||
                    inviteList.contains(item) ||
                    requestList.contains(item);
        } else {
            return filteredList.contains(item);
        }
    }

    public boolean isInAnsaFriendList(VCard item) {
        return ansaList.contains(item);
    }

    @Override
    public void fillHolder(final ViewHolder holder, final VCard vCard, int position) {
        // A card counts as blocked when its user groups include has_blocked_me, and as online only
        // when its isOnline field parses as true, so a missing field means offline.
        boolean is_blocked = vCard.getUserGroups().contains("has_blocked_me");
        boolean is_online;
        if (vCard.getField("isOnline") != null && Boolean.parseBoolean(vCard.getField("isOnline"))) {
            is_online = true;
        } else {
            is_online = false;
        }
        String name = vCard.getDisplayName();
        String shortJid = Helper.getShortJid(vCard.getJabberId());
        // Invites get no short jid, so their username line stays hidden, and without an avatar URI
        // getAvatarApi receives null.
        if (inviteList.contains(vCard)) {
            shortJid = null;
        }
        View preFiller = holder.filler;
        // A spacer appears above the first friend or invite that follows a request, and above the
        // first invite that follows a friend, separating the sections; the first row never has
        // one.
        if (position == 0) {
            preFiller.setVisibility(View.GONE);
        } else {
            VCard preVCard = getItem(position - 1);
            if (requestList.contains(preVCard)) {
                if (ansaList.contains(vCard) || inviteList.contains(vCard)) {
                    preFiller.setVisibility(View.VISIBLE);
                } else {
                    preFiller.setVisibility(View.GONE);
                }
            } else {
                if (ansaList.contains(preVCard) && inviteList.contains(vCard)) {
                    preFiller.setVisibility(View.VISIBLE);
                } else {
                    preFiller.setVisibility(View.GONE);
                }
            }
        }
        // Blocked contacts show a fixed string resource instead of a name; otherwise the display
        // name is shown with the short jid below it, or the short jid alone when there is no
        // display name.
        if (is_blocked) {
            holder.name.setText(getContext().getString(2131230873));
            holder.username.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(name)) {
            holder.name.setText(name);
            if (TextUtils.isEmpty(shortJid)) {
                holder.username.setVisibility(View.GONE);
            } else {
                holder.username.setText(shortJid);
                holder.username.setVisibility(View.VISIBLE);
            }
        } else {
            holder.name.setText(shortJid);
            holder.username.setVisibility(View.GONE);
        }
        holder.requestStatus.setVisibility(View.GONE);
        holder.status.setVisibility(View.GONE);
        // The online indicator is never shown for requests.
        if (!requestList.contains(vCard)) {
            if (is_online) {
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }
        }
        // The name block is re-anchored on every bind because a recycled row may still have the
        // anchor set by the request-icon branch below.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameHolder.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, 2131558676);
        holder.nameHolder.setLayoutParams(params);
        // A non-empty request_flag shows one of two request icons, depending on whether it parses
        // as true, and moves the name block to sit left of that icon instead.
        if (!(TextUtils.isEmpty(vCard.getField("request_flag")))) {
            if (Boolean.valueOf(vCard.getField("request_flag"))) {
                holder.requestStatus.setVisibility(View.VISIBLE);
                holder.requestStatus.setImageDrawable(getContext().getResources().getDrawable(2130838570));
            } else {
                holder.requestStatus.setVisibility(View.VISIBLE);
                holder.requestStatus.setImageDrawable(getContext().getResources().getDrawable(2130838555));
            }
            params.addRule(RelativeLayout.LEFT_OF, 2131558692);
            holder.nameHolder.setLayoutParams(params);
        }
        if (is_blocked) {
            holder.avatar.setLetter('?');
            holder.avatar.setImageDrawable(null);
        } else {
            String letter;
            // The section index passed here is 0 for requests, 1 for friends and 2 for invites;
            // the returned string must be non-empty, since its first character becomes the avatar
            // letter.
            if (inviteList.contains(vCard)) {
                letter = getIndicatorForPosition(position, 2);
            } else if (requestList.contains(vCard)) {
                letter = getIndicatorForPosition(position, 0);
            } else {
                letter = getIndicatorForPosition(position, 1);
            }
            holder.avatar.setLetter(letter.charAt(0));
            if (!TextUtils.isEmpty(vCard.getAvatarUri())) {
                if (vCard.getAvatarUri().startsWith("drawable://")) {
                    holder.avatar.setImageDrawable(getContext().getResources().getDrawable(Integer.valueOf(vCard.getAvatarUri().replace("drawable://", ""))));
                } else {
                    Uri vCardAvatarUri = Uri.parse(vCard.getAvatarUri());
                    displayImage(vCardAvatarUri.toString(), holder.avatar);
                }
            } else {
                String url = Helper.getAvatarApi(shortJid);
                displayImage(url, holder.avatar);
            }
        }
    }

    @Override
    protected void fillHeader(ViewHolder holder, int position) {
        // Letter headers only mark friends: the first friend after the requests, or at position 0,
        // always gets one, and later friends get one when their letter differs from the previous
        // row's. The visibility is also stored in headerVisibility next to the view's own state.
        String letter = getIndicatorForPosition(position, 0);
        VCard vCard = getItem(position);
        if (position > 0) {
            String preLetter = getIndicatorForPosition(position - 1, 0);
            VCard preVCard = getItem(position - 1);
            if (requestList.contains(preVCard)) {
                if (ansaList.contains(vCard)) {
                    holder.header.setText(letter);
                    holder.headerVisibility = View.VISIBLE;
                    holder.header.setVisibility(View.VISIBLE);
                } else {
                    holder.headerVisibility = View.GONE;
                    holder.header.setVisibility(View.GONE);
                }
            } else if (ansaList.contains(preVCard) && inviteList.contains(vCard)) {
                holder.headerVisibility = View.GONE;
                holder.header.setVisibility(View.GONE);
            } else {
                if (!TextUtils.equals(letter, preLetter)) {
                    holder.header.setText(letter);
                    holder.headerVisibility = View.VISIBLE;
                    holder.header.setVisibility(View.VISIBLE);
                } else {
                    holder.headerVisibility = View.GONE;
                    holder.header.setVisibility(View.GONE);
                }
            }
        } else {
            if (ansaList.contains(vCard)) {
                holder.header.setText(letter);
                holder.header.setVisibility(View.VISIBLE);
                holder.headerVisibility = View.VISIBLE;
            } else {
                holder.headerVisibility = View.GONE;
                holder.header.setVisibility(View.GONE);
            }
        }
        // Invites that are in neither other list never get a header, overriding the letter
        // comparison that consecutive invites reach above.
        if (inviteList.contains(vCard) && !requestList.contains(vCard) && !ansaList.contains(vCard)) {
            holder.headerVisibility = View.GONE;
            holder.header.setVisibility(View.GONE);
        }
    }

    /**
     * Matches each request by the short form of its jabber id, not by the card itself.
     */
    public boolean isInRequests(String shortJid) {
        for (int i = 0; i < requestList.size(); i++) {
            String jid = requestList.get(i).getJabberId();
            String phone = Helper.getShortJid(jid);
            if (phone.equals(shortJid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts requests together with friends; invites are excluded.
     */
    public int getFriendsCount() {
        return ansaList.size() + requestList.size();
    }

    /**
     * Friends are appended without sorting, so the friends section keeps insertion order.
     */
    public void addAnsaFriend(VCard object) {
        if (!listContains(ansaList, object)) {
            ansaList.add(object);
        }
    }

    public void addInvite(VCard object) {
        if (!listContains(inviteList, object)) {
            inviteList.add(object);
            // Re-sorting after each insert keeps this section ordered; adding n cards one at a
            // time sorts n times.
            Collections.sort(inviteList, ContactsLoader.CONTACTS_COMPARATOR);
        }
    }

    public void addRequest(VCard object) {
        if (!listContains(requestList, object)) {
            requestList.add(object);
            Collections.sort(requestList, ContactsLoader.CONTACTS_COMPARATOR);
        }
    }

    public void addAllAnsaFriends(Collection<? extends VCard> list) {
        if (list != null) {
            for (VCard object : list) {
                addAnsaFriend(object);
            }
        }
    }

    public void addAllInvite(Collection<? extends VCard> list) {
        if (list != null) {
            for (VCard object : list) {
                addInvite(object);
            }
        }
    }

    public void addAllRequest(Collection<? extends VCard> list) {
        if (list != null) {
            for (VCard object : list) {
                addRequest(object);
            }
        }
    }

    /**
     * Also removes the card from the requests section, and from the filtered results while
     * filtering, so the row disappears whichever list showed it.
     */
    public void removeAnsaFriend(VCard object) {
        ansaList.remove(object);
        requestList.remove(object);
        if (isFiltered) {
            filteredList.remove(object);
        }
    }

    public void removeRequest(VCard object) {
        requestList.remove(object);
        if (isFiltered) {
            filteredList.remove(object);
        }
    }

    /**
     * Re-places a card whose sort key changed. It is taken out of its section, its sorted index is
     * found with the loader comparator, it is reinserted there, and that index plus the sizes of
     * the sections before it is written to position. With 2 requests, a friend that lands at index
     * 3 reports adapter position 5. A card in neither requests nor invites is treated as a friend.
     */
    public void moveContactInSection(VCard vCard, OutValue<Integer> position) {
        int offset = 0;
        List<VCard> list;
        if (inviteList.contains(vCard)) {
            list = inviteList;
            offset = ansaList.size() + requestList.size();
        } else if (requestList.contains(vCard)) {
            list = requestList;
            offset = 0;
        } else {
            list = ansaList;
            offset = requestList.size();
        }
        int startPosition = list.indexOf(vCard);
        list.remove(startPosition);
        position.value = CollectionUtils.getPositionForItem(list, vCard, ContactsLoader.CONTACTS_COMPARATOR);
        list.add(position.value, vCard);
        position.value += offset;
    }

    /**
     * Only the first invite with the same TEL value is removed; a card without a phone removes
     * nothing.
     */
    public void removeInviteByPhone(VCard object) {
        String phone = object.getField("TEL");
        if (!TextUtils.isEmpty(phone)) {
            VCard toRemove = null;
            for (VCard friend : inviteList) {
                String friendPhone = friend.getField("TEL");
                if (TextUtils.equals(friendPhone, phone)) {
                    toRemove = friend;
                    break;
                }
            }
            if (toRemove != null) {
                inviteList.remove(toRemove);
                if (isFiltered) {
                    filteredList.remove(toRemove);
                }
            }
        }
    }

    /**
     * Inverse of getItem. With 2 requests and 3 friends, the second friend is at 3 and the first
     * invite at 5, and a card in no section gives -1.
     */
    @Override
    public int getPosition(VCard item) {
        if (isFiltered) {
            return filteredList.indexOf(item);
        } else {
            int position = -1;
            position = ansaList.indexOf(item);
            if (position > -1) {
                position += requestList.size();
            } else {
                position = requestList.indexOf(item);
                if (position > -1) {
                    return position;
                } else {
                    position = inviteList.indexOf(item);
                    if (position > -1) {
                        position += ansaList.size() + requestList.size();
                    } else {
                        position = -1;
                    }
                }
            }
            return position;
        }
    }

    /**
     * Only the three sections are emptied; filteredList and the filter flag are left as they are.
     */
    @Override
    public synchronized void clear() {
        ansaList.clear();
        inviteList.clear();
        requestList.clear();
    }

    @Override
    protected void fillFound(Collection<VCard> found, String lowerCaseConstraint) {
        // Searches the sections in display order, so matches from requests come before friends,
        // which come before invites.
        List<VCard> usedList = new ArrayList<>();
        usedList.addAll(requestList);
        usedList.addAll(ansaList);
        usedList.addAll(inviteList);
        fillFound(usedList, found, lowerCaseConstraint);
    }
}
