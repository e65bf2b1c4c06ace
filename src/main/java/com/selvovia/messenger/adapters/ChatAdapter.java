/*
 * Feeds chat messages to a RecyclerView, choosing a system, incoming or outgoing layout per row
 * and filling in text or multimedia, avatar, time divider, status icon and expiry timer. Index 0
 * is treated as the latest message. Several fill steps look at the row at position + 1, or
 * position + 2 past a typing row, to decide whether to show a divider or hide a repeated avatar.
 * While the app is in the foreground, binding also marks incoming text messages read and starts
 * their timers. A checked list and one edit position are kept beside the message list, and insert
 * and remove shift the edit position.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.interfaces.GetName;
import com.selvovia.messenger.services.AppFocusService;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.ui.widgets.MultimediaView;
import com.selvovia.messenger.ui.widgets.TimerTextView;
import com.selvovia.messenger.utils.audio.AudioPlaybackHelper;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Status;
import org.jivesoftware.smack.packet.Message.Type;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
    private Context context;
    /**
     * Edit mode highlights only the row whose index equals editPosition; editPosition is -1 when
     * the message passed to setEditMode is not in the list.
     */
    private boolean isInEditMode = false;
    private int editPosition;
    private boolean isOtrMode;
    /**
     * Backing list in display order: index 0 is handled as the latest message, so larger indices
     * are older rows.
     */
    private List<Message> messages;
    /**
     * Messages currently checked; setChecked adds only when the item is absent, and the bulk
     * changeChecked clears this list before rebuilding it.
     */
    private List<Message> mChecked;
    public AudioPlaybackHelper audioPlayback;
    /**
     * Bubble avatar colours; 0 means not yet captured, and fillView then takes the colour from the
     * first bound avatar of that side.
     */
    private int colorRight;
    private int colorLeft;
    /**
     * Gates the insert, remove and clear notifications; nothing in this class changes it from
     * true.
     */
    private boolean notifyOnChange = true;
    /**
     * Supplies the display name used for the avatar letter when the sender address is a phone
     * number.
     */
    private GetName conversation;

    // Option for bubble view listeners
    public interface OnBubbleClickedListener {
        void onBubbleClicked(int position);

        boolean onBubbleLongClicked(int position);
    }

    /**
     * When null, onBindViewHolder attaches no click or long-click listeners to the bubble.
     */
    private OnBubbleClickedListener bubbleListener;

    public ChatAdapter(Context context, BaseSelectableAdapter.IOnCheckedChangeListener checkListener,
                       AudioPlaybackHelper audioPlayback, GetName conversation) {
        super();
        this.context = context;
        this.messages = new ArrayList<Message>();
        this.mChecked = new ArrayList<Message>();
        this.audioPlayback = audioPlayback;
        this.conversation = conversation;
    }

    public int getPosition(Message message) {
        return messages.indexOf(message);
    }

    /**
     * Get the checked items.
     *
     * @return A list filled with the checked items.
     */
    public List<Message> getChecked() {
        return mChecked;
    }

    /**
     * Uncheck all the list items; in other words, clear the checked items list
     * and notify the adapter's observers that the data set has changed.
     */
    public void unCheckAll() {
        changeChecked(null, false, true);
    }

    /**
     * Uncheck all the list items; in other words, clear the checked items list
     * without notifying the adapter's observers.
     */
    public void unCheckAllSilent() {
        changeChecked(null, false, false);
    }

    /**
     * Set an item to the provided state.
     *
     * @param item            The item to be checked/unchecked.
     * @param setChecked      The new state to be set for this item.
     * @param changeDatasetIt If true, a call to {@link #notifyDataSetChanged()}
     *                        is made on this adapter once the check state has changed. Otherwise,
     *                        no call is performed.
     * @return True if a state change has actually occured for the item.
     */
    public boolean setChecked(Message item,
                              boolean setChecked, boolean changeDatasetIt) {
        boolean changed;
        // Acts only when the wanted state differs from the current one, so checking an already
        // checked item adds no duplicate and returns false.
        if (setChecked != mChecked.contains(item)) {
            changeChecked(mChecked, item, setChecked);

            if (changeDatasetIt)
                notifyDataSetChanged();
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Add or remove the specified object from the provided collection.
     *
     * @param <T>           Inferred type of the object being checked/unchecked.
     * @param checkedList   Collection of objects currently checked.
     * @param checkedObject The object which state is to be changed.
     * @param setChecked    New state to be set for this object.
     */
    private static <T> void changeChecked(Collection<T> checkedList,
                                          T checkedObject, boolean setChecked) {
        if (setChecked)
            checkedList.add(checkedObject);
        else
            checkedList.remove(checkedObject);
    }

    /**
     * Check or uncheck all the given items at the provided indices.
     *
     * @param indices           Index of the element in the array adapter provided which
     *                          state is to be changed; if the list is null, then all the items are
     *                          checked/unchecked.
     * @param setChecked        Whether to check or uncheck.
     * @param notifyDatasetChed Whether to notify that the dataset has changed at
     *                          the end of this method; set to false if you call this method from with
     *                          in another class that also notify the changes in the dataset.
     * @return Number of indices processed.
     */
    public int changeChecked(List<Integer> indices, boolean setChecked,
                             boolean notifyDatasetChed) {
        // Counts indices processed, not state changes: unchecking still counts each valid index
        // even though the list was already cleared.
        int checkedCount = 0;

        // Clear the checked list first.
        mChecked.clear();

        int imax;
        if (indices != null) {
            // Iterate only the selected indices if they are provided.
            Message item;
            int i;
            for (Integer integer : indices) {
                i = integer;

                // Out-of-range indices are skipped silently and not counted.
                if ((i < getItemCount()) && (i >= 0)) {
                    item = getItem(i);
                    changeChecked(mChecked, item, setChecked);

                    ++checkedCount;
                }
            }
        } else {
            // Iterate all the elements in the adapter struct.
            imax = getItemCount();

            Message item;
            for (int i = 0; i < imax; ++i) {
                item = getItem(i);
                changeChecked(mChecked, item, setChecked);
                ++checkedCount;
            }
        }

        if (notifyDatasetChed)
            notifyDataSetChanged();
        return checkedCount;
    }

    /**
     * Passing null turns edit mode off, and indexOf then gives -1, so no row matches editPosition.
     */
    public void setEditMode(Message message) {
        setEditMode(message != null);
        this.editPosition = messages.indexOf(message);
    }

    public void setEditMode(boolean mode) {
        this.isInEditMode = mode;
    }

    public boolean isInEditMode() {
        return this.isInEditMode;
    }

    public void onResume(int firstVisibleItem, int lastVisibleItem) {
        // Walks the visible range, stopping at the end of the list or when a bound is -1 (no
        // visible item), so a -1 first position processes nothing.
        for (int x = firstVisibleItem; x <= lastVisibleItem && x < getItemCount() && x != -1; x++) {
            Message msg = getItem(x);
            // Re-runs the read and timer handling for visible rows, since bindings made while the
            // app was in the background skipped it.
            checkReadMessage(msg, msg.getStatus() == Message.Status.DELETED, Helper.isMyObject(msg.getFrom()));
        }
    }

    public void setOtrMode(boolean isOtrMode) {
        this.isOtrMode = isOtrMode;
    }

    public void setColorLeft(int colorLeft) {
        this.colorLeft = colorLeft;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v;
        // View types come from getItemViewType: 1 is system, 0 an incoming message on the left
        // layout, anything else (2) an outgoing message on the right layout.
        if (type == 1)
            v = LayoutInflater.from(context).inflate(R.layout.list_message_system, viewGroup, false);
        else
            v = LayoutInflater.from(context).inflate(type == 0 ? R.layout.list_message_left : R.layout.list_message_right, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        Message msg = getItem(position);
        // A system type wins over the sender check, so a system message from this user still uses
        // the system layout.
        return msg.getType() == Type.system ? 1 : Helper.isMyObject(msg.getFrom()) ? 2 : 0;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final Message item = getItem(position);
        int t = getItemViewType(position);
        if (t == 1) {//system
            viewHolder.isSystem = true;
            fillSystemView(viewHolder, item);
        } else {
            viewHolder.isSystem = false;
            // The latest row receives the item at index 1 as a neighbour so fillView can settle
            // its avatar; every other row passes null.
            if (position == 0 && getItemCount() > 1)
                fillView(viewHolder, item, position, getItem(1));
            else
                fillView(viewHolder, item, position, null);
            // Attaching bubble view listeners
            if (bubbleListener != null) {
                // The listener captures position at bind time, so the index reported is the one
                // from the last bind of this holder.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bubbleListener.onBubbleClicked(position);
                    }
                };
                viewHolder.message.setOnClickListener(onClickListener);
                viewHolder.bubble.setOnClickListener(onClickListener);
                viewHolder.bubble.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return bubbleListener.onBubbleLongClicked(position);
                    }
                });
            }
        }
    }

    public int getCount() {
        return getItemCount();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public Message getItem(int position) {
        return messages.get(position);
    }

    public void fillSystemView(ViewHolder holder, Message item) {
        // System bodies go to Html.fromHtml unescaped, so markup in them is rendered, unlike user
        // text in fillView.
        holder.message.setText(Html.fromHtml(item.getBody()));
    }

    private void fillView(final ViewHolder holder, final Message item, final int position, final Message prevItem) {
        boolean isRight = Helper.isMyObject(item.getFrom());
        boolean isDeleted = item.getStatus() == Status.DELETED;
        boolean isInviteMessage = !TextUtils.isEmpty(item.getBody()) && item.getBody().equals(AnsaApplication.getInstance().getResources().getString(R.string.contact_to_invite));
        // Holders are recycled, so the expiry view is first detached from whatever message it was
        // counting down for before.
        OTRService.deleteTimerListener(holder.expire);
        // Both content views are hidden first; only the branch matching this message makes one
        // visible again.
        holder.message.setVisibility(View.GONE);
        holder.multimediaView.setVisibility(View.GONE);

        if (isRight) {
            // The first bound avatar of each side sets the cached colour, and later rows get that
            // colour forced onto their avatar.
            if (colorRight == 0) {
                colorRight = holder.avatar.getShapeColor();
            } else {
                holder.avatar.setShapeColor(colorRight);
            }
        } else {
            if (colorLeft == 0) {
                colorLeft = holder.avatar.getShapeColor();
            } else {
                holder.avatar.setShapeColor(colorLeft);
            }
        }
        // Read marking and timers run only in the foreground; onResume repeats the check for
        // visible rows when the screen returns.
        if (AppFocusService.isForeground()) {
            checkReadMessage(item, isDeleted, isRight);
        }

        // The divider result feeds the checkbox step, since a row that shows a divider always
        // keeps its avatar.
        boolean dividerShown = updateTimeDividerState(holder, item, position);
        updateCheckboxState(holder, item, position, dividerShown);
        updateSelectionState(holder, position, isRight);
        updateStatusState(holder, item, position, isRight, isDeleted);
        updateExpireState(holder, item, isDeleted);

        // Typing placeholders show no date or status row.
        if (item.isTyping())
            holder.statusHolder.setVisibility(View.GONE);
        else {
            holder.date.setText(Helper.prettyTime(context, item.getTimestamp()));
            holder.statusHolder.setVisibility(View.VISIBLE);
        }

        // Deleted messages always use the text view, whatever their original content type.
        if (item.isText() || isDeleted) {
            holder.message.setVisibility(View.VISIBLE);
            if (isDeleted) {
                holder.message.setText(Html.fromHtml("<i>" + context.getString(R.string.message_deleted) + "</i>&nbsp;"));
                holder.message.setTextColor(context.getResources().getColor(R.color.deleted_message));
            } else {
                if (isInviteMessage) {
                    holder.message.setText(Html.fromHtml("<u>" + item.getBody() + "</u>&nbsp;"));
                    holder.message.setTextColor(context.getResources().getColor(android.support.v7.appcompat.R.color.link_text_material_light));
                } else {
                    // The body is HTML-escaped before link conversion and newline replacement, so
                    // markup typed by the sender shows as plain text while the added <br /> tags
                    // still break lines.
                    holder.message.setText(Html.fromHtml(Helper.convertLinks(StringEscapeUtils.escapeHtml4(item.getBody())).replace("\n", "<br />")));
                    holder.message.setTextColor(context.getResources().getColor(R.color.primary_text_white));
                }
            }
        } else
            updateMultimediaState(holder, item);

        // Only the latest row gets this extra pass against index 1, because when index 0 is
        // inserted the row at index 1 is not rebound.
        if (position == 0 && prevItem != null)
            if (prevItem.isTyping() || prevItem.isManualDelete() || prevItem.isMessageDeletedAction()) {
                // A checked row keeps showing the checked icon, so the avatar is only touched when
                // that icon is hidden.
                if (holder.avatarChecked.getVisibility() == View.GONE)
                    holder.avatar.setVisibility(prevItem.avatarVisibility);
                holder.shouldBeHided = false;
            } else
                // Additional check for avatar visibility
                if (TextUtils.equals(Helper.getShortJid(prevItem.getFrom()), Helper.getShortJid(item.getFrom()))) {
                    holder.avatar.setVisibility(View.GONE);
                    item.avatarVisibility = View.GONE;
                } else {
                    if (holder.avatarChecked.getVisibility() == View.GONE)
                        holder.avatar.setVisibility(View.VISIBLE);
                    item.avatarVisibility = View.VISIBLE;
                }
    }

    private void checkReadMessage(Message item, boolean isDeleted, boolean isRight) {
        // Read handling applies only to incoming, unread, non-typing text messages; it sets the
        // read flag, so each message passes here once.
        if (!isRight && !item.isRead() && !item.isTyping() && item.isText()) {
            // Error and deleted messages, and those in the conversation with id "ansa", are marked
            // read without calling notifyClients.
            if (item.getStatus() != Status.ERROR
                    && !isDeleted
                    && !item.getConversationId().equals("ansa"))
                AnsaService.notifyClients(9, item);
            item.setRead(true);
            // The read flag is saved asynchronously, so binding does not wait on the database.
            new MessagesDAO().updateMessageAsync(item, false, null);
        }

        // Expiry handling runs on every call, not just the first: deleted messages go to
        // deleteMessageByTimer, and incoming text with an expire value above 0 starts the timer
        // for the recipient address.
        if (isDeleted) {
            AnsaService.deleteMessageByTimer(item);
        } else if (!isRight && item.getExpire() > 0 && item.isText())
            OTRService.start(context, item.getTo(), item);
    }

    private void updateExpireState(final ViewHolder holder, final Message item, boolean isDeleted) {
        if (item.getExpire() > 0 && !isDeleted) {
            holder.expire.setVisibility(View.VISIBLE);
            // Audio and video get a visible but empty timer and no listener.
            if (item.isAudio() || item.isVideo())
                holder.expire.setText("");
            else {
                holder.expire.setText(String.valueOf(item.getExpireTime()));
                holder.expire.setMessage(item);
                // The listener is keyed by the hash of the packet ID; fillView removes it again
                // when this holder is rebound.
                OTRService.putTimerListener(item.getPacketID().hashCode(), holder.expire, item);
            }
        } else
            holder.expire.setVisibility(View.GONE);
    }

    private void updateStatusState(final ViewHolder holder, final Message item, final int position, boolean isRight, boolean isDeleted) {
        if (isDeleted)
            holder.status.setVisibility(View.GONE);
        else {
            holder.status.setVisibility(View.VISIBLE);
            // A status icon that depends on being the latest message appears only on index 0, or
            // on index 1 when index 0 is a typing or system row.
            boolean isLastMessage = position == 0 ? true : false;
            if (!isLastMessage && position == 1) {
                Message prevItem = getItem(0);
                if (prevItem.isTyping() || prevItem.getType() == Type.system)
                    isLastMessage = true;
            }

            // Hidden first, then shown again below only if an icon is chosen.
            holder.status.setVisibility(View.GONE);

            int icoId = -1;
            int color;
            if (isRight) {
                color = context.getResources().getColor(R.color.deleted_message);
                // Branch order decides the icon: DELIVERED is tested before EDITED and READ. For
                // example, an outgoing DELIVERED message at position 3 is not the latest, matches
                // no later branch unless EDITED, UPLOADING, ERROR or read, and shows no icon.
                if (item.getStatus() == Status.DELIVERED && isLastMessage)
                    icoId = R.string.fa_check;
                else if (item.getStatus() == Status.EDITED)
                    icoId = R.string.fa_edit;
                else if (((item.isRead() || item.getStatus() == Status.READ) && isLastMessage)) {
                    icoId = R.string.fa_check_circle;
                    // The read icon is the only case using this separate colour instead of the
                    // grey used for the other outgoing icons.
                    color = context.getResources().getColor(2131427482);
                } else if (item.getStatus() == Status.UPLOADING)
                    icoId = R.string.fa_upload;
                else if (item.getStatus() == Status.ERROR) {
                    icoId = R.string.fa_exclamation_circle;
                    color = context.getResources().getColor(R.color.message_error);
                }
            } else {
                // Incoming messages show only error or edited icons, never delivery or read marks.
                color = context.getResources().getColor(R.color.deleted_message);
                if (item.getStatus() == Status.ERROR) {
                    icoId = R.string.fa_exclamation_circle;
                    color = context.getResources().getColor(R.color.message_error);
                } else if (item.getStatus() == Status.EDITED)
                    icoId = R.string.fa_edit;
            }

            if (icoId != -1) {
                holder.status.setText(icoId);
                holder.status.setTextColor(color);
                holder.status.setVisibility(View.VISIBLE);
            } else
                holder.status.setVisibility(View.GONE);
        }
    }

    private void updateMultimediaState(final ViewHolder holder, final Message item) {
        holder.multimediaView.setVisibility(View.VISIBLE);
        // 0 is the default mode, 1 the audio mode
        int mode = 0;
        // Recycled holders may still carry the previous row's audio state, so playback binding and
        // progress are reset before the type is checked.
        holder.multimediaView.setAudioPlayback(null);
        holder.multimediaView.setMaxProgress(100);
        holder.multimediaView.seekTo(0, false);
        if (item.isImage()) {
            holder.multimediaView.setIcon(R.drawable.location_ico);
        } else if (item.isVideo() || item.isYoutube()) {
            holder.multimediaView.setIcon(R.drawable.playbutton);
        } else if (item.isAudio()) {
            mode = 1;
            holder.multimediaView.setIcon(R.drawable.ic_play_circle_outline_white_18dp);
            holder.multimediaView.setMessage(item);
            holder.multimediaView.setAudioPlayback(audioPlayback);
            // If the shared player is on this message, it is pointed at this view so its progress
            // updates reach the visible row.
            if (audioPlayback.isForMessage(item)) {
                audioPlayback.setMultimediaView(holder.multimediaView);
                holder.multimediaView.setIsPlaying(audioPlayback.isPlaying());
                holder.multimediaView.setMaxProgress(audioPlayback.getDuration());
            } else
                holder.multimediaView.setIsPlaying(false);
            // Duration and position are then read per message, so a paused or finished clip keeps
            // its own progress.
            holder.multimediaView.setMaxProgress(audioPlayback.getDuration(item));
            holder.multimediaView.onProgressChanged(audioPlayback.getPosition(item));
        } else if (item.isLocation()) {
            holder.multimediaView.setIcon(R.drawable.googlemaps_thumbnail);
        } else if (item.isAnsaContact()) {
            holder.multimediaView.setIcon(R.drawable.contact_ansa);
        } else if (item.isNonAnsaContact()) {
            holder.multimediaView.setIcon(R.drawable.contact_ansa);
        }
        holder.multimediaView.setVisibility(View.VISIBLE);
        holder.multimediaView.setMultimediaMode(mode);
        // Message status codes
        holder.multimediaView.setEnabled(item.getStatus() == Status.OK
                || item.getStatus() == Status.READ
                || item.getStatus() == Status.SENT
                || item.getStatus() == Status.EDITED
                || item.getStatus() == Status.DELIVERED
                || item.getStatus() == Status.UPLOADING
                || item.getStatus() == Status.UPLOADED);
    }

    private boolean updateTimeDividerState(final ViewHolder holder, final Message item, final int position) {
        boolean dividerShown = false;
        if (item.isTyping() || item.getType() == Type.system)
            holder.timeDivider.setVisibility(View.GONE);
        else {
            String timeDivider = Helper.getDividerForChat(context, item.getTimestamp());
            String timeDividerDateOnly = Helper.getDividerForConversations(context, item.getTimestamp());
            // The neighbour at position + 1 is the older message; the last index has no neighbour
            // and always gets a divider.
            if (position < getItemCount() - 1) {
                Message prevItem = getItem(position + 1);
                // Both conditions are needed: at least 5 hours apart and a different date string.
                // For example, 10:00 and 16:00 on the same day are 6 hours apart but share a date,
                // so no divider; 23:00 and 01:00 the next day differ in date but are only 2 hours
                // apart, so no divider either.
                if (!prevItem.isTyping() && prevItem.getType() != Type.system && Math.abs(item.getTimestamp() - prevItem.getTimestamp()) >= DateUtils.HOUR_IN_MILLIS * 5) {
                    String prevTimeDividerDateOnly = Helper.getDividerForConversations(context, prevItem.getTimestamp());
                    if (TextUtils.equals(timeDividerDateOnly, prevTimeDividerDateOnly)) {
                        holder.timeDivider.setVisibility(View.GONE);
                    } else {
                        holder.timeDivider.setText(timeDivider);
                        holder.timeDivider.setVisibility(View.VISIBLE);
                        dividerShown = true;
                    }
                } else {
                    holder.timeDivider.setVisibility(View.GONE);
                }
            } else {
                holder.timeDivider.setText(timeDivider);
                holder.timeDivider.setVisibility(View.VISIBLE);
                if (item.isTyping())
                    holder.timeDivider.setVisibility(View.GONE);
                dividerShown = true;
            }
        }
        return dividerShown;
    }

    private void updateSelectionState(final ViewHolder holder, final int position, boolean isRight) {
        // Only one row can be highlighted, the one at editPosition while edit mode is on.
        if (isInEditMode && position == editPosition) {
            holder.holder.setBackgroundColor(context.getResources().getColor(R.color.msg_selection_bg));
        } else
            holder.holder.setBackgroundColor(Color.TRANSPARENT);
    }

    private void updateCheckboxState(final ViewHolder holder, final Message item, final int position, boolean dividerShown) {
        // Setup check box
        // Check whether there is at least one item selected
        boolean hasChecked = !getChecked().isEmpty();
        boolean checked = getChecked().contains(item);
        if (checked) {
            holder.avatar.setVisibility(View.GONE);
            holder.avatarChecked.setVisibility(View.VISIBLE);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatarChecked.setVisibility(View.GONE);
        }
        // For phone-number senders the letter comes from the conversation name, or '?' when the
        // name is empty.
        if (Helper.isValidPhoneNumber(item.getFrom())) {
            if (TextUtils.isEmpty(conversation.getName())) {
                holder.avatar.setLetter('?');
            } else {
                holder.avatar.setLetter(conversation.getName().substring(0, 1).toUpperCase().charAt(0));
            }
        } else {
            holder.avatar.setLetter(item.getFrom().substring(0, 1).toUpperCase().charAt(0));
        }

        // Hide the avatar when the next message comes from the same sender
        boolean sameSenders = false;
        if (position < getCount() - 1 && TextUtils.equals(Helper.getShortJid(getItem(position + 1).getFrom()), Helper.getShortJid(item.getFrom()))) {
            sameSenders = true;
        }
        // A typing row at position + 1 is skipped and the row at position + 2 is compared instead;
        // this overrides the earlier result.
        if (position < getCount() - 2 && getItem(position + 1).isTyping())
            sameSenders = TextUtils.equals(Helper.getShortJid(getItem(position + 2).getFrom()), Helper.getShortJid(item.getFrom()));

        // The avatar is hidden only for a repeated sender with no divider on this row.
        holder.shouldBeHided = !sameSenders || dividerShown ? false : true;

        // In OTR mode no avatar image is loaded and the image is cleared, leaving only the letter.
        if (!isOtrMode)
            AnsaApplication.displayAvatarRound(Helper.getAvatarApi(Helper.getShortJid(item.getFrom())), holder.avatar);
        else
            holder.avatar.setImageDrawable(null);

        // The chosen visibility is also stored on the message, where fillView reads it back for
        // the row at index 1.
        if (holder.shouldBeHided && !hasChecked) {
            holder.avatar.setVisibility(View.GONE);
            item.avatarVisibility = View.GONE;
        } else if (!checked) {
            holder.avatar.setVisibility(View.VISIBLE);
            item.avatarVisibility = View.VISIBLE;
        }
    }

    public void insert(Message m, int i) {
        messages.add(i, m);
        // Inserting at or before the edited row shifts it down one. For example, editPosition 3
        // and an insert at 0 give 4, while an insert at 5 leaves it at 3.
        if (i <= editPosition)
            editPosition++;
        if (notifyOnChange)
            notifyItemInserted(i);
    }

    public void notifyDataSetChangedIfEnabled() {
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    public void clear() {
        messages.clear();
        notifyDataSetChangedIfEnabled();
    }

    public void remove(Message m) {
        int p = messages.indexOf(m);
        if (p != -1) {
            messages.remove(p);
            // Only rows before the edited one shift it back; a missing message (index -1) changes
            // nothing.
            if (p < editPosition)
                editPosition--;
            if (notifyOnChange)
                notifyItemRemoved(p);
        }
    }

    /**
     * Views are found once per holder; avatar visibility and the system flag are reset on every
     * bind, since holders are reused.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public View holder;
        public View statusHolder;
        public LetterImageView avatar;
        public View avatarHolder;
        public ImageView avatarChecked;
        public TextView date;
        public View container;
        public View bubble;
        public boolean shouldBeHided;
        public TextView message;
        public MultimediaView multimediaView;
        public TimerTextView expire;
        public TextView status;
        public boolean isSystem;
        public TextView timeDivider;

        public ViewHolder(View v) {
            super(v);
            avatarChecked = (ImageView) v.findViewById(R.id.avatar_checked);
            message = (TextView) v.findViewById(R.id.message);
            // Lets links in the rendered message text be tapped.
            message.setMovementMethod(LinkMovementMethod.getInstance());
            expire = (TimerTextView) v.findViewById(R.id.expire);
            multimediaView = (MultimediaView) v.findViewById(R.id.multimedia);
            status = (TextView) v.findViewById(R.id.status);
            timeDivider = (TextView) v.findViewById(R.id.time_divider);

            date = (TextView) v.findViewById(R.id.date);
            root = v.findViewById(R.id.root);
            holder = v.findViewById(R.id.holder);
            avatar = (LetterImageView) v.findViewById(R.id.avatar);
            avatarHolder = v.findViewById(R.id.avatar_holder);
            bubble = v.findViewById(R.id.bubble);
            container = v.findViewById(R.id.container);
            statusHolder = v.findViewById(R.id.status_holder);
        }
    }
}
