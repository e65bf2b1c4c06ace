/*
 * Drives three failing downloads and one failing upload against a live session with a peer, then
 * checks what each leaves in the app's message store and what the peer receives. Downloads start
 * from sendMediaFromPeer, which takes the peer's message and the bytes to put into storage. The
 * upload starts from the service after the S3 server setting has been pointed at an address the
 * test expects to fail. Each outcome is read back through awaitStored and the peer's inbox.
 */
package com.selvovia.messenger.media;

import static com.selvovia.messenger.media.MediaTestSupport.IMAGES;
import static com.selvovia.messenger.media.MediaTestSupport.awaitPeerMessage;
import static com.selvovia.messenger.media.MediaTestSupport.awaitStored;
import static com.selvovia.messenger.media.MediaTestSupport.encrypt;
import static com.selvovia.messenger.media.MediaTestSupport.peerMessage;
import static com.selvovia.messenger.media.MediaTestSupport.s3Get;
import static com.selvovia.messenger.media.MediaTestSupport.sendMediaFromPeer;
import static com.selvovia.messenger.media.MediaTestSupport.startSession;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.StorageHelper;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The S3 error paths the photo, video and voice messages rest on: failed downloads and a failed upload. */
@RunWith(RobolectricTestRunner.class)
public class MediaTransferErrorsTest {
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.deviceForMedia();
        peer = startSession("mediaerr");
    }

    @After
    public void tearDown() {
        // The peer is closed before the app's session, the reverse of the order setUp opened them
        // in.
        peer.close();
        AppTestSupport.closeSession();
    }

    @Test
    public void failedDownloadsMarkTheMessageFailed() throws Exception {
        byte[] photo = PhotoMessageTest.jpeg(32, 32);
        // Encrypted with a key the app does not have: failed, and the sender is told.
        Message otherKey = sendMediaFromPeer(peer, "image_message", IMAGES, photo, encrypt("a key nobody agreed", photo));
        // Both waits are needed. The stored status shows only that the download failed, while the
        // peer message shows that the sender was notified for this packet ID.
        awaitStored(otherKey.getPacketID(), Message.Status.ERROR);
        awaitPeerMessage(peer, "decryption_failed", otherKey.getPacketID());

        // Decrypts, but is not the file the message announced (checksum): the same.
        Message otherFile = sendMediaFromPeer(peer, "image_message", IMAGES, photo,
                encrypt(null, PhotoMessageTest.jpeg(16, 16)));
        awaitStored(otherFile.getPacketID(), Message.Status.ERROR);
        awaitPeerMessage(peer, "decryption_failed", otherFile.getPacketID());

        // Nothing in the store: failed, but nothing to tell the sender about its encryption.
        Message missing = sendMediaFromPeer(peer, "image_message", IMAGES, photo, null);
        awaitStored(missing.getPacketID(), Message.Status.ERROR);
        // The absence of a message cannot be awaited. The test idles half a second so that a
        // wrongly sent notice has time to arrive before the null check.
        AppTestSupport.idleFor(500);
        assertNull(peerMessage(peer, "decryption_failed", missing.getPacketID()));
    }

    @Test
    public void failedUploadMarksTheMessageFailedAndRetractsIt() throws Exception {
        // commit() writes the setting synchronously, so the service already reads the new server
        // address when the message is handed over below.
        PreferenceManager.getDefaultSharedPreferences(AnsaApplication.getInstance()).edit()
                .putString("dev_s3_server", "http://127.0.0.1:9").commit();
        try {
            File file = new File(StorageHelper.getTempDir(), "upload-error.jpg");
            FileOutputStream out = new FileOutputStream(file);
            out.write(PhotoMessageTest.jpeg(32, 32));
            out.close();
            // What the photo editor hands the service to send.
            Message photo = Message.getMediaMessage(peer.jid(), peer.user, "image_message");
            photo.setFrom(Helper.getCurrentUserJid());
            photo.setFile(file);
            AnsaService.notifyClients(37, photo);

            // The awaits follow the order the peer sees. The announcement comes first, then a
            // delete for the same packet ID once the upload fails, and the stored copy ends in
            // ERROR.
            awaitPeerMessage(peer, "image_message", photo.getPacketID());
            awaitPeerMessage(peer, "delete", photo.getPacketID());
            awaitStored(photo.getPacketID(), Message.Status.ERROR);
        } finally {
            // The setting is restored in finally, so the server address does not outlive this test
            // even when one of the awaits fails.
            PreferenceManager.getDefaultSharedPreferences(AnsaApplication.getInstance()).edit()
                    .putString("dev_s3_server", "http://127.0.0.1:8081").commit();
        }
        // The ID comes from what the peer actually received. Neither an upload notice nor an S3
        // object may exist for it.
        String id = peer.lastMessage("image_message").getPacketID();
        assertNull(peerMessage(peer, "media_uploaded", id));
        assertNull(s3Get(IMAGES, id));
    }
}
