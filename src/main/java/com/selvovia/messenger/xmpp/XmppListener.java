/*
 * Handles the client's XMPP traffic and turns it into local database updates and client
 * notifications. incomingMessagesListener sorts each received Message into one handler, and
 * packetInterceptor encrypts outgoing messages in place and stores a local copy. The presence and
 * roster listeners sync subscription state, groups, names and avatars into the local user store.
 * exchangeKeys, askNewPublicKey and approveKey run an elliptic-curve key exchange whose state is
 * keyed by the hash of a packet ID. connectionListener tracks the offline state and registers a
 * connectivity receiver to reconnect. Every outcome goes to AnsaService.notifyClients under a
 * numeric code.
 */
package com.selvovia.messenger.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DAO.AllContactsDao;
import com.selvovia.messenger.database.DAO.ConversationDAO;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.database.DAO.NotificationsDAO;
import com.selvovia.messenger.database.DAO.PostponedPacketsDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.Callback;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.loaders.CachedLocalContactsPhonesLoader;
import com.selvovia.messenger.loaders.VCardLoader;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.model.FriendRequest;
import com.selvovia.messenger.model.LocalContact;
import com.selvovia.messenger.network.amazon.AmazonDownloader;
import com.selvovia.messenger.network.amazon.AmazonMessageStatusUpdater;
import com.selvovia.messenger.services.AppFocusService;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.fragments.PromptSmsFragment;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.encryption.MessagesEncryptor;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.ImageUtils;
import com.selvovia.messenger.utils.misc.NotificationsHelper;
import com.selvovia.messenger.utils.misc.OnNewMessagesNotifier;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.spongycastle.util.encoders.Hex;

public class XmppListener {

    private static final String TAG = XmppListener.class.getSimpleName();
    private final Context context;
    /**
     * Lazily created shared instance. The constructor is public, so code that calls it directly
     * gets a separate instance that does not share this field.
     */
    private static XmppListener instance;

    /**
     * Network types that hasConnection accepts. A connected network of any other
     * ConnectivityManager type, such as TYPE_VPN or TYPE_ETHERNET, counts as no connection.
     */
    private static final int[] NETWORK_TYPES_DESIRED = {ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX};

    /**
     * Double-checked lazy creation under the class lock. Only the context passed on the first call
     * is kept, and contexts passed on later calls are ignored.
     */
    public static XmppListener getInstance(Context context) {
        if (instance == null) {
            synchronized (XmppListener.class) {
                if (instance == null) {
                    instance = new XmppListener(context);
                }
            }
        }
        return instance;
    }

    /**
     * The stored context supplies localized strings, database paths and the content resolver for
     * the phone lookups below.
     */
    public XmppListener(Context context) {
        this.context = context;
    }

    /**
     * Static, so checkInAddressBook builds it once and reuses it across calls and instances.
     * onUserRemoved and mergeConversation each build their own loader instead.
     */
    private static CachedLocalContactsPhonesLoader loader;
    /**
     * Passed to the MessagesDAO inserts and to the media status updater. When a new conversation
     * is created, clients get code 6, and then the peer's vCard is fetched and stored if no local
     * user exists for it yet.
     */
    final MessagesDAO.ConversationCallback convCreatedListener = new MessagesDAO.ConversationCallback() {
        @Override
        public void onConversationCreated(final Conversation conversation) {
            AnsaService.notifyClients(6, conversation);
            final UsersDAO uDao = new UsersDAO();
            uDao.getUserAsync(conversation.getJid(), new IAsyncTransactionListener<VCard>() {
                @Override
                public void onTransactionComplete(VCard result) {
                    // An existing local user is not refreshed here. A failed connection or an
                    // empty vCard result leaves the database unchanged, with no retry.
                    if (result == null) {
                        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                            @Override
                            public void onConnectionEstablished(XmppConnection connection, XMPPException error) {
                                if (error == null) {
                                    // The conversation id is a short jid, so it goes through
                                    // Helper.getLongJid before the vCard request.
                                    VCardLoader.getInstance().loadUserVCardAsync(Helper.getLongJid(conversation.getJid()), connection, new Callback<VCard, Void>() {
                                        @Override
                                        public void onComplete(VCard result) {
                                            if (result != null) {
                                                // The vCard is flagged as loaded before it is
                                                // stored, so manageEntries will not fetch its
                                                // details again for this user.
                                                result.setInfoLoaded(true);
                                                uDao.createUserIfNotExist(result, true);
                                            }
                                        }

                                        @Override
                                        public void onError(Void error) {
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Acknowledges a received packet by sending a ConfirmationIQ built from it. The other
     * listeners call it directly: the message listener before dispatching, the presence listener
     * first, and the registration listeners last. If no connection can be obtained, no
     * confirmation is sent and none is retried.
     */
    final PacketListener incomingMessageConfirmativeListener = new PacketListener() {

        // Presence of these two types is never confirmed. Other presence types, such as subscribe
        // or unsubscribed, are confirmed, and so is every non-Presence packet.
        private final Presence.Type[] ignoredTypes = new Presence.Type[]{Presence.Type.available, Presence.Type.unavailable};

        @Override
        public void processPacket(final Packet packet) {
            if (packet instanceof Presence) {
                Presence p = (Presence) packet;
                Presence.Type pType = p.getType();
                for (Presence.Type t : ignoredTypes) {
                    if (pType == t) return;
                }
            }

            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                @Override
                public void onConnectionEstablished(XmppConnection connection, XMPPException error) {
                    if (error == null)
                        connection.sendPacket(new ConfirmationIQ(packet));
                }
            });
        }
    };

    /**
     * Main dispatcher for incoming messages. The steps above the if-chain run for every message.
     * In the chain, the first matching test wins, so a message that is both a public-key message
     * and a composing notice is handled only as a key message.
     */
    public final PacketListener incomingMessagesListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            final Message m = (Message) packet;

            final String shortJid = Helper.getShortJid(m.getFrom());

            // The conversation id becomes the sender's short jid. The DAO calls below key on it,
            // and so does saveSecret when it stores a derived key.
            m.setConversationId(shortJid);

            // Runs for every message, including control messages, before any classification.
            updateLastResource(m.getFrom());

            // The delivery receipt goes to clients under code 37 before any handling. It is
            // produced even if decryption fails later.
            if (m.isRequestsForDelivery()) {
                AnsaService.notifyClients(37, Message.getDeliveredMessage(m));
            }

            // A Message is never a Presence, so every incoming message is confirmed.
            incomingMessageConfirmativeListener.processPacket(packet);

            // A system-type decline stores nothing. Clients get code 391 with a bare vCard that
            // holds only the sender's jid, without the hash part.
            if ("decline_friend_request".equals(m.getAction()) && m.getType() == Message.Type.system) {
                VCard vCard = new VCard();
                vCard.setJabberId(Helper.getLongJidWithoutHash(m.getFrom()));

                AnsaService.notifyClients(391, vCard);
            } else if ("delete_account".equals(m.getAction()) && m.getType() == Message.Type.result) {
                Log.i(XmppListener.class.getSimpleName(), "obtain delete message");

                AnsaService.notifyClients(42, m);
                AnsaService.notifyClients(666, null);
            } else if ("delete_account".equals(m.getAction()) && m.getType() == Message.Type.error) {
                Log.i(XmppListener.class.getSimpleName(), "obtain delete message error");

                AnsaService.notifyClients(43, m);

            } else if (m.isDecryptionFailed()) {
                // This is the peer's counterpart of the decryption-failed message that this
                // listener emits when its own decrypt fails.
                onDecryptionFailed(m);

            } else if (m.isPublicKey()) {
                exchangeKeys(m);

            } else if (m.isApprovedKey()) {
                approveKey(m);

            } else if (m.isOTRStatus() || m.isChangeOTRMessage()) {
                // do nothing

            } else if (m.isComposing()) {
                AnsaService.notifyClients(35, m);

            } else if (m.isActive()) {
                AnsaService.notifyClients(36, m);

            } else if (m.isMessageReadAction()) {
                // Read receipts are skipped when the full sender address equals the fixed literal
                // or passes Helper.isValidPhoneNumber. For all other senders, the stored message
                // is marked READ by packet ID.
                final boolean readMessageLater = m.getFrom().equals("ansa") || Helper.isValidPhoneNumber(m.getFrom());
                if (!readMessageLater) {
                    m.setStatus(Message.Status.READ);
                    m.setRead(true);
                    Log.e("OFFLINE MESSAGES", "message was read: " + m.getPacketID());
                    new MessagesDAO().updateMessageStatusAsync(m, new IAsyncTransactionListener<Pair<Message, Boolean>>() {
                        @Override
                        public void onTransactionComplete(Pair<Message, Boolean> result) {
                            // A null result means no stored message matched, and then nothing is
                            // notified. Otherwise OTRService starts for the sender, then codes 38
                            // and 8 are sent.
                            if (result != null) {
                                // This m shadows the outer packet. It is the message returned from
                                // the database, so getFrom comes from the stored row.
                                Message m = result.first;

                                OTRService.start(AnsaApplication.getInstance(), m.getFrom(), m);
                                AnsaService.notifyClients(38, null);
                                AnsaService.notifyClients(8, m);
                                Log.e("OFFLINE MESSAGES", "message was read (found in db): " + m.getPacketID());
                            }
                        }
                    });
                }
            } else if (m.isScreenshotCapturedAction()) {
                AnsaService.notifyClients(29, m);

            } else if (m.isMessageDeletedAction()) {
                Log.i(TAG, "received delete message action: " + m.getPacketID());
                // Manual deletes use code 103 and all others use 101. Nothing is deleted from the
                // database here.
                AnsaService.notifyClients(m.isManualDelete() ? 103 : 101, m);

            } else if (m.isConversationClearedAction()) {
                MessagesDAO mDao = new MessagesDAO();
                // The cleared conversation is the sender's short jid. An empty result means
                // nothing was cleared, and then clients are not notified.
                mDao.clearConversationAsync(m.getConversationId(), false, new IAsyncTransactionListener<String>() {
                    @Override
                    public void onTransactionComplete(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            AnsaService.notifyClients(18, new Conversation(result));
                        }
                    }
                });
            } else if (m.isMediaUploaded()) {
                m.setStatus(Message.Status.DOWNLOADING);
                // The download is queued for the stored message found by packet ID, not for the
                // incoming packet. An unknown packet ID is ignored.
                new MessagesDAO().getMessageAsync(m.getPacketID(), new IAsyncTransactionListener<Message>() {
                    @Override
                    public void onTransactionComplete(Message result) {
                        if (result != null) {
                            AmazonDownloader.add(result, new AmazonMessageStatusUpdater(context, result, convCreatedListener));
                        }
                    }
                });
            } else {
                // Decryption and localization work on a copy, so the packet that was received
                // keeps its original body and fields.
                Message mes = m.copy();
                mes.setRead(false);

                final MessagesDAO mDao = new MessagesDAO();
                // Only normal messages are decrypted and stored. Delivered receipts update a
                // status, and any other kind reaching this branch is dropped.
                if (mes.isNormalMessage()) {
                    boolean isMedia = mes.isVideo() || mes.isImage() || mes.isAudio();

                    // Video, image and audio messages are stored as DOWNLOADING through
                    // insertOrUpdateMessageAsync, without a client notification. Text takes the
                    // notifying insert path below.
                    if (isMedia) {
                        mes.setStatus(Message.Status.DOWNLOADING);
                    }
                    boolean decrypted = MessagesEncryptor.decrypt(mes);

                    // On a failed decrypt, the message is not stored. A decryption-failed reply
                    // goes out under code 37, and askNewPublicKey starts a fresh key exchange with
                    // the sender.
                    if (!decrypted) {
                        AnsaService.notifyClients(37, Message.getDecryptionFailedMessage(mes));
                        askNewPublicKey(mes);
                    } else {
                        localizeStaticMessages(mes);
                        if (!isMedia) {
                            mDao.insertEditedOrIncomingMessageAsync(mes, convCreatedListener, new IAsyncTransactionListener<Pair<Message, Boolean>>() {
                                @Override
                                public void onTransactionComplete(Pair<Message, Boolean> result) {
                                    // Clients always get code 25 with the stored message. The
                                    // unread-count refresh and the notification run only when the
                                    // second flag is false.
                                    AnsaService.notifyClients(25, result.first);
                                    if (!result.second) {
                                        AnsaService.notifyClients(38, null);
                                        new NotificationsDAO().getTotalNotificationsCountAsync(new OnNewMessagesNotifier(context, mes.getFrom()));
                                    }
                                }
                            });
                        } else {
                            mDao.insertOrUpdateMessageAsync(mes, null, null);
                        }
                    }

                } else if (mes.isMessageDelivered() && !mes.getStatus().equals(Message.Status.EDITED)) {
                    mes.setPacketID(mes.getDeliveredId());
                    mes.setStatus(Message.Status.DELIVERED);
                    new MessagesDAO().updateMessageStatusAsync(mes, null);
                    AnsaService.notifyClients(45, mes);
                }
            }
        }
    };

    /**
     * When a user is logged in and an outgoing packet matches the postponed filter, that packet is
     * removed from the postponed store. removePacket returns true only when the packet was stored,
     * and only then is the drop logged.
     */
    final PacketListener outgoingPacketInterceptor = new PacketListener() {
        @Override
        public void processPacket(final Packet packet) {
            String currentUser = Helper.getShortJid(Helper.getCurrentUserJid());
            if (!TextUtils.isEmpty(currentUser) && PostponedPacketsDAO.POSTPONED_PACKETS_FILTER.accept(packet)) {
                PostponedPacketsDAO postponedPacketsDAO = PostponedPacketsDAO.newInstance();
                if (postponedPacketsDAO != null && postponedPacketsDAO.removePacket(packet)) {
                    Log.i(PostponedPacketsDAO.class.getSimpleName(), String.format("Dropped packet due successful sending. (%s)", packet.getPacketID()));
                }
            }
        }
    };

    /**
     * Runs before each outgoing packet is sent and changes the packet in place, so the receiver
     * gets the encrypted or replaced body. Apart from ConfirmationIQ, it must only see Message
     * packets, because of the cast below.
     */
    public final PacketInterceptor packetInterceptor = new PacketInterceptor() {
        @Override
        public void interceptPacket(Packet packet) {
            if (packet instanceof ConfirmationIQ) return;

            Message m = (Message) packet;

            String shortJid = Helper.getShortJid(m.getTo());

            // The conversation id is the recipient's short jid, so the local copy files under the
            // peer's conversation.
            m.setConversationId(shortJid);

            // Control and signalling messages are sent as they are and are never recorded locally.
            if (m.isDeleteAccountAction() || m.isPublicKey() || m.isDecryptionFailed() || m.isApprovedKey()
                    || m.isMessageReadAction() || m.isOTRStatus() || m.isMessageDeletedAction()
                    || m.isConversationClearedAction() || m.isComposing() || m.isActive() || m.isMediaUploaded()) {
                return;
            } else if (m.isScreenshotCapturedAction()) {
                // system messages are sent unencrypted, other text messages get the default key
                if (m.getType() != Message.Type.system && m.isText()) {
                    MessagesEncryptor.encryptWithDefaultKey(m);
                }

            } else if (!m.isScreenMessage() && !m.isMessageDelivered() && !m.isChangeOTRMessage() && m.getType() != Message.Type.error &&
                    (TextUtils.isEmpty(m.getAction()) || !m.getAction().equals("decline_friend_request"))) {

                // The marker extension is removed before sending, so the peer never sees it. Its
                // presence switches to reverse mode: the wire body is replaced, and the local copy
                // is stored as if it had come from the recipient.
                PacketExtension pe = m.getExtension("message:x:dontaddtodb");
                boolean dontAddToDb = pe != null;
                if (dontAddToDb)
                    m.removeExtension(pe);

                //mutual copy to db
                final Message copy = m.copy();
                // Only videos and images start as UPLOADING locally. Audio and other kinds keep
                // their existing status.
                if (copy.isVideo() || copy.isImage()) {
                    copy.setStatus(Message.Status.UPLOADING);
                }

                // For a marked text message, the wire body becomes a localized string built from
                // the current user's short jid. When the original body is empty, a different
                // string is used, and the local copy also gets its own string built from the
                // recipient's short jid.
                if (m.isText() && dontAddToDb) { // update body
                    String oldBody = m.getBody();
                    m.removeBody("");

                    if (TextUtils.isEmpty(oldBody)) {
                        m.setBody(AnsaApplication.getInstance().getString(2131231209, Helper.getShortJid(Helper.getCurrentUserJid())));

                        copy.removeBody("");
                        copy.setBody(AnsaApplication.getInstance().getString(2131231225, Helper.getShortJid(m.getTo())));
                    } else {
                        m.setBody(AnsaApplication.getInstance().getString(2131230939, Helper.getShortJid(Helper.getCurrentUserJid())));
                    }
                }

                if (m.isText() || m.isLocation() || m.isAnsaContact() || m.isNonAnsaContact()) {
                    // This is a substring test on the full recipient address. Any recipient whose
                    // address contains the out-server string takes the default-key branch, the
                    // same as marked messages.
                    boolean isOutServerMessage = m.getTo().contains(XmppConnector.getOutServer());
                    // Either encrypt call returns the checksum, recorded on the local copy as its
                    // only one. The other branch and control messages never get one.
                    String checksum = (dontAddToDb || isOutServerMessage ? MessagesEncryptor.encryptWithDefaultKey(m) : MessagesEncryptor.encrypt(m));
                    copy.clearChecksums();
                    copy.addExtension(new Message.ChecksumExtension(checksum));
                }


                // In reverse mode, the local copy swaps sender and recipient and is marked unread.
                // It gets a new random packet ID, so it cannot collide with the ID of the packet
                // being sent.
                if (dontAddToDb) {
                    String from = m.getFrom();
                    String to = m.getTo();
                    // This removes the checksum that was just attached, so reverse-mode copies are
                    // stored without one.
                    copy.clearChecksums();
                    copy.setTo(from);
                    copy.setFrom(to);
                    copy.setRead(false);
                    copy.setPacketID(UUID.randomUUID().toString());

                    MessagesDAO mDao = new MessagesDAO();
                    mDao.insertOrUpdateMessageAsync(copy, convCreatedListener, new IAsyncTransactionListener<Pair<Message, Boolean>>() {
                        @Override
                        public void onTransactionComplete(Pair<Message, Boolean> result) {
                            // A null result or a true second flag skips the notification refresh
                            // for the reversed copy.
                            if (result != null && !result.second) {
                                new NotificationsDAO().getTotalNotificationsCountAsync(new OnNewMessagesNotifier(context, result.first.getFrom()));
                            }
                        }
                    });
                } else {
                    // The DAO gets its own copy, separate from the object passed to clients next.
                    new MessagesDAO().insertEditedOrIncomingMessageAsync(copy.copy(), convCreatedListener, null);
                }
                // Clients get code 25 with the local copy in both branches, before the
                // asynchronous insert has finished.
                AnsaService.notifyClients(25, copy);
            }
        }
    };

    /**
     * Replaces fixed English server texts with localized strings. The body's language tag is kept
     * when a new body is added. Only chat-type messages are examined.
     */
    private void localizeStaticMessages(Message message) {
        if (message.getType() != Message.Type.chat) return;

        Message.Body body = message.getBodyObject();
        // Groups 3 and 4 make group 2 either "is on" or "joined", so a match always hits a case
        // and returns. The captured friend name, group 1, is passed into the chosen format.
        Matcher matcher = Pattern.compile("^Your friend (.*) ((is on)|(joined)) Ansa! Say hi!$").matcher(body.getMessage());
        if (matcher.find()) {
            message.removeBody(body);
            String format;
            switch (matcher.group(2)) {
                case "is on":
                    format = context.getString(2131231232);
                    message.addBody(body.getLanguage(), String.format(format, matcher.group(1)));
                    return;
                case "joined":
                    format = context.getString(2131231233);
                    message.addBody(body.getLanguage(), String.format(format, matcher.group(1)));
                    return;
            }
        }

        // The captured name is not used. The replacement string is built from the sender's short
        // jid, so a body such as "X accepted your friend request." is reworded around the actual
        // sender.
        matcher = Pattern.compile("^(.*) accepted your friend request\\.$").matcher(body.getMessage());
        if (matcher.find()) {
            message.removeBody(body);
            String initiator = Helper.getShortJid(message.getFrom());
            message.setBody(AnsaApplication.getInstance().getString(2131231208, initiator));
        }

        // The conversation id was set from the sender, so these two texts are localized only when
        // they come from the sender whose short jid is "security". The body variable still refers
        // to the original body object here.
        if (TextUtils.equals("security", message.getConversationId())) {
            // This pattern is not anchored, so it matches anywhere in the body. The reaching-out
            // pattern below must match the whole body.
            matcher = Pattern.compile("(.*) just took a screenshot of your conversation").matcher(body.getMessage());
            if (matcher.find()) {
                message.removeBody(body);
                String format = context.getString(2131231211);
                message.addBody(body.getLanguage(), String.format(format, matcher.group(1)));
                return;
            }

            matcher = Pattern.compile("^Thanks for reaching out.*email (.*)\\.$").matcher(body.getMessage());
            if (matcher.find()) {
                message.removeBody(body);
                String format = context.getString(2131231173);
                message.addBody(body.getLanguage(), String.format(format, matcher.group(1)));
            }
        }
    }

    /**
     * Marks our earlier message, found by packet ID, as ERROR. Clients get code 45, the same code
     * as a delivered-status change, and then code 56.
     */
    private void onDecryptionFailed(Message m) {
        m.setStatus(Message.Status.ERROR);
        new MessagesDAO().updateMessageStatusAsync(m, null);
        AnsaService.notifyClients(45, m);
        AnsaService.notifyClients(56, m);
    }

    /**
     * Final step for the side that answered a key offer. exchangeKeys parked the secret under the
     * hash of the offer's packet ID, so this works only if the approval carries that same ID. An
     * unknown hash is ignored, and the entry is removed once used.
     */
    private void approveKey(Message message) {
        int keyHash = message.getPacketID().hashCode();
        byte[] secret = EncryptionHelper.NotApprovedSecrets.get(keyHash, null);
        if (secret != null) {
            EncryptionHelper.NotApprovedSecrets.delete(keyHash);
            saveSecret(secret, message);
        }
    }

    /**
     * Starts a key exchange off the main thread. A new public-key message to the sender is
     * created, and an EC pair is generated under the hash of that message's fresh packet ID. The
     * hex public key then goes out under code 37. If a pair already exists under that hash, or
     * generation throws, nothing is sent.
     */
    private void askNewPublicKey(final Message failedMessage) {
        new AsyncTaskEx<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Message message = Message.getPublicKeyMessage(failedMessage.getFrom(), null);
                int keyHash = message.getPacketID().hashCode();
                KeyPair kp = EncryptionHelper.GeneratedKeys.get(keyHash, null);
                if (kp == null) {
                    try {
                        kp = EncryptionHelper.generateEcKeys(keyHash);
                    } catch (InvalidAlgorithmParameterException e) {
                        e.printStackTrace();
                    } catch (NoSuchProviderException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidKeySpecException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    }

                    if (kp != null) {
                        String publicKey = new String(Hex.encode(kp.getPublic().getEncoded()));
                        message.setPublicKey(EncryptionHelper.getiOsKey(publicKey));
                        AnsaService.notifyClients(37, message);
                    }
                }
                return null;
            }
        }.executeEx();
    }

    /**
     * Handles both roles of the exchange. Example: A offers with ID P, holding a pair under
     * hash(P). B has no pair there, so B parks a secret and replies with ID P. A finds its pair,
     * saves the secret and sends an approval. B's approveKey then saves its parked secret.
     */
    private void exchangeKeys(final Message publicKeyMessage) {
        new AsyncTaskEx<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int keyHash = publicKeyMessage.getPacketID().hashCode();
                byte[] publicKey = Hex.decode(EncryptionHelper.getNormalizedKey(publicKeyMessage.getPublicKey()));
                KeyPair kp = EncryptionHelper.GeneratedKeys.get(keyHash, null);
                byte[] secret = null;
                // No local pair under this hash means we are the responder. A new pair is
                // generated, and the secret is derived from the peer's public key and our private
                // key.
                if (kp == null) {

                    try {
                        kp = EncryptionHelper.generateEcKeys(keyHash);
                        secret = EncryptionHelper.getSharedSecret(publicKey, kp.getPrivate().getEncoded());
                    } catch (InvalidAlgorithmParameterException e) {
                        e.printStackTrace();
                    } catch (NoSuchProviderException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidKeySpecException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    }

                    // The secret stays unapproved until approveKey confirms it, so this side does
                    // not use it before the initiator has saved its own copy.
                    if (kp != null && secret != null) {
                        EncryptionHelper.NotApprovedSecrets.put(keyHash, secret);

                        Message m = Message.getPublicKeyMessage(publicKeyMessage.getFrom(),
                                EncryptionHelper.getiOsKey(new String(Hex.encode(kp.getPublic().getEncoded()))));

                        // Reusing the offer's packet ID is what lets the initiator find its pair
                        // under the same hash.
                        m.setPacketID(publicKeyMessage.getPacketID());

                        AnsaService.notifyClients(37, m);
                    }
                } else {
                    // The initiator's pair is removed before derivation, so it is used for one
                    // derivation at most. A later reply with the same ID takes the responder
                    // branch.
                    EncryptionHelper.GeneratedKeys.delete(keyHash);
                    try {
                        secret = EncryptionHelper.getSharedSecret(publicKey, kp.getPrivate().getEncoded());
                    } catch (NoSuchProviderException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidKeySpecException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    }

                    if (secret != null) {
                        saveSecret(secret, publicKeyMessage);
                        Message m = Message.getApproveKeyMessage(publicKeyMessage);
                        AnsaService.notifyClients(37, m);
                    }
                }
                return null;
            }
        }.executeEx();
    }

    /**
     * The secret is stored hex-encoded under the message's conversation id, which incoming
     * messages set to the peer's short jid, together with the message's resource.
     */
    private void saveSecret(byte[] secret, Message message) {
        String secretKey = new String(Hex.encode(secret));
        EncryptionHelper.saveKey(message.getConversationId(), message.getResource(), secretKey);
    }

    /**
     * Confirms first, though available and unavailable presence are skipped by the confirmer, then
     * acts on the presence type. The sender's resource is updated for every type after the switch,
     * including types with no case.
     */
    final PacketListener presenceListener = new PacketListener() {

        @Override
        public void processPacket(final Packet packet) {
            incomingMessageConfirmativeListener.processPacket(packet);

            Presence presence = (Presence) packet;
            switch (presence.getType()) {
                case subscribe:
                    String reqText = null;
                    boolean isTextExists = false;
                    // Only the first DefaultPacketExtension named invitationText is read. A
                    // subscribe without one, or with no value in it, is ignored entirely.
                    for (PacketExtension pe : presence.getExtensions()) {
                        if ("invitationText".equals(pe.getElementName()) && pe instanceof DefaultPacketExtension) {
                            reqText = ((DefaultPacketExtension) pe).getValue("value");

                            if (reqText != null) {
                                isTextExists = true;
                            }
                            break;
                        }
                    }
                    if (isTextExists) {
                        onNewFriendRequest(presence, reqText);
                    }
                    break;
                case available:
                case unavailable:
                    PacketExtension pe = presence.getExtension("vcard-temp:x:update");
                    // Avatar and name updates are skipped for presence from the user's own
                    // account. They are attempted only when the update extension carries a photo
                    // hash or a name.
                    if (pe != null && !Helper.getShortJid(packet.getFrom()).equals(Helper.getShortJid(Helper.getCurrentUserJid()))) {
                        DefaultPacketExtension dpe = (DefaultPacketExtension) pe;
                        String sha1 = dpe.getValue("photo");
                        String name = dpe.getValue("name");
                        if ((sha1 != null) || (name != null)) {
                            updateAvatar(presence, name, sha1);
                        }

                    }
                    // Clients get code 4 for every available or unavailable presence, whether or
                    // not an update was found.
                    AnsaService.notifyClients(4, presence);
                    break;
                case unsubscribed:
                    XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                        @Override
                        public void onConnectionEstablished(XmppConnection connection, XMPPException error) {
                            if (error == null) {
                                // The local state changes only after the server has removed the
                                // user. On failure nothing changes locally.
                                connection.removeUserAsync(packet.getFrom(), new Callback<Void, XMPPException>() {
                                    @Override
                                    public void onComplete(Void result) {
                                        String userShortJid = Helper.getShortJid(presence.getFrom());
                                        new FriendRequestsDAO().removeRequest(userShortJid);

                                        UsersDAO usersDAO = new UsersDAO();
                                        VCard user = usersDAO.getUser(userShortJid);
                                        // The subscription is reset to none, and the Friends and
                                        // both blocking groups are removed before saving. Clients
                                        // then get codes 391 and 13.
                                        user.setField("subscription", RosterPacket.ItemType.none.name());
                                        user.getUserGroups().remove("Friends");
                                        user.getUserGroups().remove("has_blocked_me");
                                        user.getUserGroups().remove("2_blocked");

                                        new UsersDAO().updateUserAsync(user);
                                        AnsaService.notifyClients(391, user);
                                        AnsaService.notifyClients(13, user);
                                    }

                                    @Override
                                    public void onError(XMPPException error) {

                                    }
                                });
                            }
                        }
                    });

                    break;
            }
            updateLastResource(presence.getFrom());
        }
    };

    /**
     * Passes the short jid, the full jid and the resource (null when there is none) to
     * EncryptionHelper. The class lock, shared with getInstance, covers only the dispatch of the
     * asynchronous update.
     */
    private void updateLastResource(final String jid) {
        synchronized (XmppListener.class) {
            String shortJid = Helper.getShortJid(jid);
            String resource = Helper.getResource(jid, null);
            EncryptionHelper.updateLastResourceAsync(shortJid, jid, resource);
        }
    }

    /**
     * Compares the stored CHECKSUM with the announced photo hash. The avatar is refreshed only
     * when at least one is non-empty and the two differ. Example: stored "" and hash "" skips the
     * refresh and takes the name path if a name is present. Users with no local record are
     * ignored.
     */
    private void updateAvatar(final Presence presence, String name, final String sha1) {
        new UsersDAO().getUserAsync(Helper.getShortJid(presence.getFrom()), new IAsyncTransactionListener<VCard>() {
            @Override
            public void onTransactionComplete(VCard result) {
                if (result != null) {
                    boolean isUpdateAvatar = !TextUtils.isEmpty(result.getField("CHECKSUM")) || !TextUtils.isEmpty(sha1);

                    if (isUpdateAvatar && !TextUtils.equals(result.getField("CHECKSUM"), sha1)) {
                        String username = Helper.getShortJid(result.getJabberId());
                        String md5Checksum = EncryptionHelper.getMd5Checksum(username);

                        // Cached entries for both the avatar URI and the local file named by the
                        // MD5 of the username are cleared from image loaders 1 and 2. The file
                        // itself is then deleted, so the next load has to fetch it again.
                        String md5Uri = Uri.fromFile(new File(StorageHelper.getAvatarsDir(), md5Checksum)).toString();
                        String avatarUri = AnsaApplication.getAvatarUriFor(username);
                        ImageUtils.clearImagesCache(AnsaApplication.getImageLoader(1), avatarUri);
                        ImageUtils.clearImagesCache(AnsaApplication.getImageLoader(2), avatarUri);
                        ImageUtils.clearImagesCache(AnsaApplication.getImageLoader(2), md5Uri);
                        ImageUtils.clearImagesCache(AnsaApplication.getImageLoader(1), md5Uri);
                        new File(StorageHelper.getAvatarsDir(), md5Checksum).delete();

                        updateAvatar(presence, sha1);
                    } else if (name != null) {
                        updateAvatar(presence, null);
                    }
                }
            }
        });

    }

    /**
     * Runs on NETWORK_EXECUTOR because vCard.load blocks. When a hash is given, it is stamped as
     * CHECKSUM, the cached entry is dropped, and clients get code 44. Without a hash, the saved
     * user is read back and sent under code 41. XMPP and argument errors are only logged.
     */
    private void updateAvatar(final Presence presence, final String sha1) {
        ThreadSafeHelper.NETWORK_EXECUTOR.submit(new PriorityRunnable() {
            @Override
            public void runImpl() {
                String jid = Helper.getLongJid(Helper.getShortJid(presence.getFrom()));
                VCard vCard = new VCard();
                try {

                    vCard.load(XmppConnector.getConnection(), jid);
                    boolean hasSha1 = !TextUtils.isEmpty(sha1);
                    if (hasSha1) {
                        vCard.setField("CHECKSUM", sha1);
                        AnsaApplication.getImageLoader(2).removeImageEntry(Helper.getAvatarApi(Helper.getShortJid(vCard.getJabberId())));
                    }

                    UsersDAO uDao = new UsersDAO();
                    uDao.updateUser(vCard);
                    if (hasSha1 && !TextUtils.isEmpty(vCard.getJabberId())) {
                        AnsaService.notifyClients(44, vCard);
                    }

                    if (!hasSha1) {
                        uDao.getUserAsync(vCard.getJabberId(), new IAsyncTransactionListener<VCard>() {
                            @Override
                            public void onTransactionComplete(VCard result) {
                                if (result != null) {
                                    AnsaService.notifyClients(41, result);
                                }
                            }
                        });
                    }

                } catch (XMPPException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Added and updated entries are synced through updateEntries in the background. Deleted
     * entries are reset like an unsubscribe and passed to AllContactsDao.showContact with false.
     * Presence changes go out under code 4, as in presenceListener.
     */
    final RosterListener rosterListener = new RosterListener() {
        @Override
        public void entriesAdded(final Collection<String> addresses) {
            updateEntries(addresses);
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
            updateEntries(addresses);
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
            UsersDAO uDao = new UsersDAO();
            for (String addr : addresses) {
                uDao.getUserAsync(Helper.getShortJid(addr), new IAsyncTransactionListener<VCard>() {
                    @Override
                    public void onTransactionComplete(VCard result) {
                        if (result != null) {
                            result.setField("subscription", RosterPacket.ItemType.none.name());
                            result.getUserGroups().remove("Friends");
                            result.getUserGroups().remove("2_blocked");
                            result.getUserGroups().remove("has_blocked_me");
                            new AllContactsDao().showContact(result, false);
                            uDao.updateUserAsync(result);
                            AnsaService.notifyClients(13, result);
                        }
                    }
                });
            }
        }

        @Override
        public void presenceChanged(Presence presence) {
            AnsaService.notifyClients(4, presence);
        }
    };

    /**
     * Runs in the background and shares one UsersDAO across the batch. If there is no connection,
     * the whole batch of changes is dropped without a retry.
     */
    private void updateEntries(final Collection<String> addresses) {
        ThreadSafeHelper.runInBackground(new PriorityRunnable() {
            @Override
            public void runImpl() {
                XmppConnection connection = XmppConnector.getConnection();
                if (connection != null) {
                    Roster roster = connection.getRoster();
                    UsersDAO usersDAO = new UsersDAO();
                    for (String addr : addresses) {
                        manageEntries(roster, addr, usersDAO);
                    }
                }
            }
        });
    }

    /**
     * Builds the normalized group list. Names are kept in order, nulls are dropped, and an exact
     * "off_the_record" becomes the default off-record constant. If no name starts with either
     * record prefix, "on_the_record" and the default are appended. Example: [Friends] gives
     * [Friends, on_the_record, default]. A mutual entry loses invite_send.
     */
    private static ArrayList<String> updateRosterEntryGroups(RosterEntry entry) {

        ArrayList<String> groups = new ArrayList<String>();
        Collection<RosterGroup> entryGroups = entry.getGroups();
        if (entryGroups != null && !entryGroups.isEmpty()) {
            boolean performGroupConversion = true;
            for (RosterGroup group : entryGroups) {
                String groupName = group.getName();
                if (groupName != null) {
                    if (groupName.equals("off_the_record")) {
                        groupName = ConstantsHelper.GROUP_OFF_THE_RECORD_DEFAULT;
                        performGroupConversion = false;
                    } else if (groupName.startsWith("off_the_record")) {
                        performGroupConversion = false;
                    } else if (groupName.startsWith("on_the_record")) {
                        performGroupConversion = false;
                    }
                    groups.add(groupName);
                }
            }

            if (performGroupConversion) {
                groups.add("on_the_record");
                groups.add(ConstantsHelper.GROUP_OFF_THE_RECORD_DEFAULT);
            }

            // Mutual subscription means a sent invite has been accepted, so the marker group is
            // dropped. A missing or empty group set returns an empty list without this step.
            if (entry.getType() == RosterPacket.ItemType.both) {
                if (groups.contains("invite_send")) {
                    groups.remove("invite_send");
                }
            }
        }
        return groups;
    }

    /**
     * The comparison is order-sensitive, element by element: [a, b] against [b, a] counts as
     * changed. When either argument is null, the result is true only if the first one is null.
     */
    private static boolean groupsChanged(Collection<String> groupsA, Collection<String> groupsB) {
        if (groupsA != null && groupsB != null) {
            if (groupsA.size() != groupsB.size()) return true;
            Iterator<String> groupsIterator = groupsA.iterator();
            Iterator<String> groups2Iterator = groupsB.iterator();
            while (groupsIterator.hasNext())
                if (!Helper.areEqual(groupsIterator.next(), groups2Iterator.next())) return true;
            return false;
        }
        return groupsA == null;
    }

    /**
     * Syncs one roster address into the local store. The groups as the server has them are
     * compared with the normalized list, and a difference means the entry is rewritten with the
     * normalized groups. Known users get transition notifications, and unknown ones are created
     * and then filled from their vCard.
     */
    private void manageEntries(Roster roster, String addr, UsersDAO usersDAO) {

        RosterEntry entry = roster.getEntry(addr);
        if (entry != null) {
            // Entries in a pending state, such as to or from, are removed from the roster. Only
            // both and none are synced locally.
            if (RosterPacket.ItemType.both != entry.getType() && RosterPacket.ItemType.none != entry.getType()) {
                try {
                    roster.removeEntry(entry);
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            } else {
                final String userJid = entry.getUser();
                // The "security" address is never synced into the local user store.
                if (TextUtils.equals("security", Helper.getShortJid(userJid))) return;

                VCard localUser = usersDAO.getUser(userJid, false);

                ArrayList<String> groupsInRoster = new ArrayList<String>();

                for (RosterGroup group : entry.getGroups()) {
                    groupsInRoster.add(group.getName());
                }

                ArrayList<String> groups = updateRosterEntryGroups(entry);

                boolean createEntry = groupsChanged(groupsInRoster, groups);

                if (localUser != null) {
                    String subscriptionType = localUser.getField("subscription");
                    // The stored subscription must be empty or an exact ItemType name, because
                    // valueOf rejects any other text.
                    final RosterPacket.ItemType oldType = (!TextUtils.isEmpty(subscriptionType) ? RosterPacket.ItemType.valueOf(subscriptionType) : null);
                    final RosterPacket.ItemType newType = entry.getType();
                    // Full vCard details are fetched once, the first time the user is mutual and
                    // their info is not yet loaded.
                    if (!localUser.isInfoLoaded() && newType == RosterPacket.ItemType.both) {
                        VCardLoader.getInstance().loadUserVCardAsync(localUser.getJabberId(), XmppConnector.getConnection(), new Callback<VCard, Void>() {
                            @Override
                            public void onComplete(VCard result) {
                                localUser.setFirstName(result.getFirstName());
                                localUser.setLastName(result.getLastName());
                                localUser.setEmail(result.getEmail());
                                localUser.setField("TEL", result.getField("TEL"));
                                localUser.setInfoLoaded(true);

                                checkInAddressBook(localUser);
                                usersDAO.updateUser(localUser, true);
                                AnsaService.notifyClients(41, localUser);
                            }

                            @Override
                            public void onError(Void error) {

                            }
                        });
                    }


                    boolean updateUser = false;
                    // A subscription change is always saved. Going from both to none sends codes
                    // 13 and 391. Going to both from none or unset sends 39 and 12. Other
                    // transitions are saved without notifying.
                    if (newType != oldType) {
                        localUser.setField("subscription", newType.name());

                        if (oldType == RosterPacket.ItemType.both && newType == RosterPacket.ItemType.none) {
                            AnsaService.notifyClients(13, localUser);
                            AnsaService.notifyClients(391, localUser);
                        } else if (newType == RosterPacket.ItemType.both && (oldType == RosterPacket.ItemType.none || oldType == null)) {
                            AnsaService.notifyClients(39, localUser);
                            AnsaService.notifyClients(12, localUser);
                        }

                        updateUser = true;
                    } else {
                        //check for group changes
                        if (newType == RosterPacket.ItemType.both || newType == RosterPacket.ItemType.none) {
                            updateUser = groupsChanged(groups, localUser.getUserGroups());
                        }
                    }

                    // Read before setUserGroups runs, so notifyGroupsChanged can compare the
                    // stored groups with the normalized ones.
                    final Collection<String> existedGroups = localUser.getUserGroups();
                    if (updateUser) {
                        localUser.setUserGroups(groups);
                        checkInAddressBook(localUser);
                        usersDAO.updateUser(localUser, false);
                    }

                    notifyGroupsChanged(existedGroups, groups, localUser);

                    if (createEntry) {
                        try {
                            // The entry is rewritten with the short jid as its name and the
                            // normalized groups. A failure is only logged, and the local record
                            // keeps the new groups.
                            roster.createEntry(localUser.getJabberId(), Helper.getShortJid(localUser.getJabberId()), groups.toArray(new String[groups.size()]));
                        } catch (XMPPException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    if (createEntry || updateUser) {
                        AnsaService.notifyClients(41, localUser);
                    }

                } else {
                    // For an unknown user, a minimal record is created at once from the roster
                    // data and sent under code 41. Name, email and phone follow from the vCard
                    // fetch.
                    final VCard vCard = new VCard();
                    vCard.setJabberId(userJid);
                    vCard.setField("subscription", entry.getType().name());
                    vCard.setUserGroups(groups);
                    checkInAddressBook(vCard);
                    usersDAO.createUserIfNotExist(vCard, true);

                    AnsaService.notifyClients(41, vCard);

                    // An empty old group list makes notifyGroupsChanged skip the record-mode
                    // codes, which fire only for users that already had groups.
                    notifyGroupsChanged(new ArrayList<String>(), groups, vCard);

                    VCardLoader.getInstance().loadUserVCardAsync(userJid, XmppConnector.getConnection(), new Callback<VCard, Void>() {
                        @Override
                        public void onComplete(VCard result) {
                            // The loaded phone number lets a conversation held under that phone
                            // move to the jid before the record is completed.
                            mergeConversation(result.getJabberId(), result.getField("TEL"));
                            vCard.setFirstName(result.getFirstName());
                            vCard.setLastName(result.getLastName());
                            vCard.setEmail(result.getEmail());
                            vCard.setField("TEL", result.getField("TEL"));
                            checkInAddressBook(vCard);
                            vCard.setInfoLoaded(true);
                            usersDAO.createUserIfNotExist(vCard, true, true);
                            AnsaService.notifyClients(41, vCard);
                        }

                        @Override
                        public void onError(Void error) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing without a TEL field. When no display name is set, device contacts are searched
     * by phone, and the first match becomes "Name Surname" trimmed, so an empty surname gives just
     * the name. loadInBackground runs on the calling thread, so every caller must already be off
     * the main thread.
     */
    private void checkInAddressBook(VCard vCard) {
        Log.i(TAG, vCard.getJabberId() + ", tel: " + vCard.getField("TEL"));
        if (!TextUtils.isEmpty(vCard.getField("TEL"))) {
            if (TextUtils.isEmpty(vCard.getDisplayName())) {
                if (loader == null) {
                    loader = new CachedLocalContactsPhonesLoader(context, context.getContentResolver());
                }

                loader.setPhone(vCard.getField("TEL"));
                List<LocalContact> contacts = loader.loadInBackground();
                if (contacts != null && !contacts.isEmpty()) {
                    LocalContact contact = contacts.get(0);
                    if (contact.Phone.contains(vCard.getField("TEL"))) {
                        vCard.setDisplayName(String.format("%s %s", contact.Name, contact.Surname).trim());
                    } else {
                        loader.setPhone(vCard.getField("TEL"));
                        contacts = loader.loadInBackground();
                        if (contacts != null && !contacts.isEmpty()) {
                            contact = contacts.get(0);
                            vCard.setDisplayName(String.format("%s %s", contact.Name, contact.Surname).trim());
                        }
                    }
                }
            }
            // A mutual friend with a phone is deleted from the all-contacts table, and clients get
            // code 58.
            if (TextUtils.equals(vCard.getField("subscription"), RosterPacket.ItemType.both.name()) && vCard.getUserGroups().contains("Friends")) {
                AllContactsDao allDao = new AllContactsDao();

                allDao.deleteContact(vCard, false);

                AnsaService.notifyClients(58, vCard);
            }
        }
    }

    /**
     * Sends one code per tracked group change. Leaving 2_blocked sends 15 and entering it sends
     * 14. For has_blocked_me the codes are 17 and 16. For Friends they are 13 and 12. Record-mode
     * changes are checked only when the old group list is non-empty.
     */
    private void notifyGroupsChanged(Collection<String> existedGroups, Collection<String> newGroups, VCard user) {
        if (existedGroups.contains("2_blocked")) {
            if (!newGroups.contains("2_blocked")) {
                AnsaService.notifyClients(15, user);
            }
        } else {
            if (newGroups.contains("2_blocked")) {
                AnsaService.notifyClients(14, user);
            }
        }

        if (existedGroups.contains("has_blocked_me")) {
            if (!newGroups.contains("has_blocked_me")) {
                AnsaService.notifyClients(17, user);
            }
        } else {
            if (newGroups.contains("has_blocked_me")) {
                AnsaService.notifyClients(16, user);
            }
        }

        if (existedGroups.size() != 0) {
            // Gaining on_the_record sends 22. Not having it and either losing it or changing the
            // off-record group sends 21.
            if (newGroups.contains("on_the_record") && !existedGroups.contains("on_the_record")) {
                AnsaService.notifyClients(22, user);
            } else if (!newGroups.contains("on_the_record") && (existedGroups.contains("on_the_record") || !Helper.areEqual(ConstantsHelper.retrieveGroupOffTheRecord(existedGroups), ConstantsHelper.retrieveGroupOffTheRecord(newGroups)))) {
                AnsaService.notifyClients(21, user);
            }
        }

        if (existedGroups.contains("Friends")) {
            if (!newGroups.contains("Friends")) {
                // The user's own current groups are changed here, so the caller's vCard object
                // loses has_blocked_me when the friendship ends.
                if (user.getUserGroups().contains("has_blocked_me")) {
                    user.getUserGroups().remove("has_blocked_me");
                }
                AnsaService.notifyClients(13, user);
            }
        } else {
            if (newGroups.contains("Friends")) {
                AnsaService.notifyClients(12, user);
            }
        }
    }

    /**
     * A close sends code 52 and sets the global offline state. A close on error also arms the
     * connectivity receiver, so a later network change can rebuild the connection. A successful
     * reconnection disarms it, sends code 53, and restores the offline state according to whether
     * the app is in the foreground.
     */
    final ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void connectionClosed() {
            Log.i(TAG, "connection closed");
            AnsaService.notifyClients(52, null);

            AnsaApplication.setGlobalOfflineState(true, true, false);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.i(TAG, "connection closed on error");
            // anotherDeviceLoggedListener raises exactly this message, which adds code 32 before
            // the normal close handling.
            if ("another_device_connected".equals(e.getMessage())) {
                AnsaService.notifyClients(32, null);
            }

            connectionClosed();
            AnsaApplication.getInstance().registerReceiver(CONNECTIVITY_STATE_RECEIVER, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log.i(TAG, "reconnecting started");
            AnsaService.notifyClients(52, null);
        }

        @Override
        public void reconnectionSuccessful() {
            AnsaApplication.getInstance().unregisterReceiver(CONNECTIVITY_STATE_RECEIVER);
            Log.i(TAG, "reconnection successful");
            AnsaService.notifyClients(53, null);
            AnsaApplication.setGlobalOfflineState(!AppFocusService.isForeground(), false, true, true);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.i(TAG, "reconnection failed");
        }

        // Reacts only when the computed state flips. isConnected starts false, so the first
        // broadcast reporting a connection acts. Auto-reconnect is turned off on a stale
        // connection, then turned back on once a new connection attempt completes, and the
        // connection is dropped if that attempt reported an error.
        private final BroadcastReceiver CONNECTIVITY_STATE_RECEIVER = new BroadcastReceiver() {
            private boolean isConnected;

            @Override
            public void onReceive(final Context context, final Intent intent) {
                boolean hasConnection = hasConnection(context, intent);
                if (isConnected != hasConnection) {
                    isConnected = hasConnection;
                    if (hasConnection) {
                        XmppConnection connection = XmppConnector.getConnection();
                        if (connection == null || !connection.isConnected()) {
                            if (connection != null)
                                connection.setCanReconnect(false);

                            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                                @Override
                                public void onConnectionEstablished(XmppConnection connection, XMPPException error) {
                                    connection.setCanReconnect(true);
                                    if (error != null)
                                        connection.disconnect();
                                }
                            });
                        }
                    }
                }
            }

            // Returns false when the broadcast says there is no connectivity. Before API 17 the
            // NetworkInfo extra is used; later versions look the network up by the
            // EXTRA_NETWORK_TYPE value, with -1 when it is missing. The active network is the
            // fallback. The result is true only for a connected network of a desired type.
            private boolean hasConnection(final Context context, final Intent intent) {
                boolean hasConnection = false;
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {

                    NetworkInfo networkInfo = null;

                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        networkInfo = intent
                                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    } else {
                        networkInfo = cm.getNetworkInfo(intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1));
                    }

                    if (null == networkInfo) {
                        networkInfo = cm.getActiveNetworkInfo();
                    }

                    if (null != networkInfo) {
                        int networkType = networkInfo.getType();
                        for (int networkTypeDesired : NETWORK_TYPES_DESIRED) {
                            if (networkType == networkTypeDesired) {
                                hasConnection = networkInfo.isConnected();
                                break;
                            }
                        }
                    }
                }
                return hasConnection;
            }
        };
    };

    /**
     * Handles a friend-registered notice. The per-contact database file named after the jid plus
     * ".db" is deleted, the phone conversation is merged into the jid, and the confirmation is
     * sent last.
     */
    final PacketListener userRegistrationListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            FriendRegisteredIQ friend = (FriendRegisteredIQ) packet;
            String jid = friend.getJid();
            String phone = friend.getPhone();

            // check exists local conversation db and delete
            if (jid != null && jid.indexOf(File.separatorChar) < 0) {
                File conversation = context.getDatabasePath(jid + ".db");
                if (conversation.exists()) {
                    conversation.delete();
                }
            }
            // merge conversation in main db
            mergeConversation(jid, phone);
            incomingMessageConfirmativeListener.processPacket(packet);
        }
    };

    /**
     * Reverses the registration merge for the removed user, then confirms the notice.
     */
    final PacketListener userUnRegistrationListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            FriendUnRegisteredIQ friend = (FriendUnRegisteredIQ) packet;
            String jid = friend.getJid();
            String phone = friend.getPhone();

            onUserRemoved(phone, jid);

            incomingMessageConfirmativeListener.processPacket(packet);
        }
    };

    final PacketListener phoneVerifiedListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // Only VCard packets are sent under code 47. Code 461 is sent for any packet when the
            // static flag is set to true, and a null flag counts as unset.
            if (packet instanceof VCard)
                AnsaService.notifyClients(47, packet);

            if (PromptSmsFragment.SHOULD_RELOAD_CONTACTS_ON_VCARD_CHANGED != null && PromptSmsFragment.SHOULD_RELOAD_CONTACTS_ON_VCARD_CHANGED) {
                AnsaService.notifyClients(461, null);
            }
        }
    };

    final PacketListener anotherDeviceLoggedListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // A login elsewhere is handled as a forced close with the marker message, so the same
            // close handling and receiver registration follow.
            connectionListener.connectionClosedOnError(new Exception("another_device_connected"));
        }
    };

    /**
     * Uses the phone from the notice, or else the stored TEL. With neither, it logs and stops. The
     * unmerge happens only when the user's phone is present in all-contacts: messages are re-keyed
     * from jid to phone, conversations are unmerged, media folders move back, and clients get code
     * 181.
     */
    private void onUserRemoved(String phone, String jid) {
        String shortJid = Helper.getShortJid(jid);

        UsersDAO usersDAO = new UsersDAO();
        VCard user = usersDAO.getUser(shortJid);
        if (TextUtils.isEmpty(phone)) {
            if (user == null || TextUtils.isEmpty(user.getField("TEL"))) {
                Log.e("FriendUnregistered", "phone is empty");
                return;
            } else {
                phone = user.getField("TEL");
            }
        }

        if (user != null && new AllContactsDao().phoneExists(user)) {
            ConversationDAO conDao = new ConversationDAO();

            MessagesDAO messagesDAO = new MessagesDAO();
            messagesDAO.updateMessages(shortJid, phone);

            CachedLocalContactsPhonesLoader loader = new CachedLocalContactsPhonesLoader(context, context.getContentResolver());
            loader.setPhone(phone);

            List<LocalContact> localContacts = loader.loadInBackground();
            // The name comes from the first device contact's toString, or is null when the phone
            // matches no contact.
            String name = localContacts.isEmpty() ? null : localContacts.get(0).toString();

            boolean isUnMerged = conDao.unmergeConversations(phone, shortJid, name);
            Conversation conversation = new Conversation(phone);

            if (!TextUtils.isEmpty(name)) {
                conversation.setName(name);
            }

            if (isUnMerged) {
                StorageHelper.renameDir(StorageHelper.getImagesDirForConversation(Helper.getShortJid(jid)), StorageHelper.getImagesDirForConversation(phone));
                StorageHelper.renameDir(StorageHelper.getVideosDirForConversation(Helper.getShortJid(jid)), StorageHelper.getVideosDirForConversation(phone));

                Log.d("NEWDIRS", jid + " " + phone);

                AnsaService.notifyClients(181, conversation);
            }
        }
    }

    /**
     * Moves a phone-keyed conversation onto the jid. With an empty phone it only logs. Messages
     * are re-keyed even when mergeConversations reports no merge, but folders are renamed and code
     * 181 is sent only when a merge happened.
     */
    private void mergeConversation(String jid, String phone) {
        if (TextUtils.isEmpty(phone)) {
            Log.e("FriendRegistered", "phone is empty");
        } else {
            String shortJid = Helper.getShortJid(jid);

            CachedLocalContactsPhonesLoader loader = new CachedLocalContactsPhonesLoader(context, context.getContentResolver());
            loader.setPhone(phone);

            List<LocalContact> localContacts = loader.loadInBackground();
            String name = localContacts.isEmpty() ? null : localContacts.get(0).toString();

            ConversationDAO conDao = new ConversationDAO();
            boolean isMerge = conDao.mergeConversations(phone, shortJid, name);

            MessagesDAO messagesDAO = new MessagesDAO();
            messagesDAO.updateMessages(phone, shortJid);

            Conversation conversation = new Conversation(shortJid);
            conversation.setPhoneNumber(phone);
            conversation.setName(name);

            if (isMerge) {
                StorageHelper.renameDir(StorageHelper.getImagesDirForConversation(phone), StorageHelper.getImagesDirName(jid));
                StorageHelper.renameDir(StorageHelper.getVideosDirForConversation(phone), StorageHelper.getVideosDirName(jid));

                Log.d("NEWDIRS", jid + " " + phone);

                AnsaService.notifyClients(181, conversation);
            }
        }
    }

    /**
     * When the requester is already a local friend or in invite_send, the request is accepted
     * automatically with Friends and the default off-record group. Otherwise a roster entry
     * already in the Friends group ends processing, unknown users get their vCard stored, and the
     * request is saved.
     */
    private void onNewFriendRequest(final Presence presence, String reqText) {
        final FriendRequest fr = new FriendRequest();
        fr.setJid(Helper.getShortJid(presence.getFrom()));
        fr.setRequestText(reqText);
        fr.setIncoming(true);
        new UsersDAO().getUserAsync(fr.getJid(), new IAsyncTransactionListener<VCard>() {
            @Override
            public void onTransactionComplete(final VCard user) {
                if (user != null && (user.getUserGroups().contains("Friends") || user.getUserGroups().contains("invite_send"))) {
                    XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                        @Override
                        public void onConnectionEstablished(XmppConnection connection, XMPPException error) {
                            if (error == null) {
                                // The 2_blocked group is removed only from the local object, so
                                // the codes sent on success report the user without it.
                                if (user.getUserGroups().contains("2_blocked")) {
                                    user.getUserGroups().remove("2_blocked");
                                }
                                connection.updateUserGroupsAsync(user.getJabberId(), Arrays.asList("Friends", ConstantsHelper.GROUP_OFF_THE_RECORD_DEFAULT), 1, RosterPacket.ItemType.force_both, new Callback<Collection<String>, XMPPException>() {
                                    @Override
                                    public void onComplete(Collection<String> result) {
                                        AnsaService.notifyClients(39, user);
                                        AnsaService.notifyClients(12, user);
                                    }

                                    @Override
                                    public void onError(XMPPException error) {

                                    }
                                });
                            }
                        }
                    });
                } else {
                    XmppConnection xmppConnection = XmppConnector.getConnection();
                    if (xmppConnection != null) {
                        final Roster xmppRoster = xmppConnection.getRoster();
                        final RosterEntry requestEntry = xmppRoster.getEntry(presence.getFrom());
                        final RosterGroup friendsGroup = xmppRoster.getGroup("Friends");
                        if (requestEntry != null && friendsGroup != null && requestEntry.getGroups().contains(friendsGroup)){
                            return;
                        }
                    }

                    if (user == null) {
                        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                            @Override
                            public void onConnectionEstablished(XmppConnection connection, XMPPException error) {
                                if (error == null) {
                                    VCardLoader.getInstance().loadUserVCardAsync(presence.getFrom(), connection, new Callback<VCard, Void>() {
                                        @Override
                                        public void onComplete(VCard result) {
                                            result.setInfoLoaded(true);
                                            new UsersDAO().createUserIfNotExistAsync(result);
                                        }

                                        @Override
                                        public void onError(Void error) {

                                        }
                                    });
                                }
                            }
                        });
                    }

                    new FriendRequestsDAO().createRequestIfNotExistsAsync(fr, new IAsyncTransactionListener<Boolean>() {
                        @Override
                        public void onTransactionComplete(Boolean result) {
                            // A null result sends code 301. True sends code 30, refreshes the
                            // notification and, when the app is in the background, queues the user
                            // or a jid-only stub as pending. False changes nothing.
                            if (result == null) {
                                AnsaService.notifyClients(301, fr);
                            } else if (result) {
                                AnsaService.notifyClients(30, fr);
                                NotificationsHelper.updateNotification();
                                if (!AppFocusService.isForeground()) {
                                    VCard pending = user;
                                    if (pending == null) {
                                        pending = new VCard();
                                        pending.setJabberId(Helper.getLongJidWithoutHash(presence.getFrom()));
                                    }
                                    BaseActivity.PENDING_FRIEND_REQUESTS.add(pending);
                                }
                            }
                        }
                    });
                }
            }
        });
    }
}
