/*
 * Adapts the contacts list for friend search: a card is found when its Jabber ID starts with the
 * search text, ignoring case. Headers are hidden, and each row is filled from the card's fields. A
 * user with the "has_blocked_me" group gets a fixed name and a '?' avatar. Otherwise the row shows
 * the name, online status, request state and avatar.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvovia.messenger.R;
import com.selvovia.messenger.utils.misc.Helper;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class SearchFriendsAdapter extends ContactsAdapter {

    public SearchFriendsAdapter(Context context) {
        super(context);
    }

    /**
     * Keeps headerVisibility in step with the view, so search rows never show a section header.
     */
    protected void fillHeader(ViewHolder holder, int contactsPosition) {
        holder.headerVisibility = View.GONE;
        holder.header.setVisibility(View.GONE);
    }

    /**
     * Appends matching cards to found and skips cards already there, so repeated calls add no
     * duplicates. A null or empty Jabber ID never matches. For example, search "ann" matches
     * "Anna@host".
     */
    protected void fillFound(Collection<VCard> all, Collection<VCard> found, String search) {
        String lowerCaseName;
        for (VCard fake : all) {
            lowerCaseName = fake.getJabberId();
            lowerCaseName = lowerCaseName == null ? "" : lowerCaseName.toLowerCase();
            if (!found.contains(fake) && !TextUtils.isEmpty(lowerCaseName)
                    && StringUtils.startsWithIgnoreCase(lowerCaseName, search)) {
                found.add(fake);
            }
        }
    }

    /**
     * The name shows the fixed string for a blocked user, else the display name with the short JID
     * beneath, else the short JID alone.
     */
    public void fillHolder(ViewHolder holder, VCard vCard, int position) {
        boolean isIBlocked = vCard.getUserGroups().contains("has_blocked_me");
        boolean isOnline = vCard.getField("isOnline") != null && Boolean.parseBoolean(vCard.getField("isOnline"));
        String username = vCard.getDisplayName();
        String shortJid = Helper.getShortJid(vCard.getJabberId());
        // The filler is shown only when position equals ansaList.size().
        if (position == 0) {
            holder.filler.setVisibility(View.GONE);
        } else if (position == ansaList.size()) {
            holder.filler.setVisibility(View.VISIBLE);
        } else {
            holder.filler.setVisibility(View.GONE);
        }
        if (isIBlocked) {
            holder.name.setText(getContext().getString(2131230873));
            holder.username.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(username)) {
            holder.name.setText(username);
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
        if (isOnline) {
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
        holder.requestStatus.setVisibility(View.GONE);
        holder.requestStatus.setBackgroundResource(2130837569);
        // The name block first sits left of the avatar. When request_flag is set, a second LEFT_OF
        // rule replaces this with request_status.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.nameHolder.getLayoutParams();
        lp.addRule(RelativeLayout.LEFT_OF, R.id.avatar);
        holder.nameHolder.setLayoutParams(lp);
        if (!TextUtils.isEmpty(vCard.getField("request_flag"))) {
            // Boolean.valueOf is true only for "true" in any case, so a value such as "yes" gets
            // the second icon.
            if (Boolean.valueOf(vCard.getField("request_flag"))) {
                holder.requestStatus.setVisibility(View.VISIBLE);
                holder.requestStatus.setImageResource(2130838570);
            } else {
                holder.requestStatus.setVisibility(View.VISIBLE);
                holder.requestStatus.setImageResource(2130838555);
            }
            lp.addRule(RelativeLayout.LEFT_OF, R.id.request_status);
            holder.nameHolder.setLayoutParams(lp);
        }
        if (isIBlocked) {
            holder.avatar.setLetter('?');
            holder.avatar.setImageDrawable(null);
        } else {
            String indicator = getIndicatorForPosition(position, 0);
            // charAt(0) needs a non-empty indicator.
            holder.avatar.setLetter(indicator.charAt(0));
            if (TextUtils.isEmpty(vCard.getAvatarUri())) {
                String avatarApiUrl = Helper.getAvatarApi(shortJid);
                displayImage(avatarApiUrl, holder.avatar);
            } else if (vCard.getAvatarUri().startsWith("drawable://")) {
                String id = vCard.getAvatarUri().replace("drawable://", "");
                holder.avatar.setImageDrawable(getContext().getResources().getDrawable(Integer.valueOf(id)));
            } else {
                Uri avatarUri = Uri.parse(vCard.getAvatarUri());
                displayImage(avatarUri.toString(), holder.avatar);
            }
        }
    }
}
