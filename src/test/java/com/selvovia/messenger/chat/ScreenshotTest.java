/*
 * Checks screenshot handling in both directions while a chat is open. setUp registers Images under
 * MediaStore.AUTHORITY, so the app's image queries and deletes reach its static ROWS list. The
 * test writes a file in the Screenshots folder and inserts its row at the URI the app's
 * ScreenshotContentObserver watches. It then notifies that URI and waits for a system
 * screenshot-captured message to reach the peer, and for both the file and the row to be gone. In
 * the other direction, the peer sends a screenshot-taken message, and the test waits for an alert
 * that names the peer.
 */
package com.selvovia.messenger.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.screenshots.ScreenshotContentObserver;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A screenshot taken while a chat is open is found in the media store, removed, and the
 * peer is told; a screenshot the peer took shows an alert here.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    private ChatPeer peer;

    /** The phone's media store of images: rows of _data and datetaken, as the system keeps them. */
    public static class Images extends ContentProvider {
        /**
         * Each row is {path, date taken}; the list is static, so it is shared with whichever
         * instance Robolectric creates, and onCreate empties it for each test.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            ROWS.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The projection, selection and sort order are ignored; at most one row comes back,
            // the one taken last. For example, rows taken at 100 and 200 return only the 200 one,
            // and an empty ROWS returns an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_TAKEN});
            Object[] newest = null;
            for (Object[] row : ROWS) {
                // The comparison is strict, so on equal dates the earlier inserted row is kept.
                if (newest == null || (Long) row[1] > (Long) newest[1]) {
                    newest = row;
                }
            }
            if (newest != null) {
                cursor.addRow(newest);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The date is stored as a Long because query casts row[1] to Long when it compares
            // rows.
            ROWS.add(new Object[]{values.getAsString(MediaStore.Images.ImageColumns.DATA),
                    values.getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN)});
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = ROWS.size();
            // Only the first selection argument is used, matched against the stored path; the
            // return value is the count removed, 0 when nothing matched.
            ROWS.removeIf(row -> row[0].equals(args[0]));
            return before - ROWS.size();
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The images collection the app watches (external storage, or internal when there is none). */
    private static Uri watchedImages() {
        // The external collection is checked first, so it wins if both have a screenshot observer.
        for (Uri uri : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI}) {
            for (ContentObserver observer : shadowOf(AnsaApplication.getInstance().getContentResolver()).getContentObservers(uri)) {
                if (observer instanceof ScreenshotContentObserver) {
                    return uri;
                }
            }
        }
        throw new AssertionError("no screenshot observer registered");
    }

    @Before
    public void setUp() throws Exception {
        // The provider is registered before the account and chat are set up, so the app's resolver
        // reaches Images from the start.
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        peer = ChatPeer.friendOfNewAccount("shot");
    }

    @After
    public void tearDown() {
        peer.close();
    }

    @Test
    public void screenshotInChatIsRemovedAndToldBothWays() throws Exception {
        ChatScreen chat = ChatScreen.open(peer.peer.jid());
        peer.awaitSecret();

        // the system saves a screenshot while the chat is shown
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        dir.mkdirs();
        // The current time in the name keeps file names distinct between runs.
        File shot = new File(dir, "Screenshot_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(shot);
        // A few bytes, so the file exists on disk for the app to delete.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        out.close();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, shot.getAbsolutePath());
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        Uri images = watchedImages();
        // Images.insert notifies no one, so the change is announced explicitly on the next line.
        chat.activity.getContentResolver().insert(images, row);
        // the media store tells every observer of the images (Robolectric keeps observers per resolver)
        AnsaApplication.getInstance().getContentResolver().notifyChange(images, null);

        AppTestSupport.idleUntil("peer told", 15000, () -> peer.peer.received.stream().anyMatch(p -> p instanceof Message
                && ((Message) p).isScreenshotCapturedAction() && ((Message) p).getType() == Message.Type.system));
        // Both must hold: the file is deleted from disk and its media row is removed from ROWS.
        AppTestSupport.idleUntil("screenshot removed", 10000, () -> !shot.exists() && Images.ROWS.isEmpty());

        // the peer takes one
        peer.peer.connection.sendPacket(Message.getScreenshotTakenMessage(Helper.getCurrentUserJid()));
        // The expected alert text is the format string filled with the peer's user name.
        String alert = chat.activity.getString(R.string.screenshot_broadcasted_text, peer.peer.user);
        AppTestSupport.idleUntil("alert shown", 10000, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null", which never equals the expected
            // text, so the wait goes on.
            return dialog != null && dialog.isShowing() && alert.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }
}
