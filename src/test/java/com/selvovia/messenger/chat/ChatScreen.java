/*
 * Wraps a ChatActivity built by Robolectric in the controls that tests use. open starts the
 * activity with jid_key and waits for the send panel. send types into that panel's field and
 * clicks send_record. The row helpers read the ChatAdapter inside the pull-to-refresh
 * RecyclerView, and the await helpers poll either the shown rows or the rows stored in
 * MessagesDAO. Every helper finds its views again on each call instead of keeping references.
 */
package com.selvovia.messenger.chat;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.ChatAdapter;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.ui.activities.ChatActivity;

import org.jivesoftware.smack.packet.Message;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The chat screen as a user drives it: open, type, send, read the rows. */
final class ChatScreen {
    final ActivityController<ChatActivity> controller;
    final ChatActivity activity;

    private ChatScreen(ActivityController<ChatActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Opens the chat with jid as ChatActivity.startActivity asks for it. */
    static ChatScreen open(String jid) {
        Intent intent = new Intent(AnsaApplication.getInstance(), ChatActivity.class).putExtra("jid_key", jid);
        ChatScreen screen = new ChatScreen(Robolectric.buildActivity(ChatActivity.class, intent).setup().visible());
        // setup and visible run the lifecycle, but the send panel is polled for up to 5 s before
        // the screen is handed back.
        AppTestSupport.idleUntil("chat shown", 5000, () -> screen.activity.findViewById(R.id.send_panel) != null);
        return screen;
    }

    EditText input() {
        return (EditText) activity.findViewById(R.id.send_panel).findViewById(R.id.message);
    }

    void send(String text) {
        input().setText(text);
        activity.findViewById(R.id.send_record).performClick();
    }

    /** Drags the list down from its oldest row, as a user pulls for older messages. */
    void pullDown() {
        // The adapter's last position holds the oldest row; the wait then lasts until the list can
        // scroll no further in the negative direction, the edge the pull starts from.
        list().scrollToPosition(adapter().getItemCount() - 1);
        AppTestSupport.idleUntil("oldest row shown", 5000, () -> !list().canScrollVertically(-1));
        View pull = activity.findViewById(R.id.list);
        // All events share the down time t. There are 15 moves from y 120 to 400 in steps of 20,
        // each stamped t+y, and the up comes at t+1000, making a 300-pixel drag from y 100.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 400; y += 20) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    RecyclerView list() {
        return ((PullToRefreshRecyclerView) activity.findViewById(R.id.list)).getRefreshableView();
    }

    ChatAdapter adapter() {
        return (ChatAdapter) list().getAdapter();
    }

    /** The row shown for the message with this id, or null. */
    Message row(String packetId) {
        // A linear scan that returns the first item with a matching packet ID.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (packetId.equals(adapter().getItem(i).getPacketID())) {
                return adapter().getItem(i);
            }
        }
        return null;
    }

    /** Long-presses the shown row of the message, as a user selects it. */
    void longPress(String packetId) {
        // The view holder exists only after the scrolled-to position is laid out, hence the wait
        // before the long click.
        int position = adapter().getPosition(row(packetId));
        list().scrollToPosition(position);
        AppTestSupport.idleUntil("row laid out", 5000, () -> list().findViewHolderForAdapterPosition(position) != null);
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // Runs what the long click posted to the main thread, so the toolbar menu is up to date
        // when the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.new_toolbar)).getMenu().findItem(id);
    }

    /** The newest row with this body, or null. */
    Message rowWithBody(String body) {
        // Scans from position 0 and returns the first item with an equal body.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (body.equals(adapter().getItem(i).getBody())) {
                return adapter().getItem(i);
            }
        }
        return null;
    }

    Message awaitRow(final String body) {
        AppTestSupport.idleUntil("row \"" + body + "\" shown", 20000, () -> rowWithBody(body) != null);
        return rowWithBody(body);
    }

    /**
     * Polls the database rather than the screen, and returns the row re-read once it has the
     * wanted status.
     */
    static Message awaitStored(final String packetId, final Message.Status status) {
        AppTestSupport.idleUntil("message stored as " + status, 20000, () -> {
            Message m = new MessagesDAO().getMessage(packetId);
            return m != null && m.getStatus() == status;
        });
        return new MessagesDAO().getMessage(packetId);
    }
}
