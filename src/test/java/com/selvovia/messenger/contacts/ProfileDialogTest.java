/*
 * Checks the profile dialog reached from a contact card in a chat. The friend's avatar and
 * background are first uploaded to S3 under the md5 of the friend's user name, plus a "bg_" prefix
 * for the background. The friend then sends a vCard contact message, and the test opens the chat
 * and taps the card row. The dialog must show the name and user, download both images into local
 * storage, show the avatar, and start a chat with the friend when Send message is tapped.
 */
package com.selvovia.messenger.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.ChatAdapter;
import com.selvovia.messenger.model.PhoneContact;
import com.selvovia.messenger.network.amazon.AmazonUploader;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.dialogs.ProfileDialog;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.StorageHelper;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The profile dialog of a contact — name, jid, avatar and background from S3, send message. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDialogTest {
    /**
     * Stays null if a test fails before creating it, which is why tearDown checks for null.
     */
    private ContactsTestSupport session;

    @After
    public void tearDown() throws Exception {
        if (session != null) {
            session.tearDown();
        }
    }

    /** Uploads an image as ProfileActivity does on the friend's device (bucket your-s3-bucket). */
    private static void upload(String key) throws Exception {
        // Writes a real JPEG into a temp file, as the uploader expects a file.
        File image = File.createTempFile("profile", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(TestImages.jpeg());
        }
        // A one-element array lets the anonymous listener record its outcome. It stays null until
        // a callback fires, and that change is what the wait polls for.
        final String[] result = {null};
        AmazonUploader.add("your-s3-bucket", key, image, null, 0, new AmazonUploader.IUploadListener() {
            @Override
            public void onCompleted() {
                result[0] = "done";
            }

            @Override
            public void onError(Exception e) {
                result[0] = String.valueOf(e);
            }
        });
        AppTestSupport.idleUntil("upload of " + key, 20000, () -> result[0] != null);
        // On failure the exception text stands in place of "done", so the assertion message shows
        // the error.
        assertEquals("done", result[0]);
    }

    @Test
    public void profileFromAContactCard() throws Exception {
        session = new ContactsTestSupport("pd");
        Peer friend = session.peer("card");
        Friends.make(friend);
        // The same md5 names the avatar file the dialog saves, which is checked further down.
        String md5 = EncryptionHelper.getMd5Checksum(friend.user);
        upload(md5);
        upload("bg_" + md5);

        VCard card = new VCard();
        card.setJabberId(friend.jid());
        card.setFirstName("Card");
        card.setLastName("Friend");
        // The friend's connection sends the card as vCard JSON in a contact message addressed to
        // this session's jid.
        friend.connection.sendPacket(Message.getContactMessage(friend.jid(), session.myJid(),
                PhoneContact.vCardToJson(card).toString(), true));
        // The chat is opened with the friend's bare user name in jid_key.
        ChatActivity chat = session.start(ChatActivity.class, new Intent(AnsaApplication.getInstance(),
                ChatActivity.class).putExtra("jid_key", friend.user));
        final RecyclerView rows = ((PullToRefreshRecyclerView) chat.findViewById(R.id.list)).getRefreshableView();
        // Both parts are needed, because a view holder is null until the row has been laid out,
        // even once the adapter holds the card.
        AppTestSupport.idleUntil("contact card shown", 20000, () -> cardRow(rows) >= 0
                && rows.findViewHolderForAdapterPosition(cardRow(rows)) != null);
        rows.findViewHolderForAdapterPosition(cardRow(rows)).itemView.performClick();

        AppTestSupport.idleUntil("profile dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof ProfileDialog);
        ProfileDialog dialog = (ProfileDialog) ShadowDialog.getLatestDialog();
        assertEquals("Card Friend", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        assertEquals(friend.user, ((TextView) dialog.findViewById(R.id.jid)).getText().toString());
        final File avatar = new File(StorageHelper.getAvatarsDir(), md5);
        final View progress = dialog.findViewById(R.id.p_bar);
        // The avatar is done only when the file exists and the progress bar is gone.
        AppTestSupport.idleUntil("avatar from S3", 20000, () -> avatar.exists() && progress.getVisibility() == View.GONE);
        AppTestSupport.idleUntil("background from S3", 20000, () -> new File(StorageHelper.getBackgroundsDir(), "bg_" + md5).exists());
        final ImageView shown = (ImageView) dialog.findViewById(R.id.avatar);
        AppTestSupport.idleUntil("avatar shown", 10000, () -> shown.getDrawable() != null);

        dialog.findViewById(R.id.send_message_btn).performClick();
        // The start is read from the chat activity's shadow, where the dialog's activity start is
        // recorded.
        Intent started = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        // Here jid_key carries the full jid, not the bare user name used to open the chat.
        assertEquals(friend.jid(), started.getStringExtra("jid_key"));
    }

    /**
     * Returns the first position holding a contact card, or -1 while the adapter is unset or has
     * no card.
     */
    private static int cardRow(RecyclerView rows) {
        ChatAdapter adapter = (ChatAdapter) rows.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).isAnsaContact()) {
                return i;
            }
        }
        return -1;
    }
}
