/*
 * A lazily created singleton that dispatches app-wide commands for the messenger. Every call to
 * start or notifyClients ends up here. Intent payloads are read by their action string: message
 * deletion or network change. Any other payload goes to handleCommand, which first switches on the
 * payload type (Message, Conversation, Presence, VCard), then switches on the command alone for
 * session work such as login, logout and account deletion. Most handled commands are then posted
 * to the registered listeners on the UI thread. Outgoing messages pass through sendMessage, which
 * checksums media, stores single-recipient packets in the postponed store, sends one copy per
 * recipient over an XMPP chat, and queues media for upload.
 */
package com.selvovia.messenger.utils.misc;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.database.DAO.PostponedPacketsDAO;
import com.selvovia.messenger.database.DBHelper;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.interfaces.IServiceListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.network.amazon.AmazonDownloader;
import com.selvovia.messenger.network.amazon.AmazonHelper;
import com.selvovia.messenger.network.amazon.AmazonMessageStatusUpdater;
import com.selvovia.messenger.network.amazon.AmazonUploader;
import com.selvovia.messenger.receivers.AnsaHomeWidget;
import com.selvovia.messenger.services.AppFocusService;
import com.selvovia.messenger.services.GCMIntentService;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.selvovia.messenger.xmpp.XmppListener;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DeliveryRequestExtension;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Not an Android Service subclass: a plain object reached through getInstance, with static entry
 * points start and notifyClients.
 */
public class AnsaService {

    private static final String TAG = AnsaService.class.getSimpleName();

    /**
     * Assigned only inside getInstance and never cleared by this class.
     */
    private static AnsaService _instance;

    /**
     * Shared by all callers and guarded by synchronizing on the list itself. Null entries are
     * pruned lazily the next time clients are notified.
     */
    private static final ArrayList<IServiceListener> mClients = new ArrayList<IServiceListener>();

    /**
     * Monitor used only to serialize the first construction of the singleton.
     */
    private static final Object SERVICE_LOCK = new Object();

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both saw null from each building an instance.
     */
    public static AnsaService getInstance(){
        if(_instance == null){
            synchronized (SERVICE_LOCK){
                if(_instance == null)
                    _instance = new AnsaService();
            }
        }
        return _instance;
    }

    /**
     * Runs on a background thread and hands every stored OTR message to OTRService for the current
     * user. Nothing is done when no user JID is available.
     */
    private void checkForOTRMessages(){
        ThreadSafeHelper.runInBackground(new PriorityRunnable() {
            @Override
            public void runImpl() {
                String currentUser = Helper.getCurrentUserJid();
                if(!TextUtils.isEmpty(currentUser)) {
                    MessagesDAO dao = new MessagesDAO();
                    List<Message> messageList = dao.getOTRMessages();

                    if(messageList != null) {
                        for (Message message : messageList) {
                            OTRService.start(AnsaApplication.getInstance(), currentUser, message);
                        }
                    }
                }
            }
        });
    }

    /**
     * Duplicates are rejected through contains, so a listener registered twice is still notified
     * once.
     */
    public static void addListener(IServiceListener listener) {
        synchronized (mClients) {
            if (!mClients.contains(listener)){
                mClients.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public static void removeListener(IServiceListener listener) {
        synchronized (mClients) {
            mClients.remove(listener);
        }
    }

    /**
     * Delivery is posted to the UI thread, so listeners run later than the caller and always on
     * that thread. The list is locked during iteration, so add and remove calls from other threads
     * wait until delivery finishes.
     */
    private static <T> void notifyConnectedClients(final int command, final T object){
        ThreadSafeHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mClients) {
                    Iterator<IServiceListener> iterator = mClients.iterator();
                    while (iterator.hasNext()) {
                        IServiceListener listener = iterator.next();
                        if (listener == null) {
                            // Null entries are removed through the iterator, which avoids a
                            // ConcurrentModificationException during the loop.
                            iterator.remove();
                            continue;
                        }
                        listener.handleMessageFromService(command, object);
                    }
                }
            }
        });
    }

    /**
     * Replays packets saved while offline. Each Message is routed through notifyClients(37), which
     * re-enters handleCommand and reaches sendMessage on this same thread. Other packet types go
     * straight onto the current connection. It returns quietly when there is no connection, no
     * DAO, or nothing stored.
     */
    private void resendPostponedPackets()
    {
        XmppConnection connection = XmppConnector.getConnection();

        if (connection == null)
        {
            return;
        }

        PostponedPacketsDAO dao = PostponedPacketsDAO.newInstance();
        if (dao == null)
        {
            return;
        }

        Collection<Packet> packets = dao.readPackets();
        if (packets == null || packets.isEmpty())
        {
            return;
        }

        for (Packet p : packets)
        {
            if (p instanceof Message)
            {
                // resend the message
                notifyClients(37, p);

                // Only Message packets are removed from the store here; other packet types stay
                // stored after they are sent.
                dao.removePacket(p);
                Log.e("OFFLINE MESSAGES", "resend message: " + p.getPacketID());
            }
            else
            {
                connection.sendPacket(p);
            }
        }

    }

    /**
     * Works in three stages: a switch on payload type, then a switch on the command for any
     * payload, then a broadcast to listeners. Cases that return early (37, 31, 50, and 54 without
     * a user) skip the broadcast. Unknown commands are only broadcast. Example: command 9 with a
     * Message sends a read receipt and raises 8, which re-enters here, matches no case, and is
     * simply broadcast; then 9 itself is broadcast.
     */
    private <T> void handleCommand(final int command, T object)
    {
        if (object instanceof Message)
        {
            // message handling
            Message message = (Message) object;
            switch (command) {
                case 10: {
                    // The peer is told about the deletion only when the message came from the
                    // current user.
                    onDeleteMessage(message, Helper.isMyObject(message.getFrom()));
                    break;
                }
                case 102: {
                    // The manual variant marks the row as deleted instead of removing it at once.
                    onDeleteMessageManual(message, Helper.isMyObject(message.getFrom()));
                    break;
                }
                case 103: {
                    // Same as 102, but the peer is never notified.
                    onDeleteMessageManual(message, false);
                    break;
                }
                case 101: {
                    // Local deletion only, with no notice sent to the peer.
                    onDeleteMessage(message, false);
                    break;
                }
                case 37: {
                    // Returns instead of breaking, so resent or forwarded messages are never
                    // broadcast to listeners.
                    sendMessage(message);
                    return;
                }
                case 54:{
                    // download media message
                    String userJid = Helper.getCurrentUserJid();
                    // With no logged-in user the download is skipped, and the early return also
                    // suppresses the broadcast.
                    if(!TextUtils.isEmpty(userJid)){
                        downloadMessage(message);
                        break;
                    }

                    return;
                }
                case 9: {
                    // message shown
                    sendMessage(Message.getReadMessage(message));
                    // The nested notifyClients runs synchronously through start, so listeners get
                    // 8 before the outer broadcast of 9.
                    notifyClients(8, message);

                    // Text messages go to OTRService. Image, video and audio messages instead
                    // raise 888 for listeners.
                    if (!message.isImage() && !message.isVideo() && !message.isAudio()) {
                        OTRService.start(AnsaApplication.getInstance(), message.getTo(), message);
                    } else {
                        notifyClients(888, message);
                    }
                    break;
                }
            }
        } else if (object instanceof Conversation){
            // conversation handling
            Conversation conversation = (Conversation) object;
            switch (command) {
                case 19: {
                    // The clear finishes asynchronously and raises 18, which lands in the case
                    // below and refreshes the widget counter.
                    onClearConversation(conversation);
                    break;
                }
                case 18:{
                    AnsaHomeWidget.updateWidgetCounter();
                    break;
                }

                // Screenshot notices are sent only when the conversation JID is not a valid phone
                // number, and they go to the long form of that JID.
                case 28: {
                    // screenshot notification
                    if (!Helper.isValidPhoneNumber(conversation.getJid())) {
                        String to = Helper.getLongJid(conversation.getJid());
                        sendMessage(Message.getScreenshotTakenMessage(to));
                    }
                    break;
                }
            }
        } else if (object instanceof Presence){
            // presence handling
            Presence presence = (Presence) object;
            switch (command) {
                case 31: {
                    // Invites return early, so command 31 is never broadcast.
                    sendInvite(presence);
                    return;
                }
            }
        } else if(object instanceof VCard){
            VCard vCard = (VCard) object;
            switch (command) {
                // 39 and 391 drop the request from the in-memory pending list and from the
                // database by short JID. Command 13 touches only the in-memory list. Removal from
                // the list depends on VCard equality.
                case 39:
                case 391: {
                    BaseActivity.PENDING_FRIEND_REQUESTS.remove(vCard);
                    FriendRequestsDAO dao = new FriendRequestsDAO();
                    dao.removeRequestAsync(Helper.getShortJid(vCard.getJabberId()), null);
                    break;
                }
                case 13: {
                    BaseActivity.PENDING_FRIEND_REQUESTS.remove(vCard);
                    break;
                }
            }
        }

        // Applies to every payload type, after any type-specific handling above. Cases 50 and 666
        // cast the payload to Bundle, so callers must pass a Bundle or null with those commands.
        switch (command) {
            case 32: {
                logout(null);
                // This re-enters handleCommand with 666, so logout(null) runs again and the
                // logged-in flag is cleared before listeners hear 666.
                notifyClients(666, null);

                Intent logOut = LoginActivity.getStartIntent(AnsaApplication.getInstance());
                logOut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                logOut.putExtra("launch_mode_key", 1);
                AnsaApplication.getInstance().startActivity(logOut);
                break;
            }
            case 42: {
                // delete account
                DBHelper.deleteAccount();

                // The avatar name is the MD5 of the user's short JID. The background image uses
                // the same name prefixed with "bg_", and both are deleted without waiting.
                String avatarFileName = EncryptionHelper.getMd5Checksum(
                        Helper.getShortJid(AnsaApplication.getCurrentUser().getJabberId()));
                AmazonHelper.deleteFileImageAsync(avatarFileName);
                AmazonHelper.deleteFileImageAsync("bg_"+avatarFileName);

                Bundle b = new Bundle();
                b.putBoolean("logoutDeleteAccount", true);
                // Passing logoutDeleteAccount=true makes the 666 path's logout also remove the
                // stored user name, not just the password.
                notifyClients(666, b);

                Intent logOut = LoginActivity.getStartIntent(AnsaApplication.getInstance());
                logOut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AnsaApplication.getInstance().startActivity(logOut);

                // Disconnects only if obtaining the connection reported no error.
                XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                    @Override
                    public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                        if (e == null) {
                            connection.disconnect();
                        }
                    }
                });
                break;
            }
            case 50: {
                // login
                login((Bundle) object);
                // Login returns early, so 50 is never broadcast; success or failure is signalled
                // through later commands.
                return;
            }
            case 53: {
                // The resend reads the database and writes to the network, so it is moved off the
                // calling thread.
                ThreadSafeHelper.runInBackground(new PriorityRunnable() {
                    @Override
                    public void runImpl() {
                        resendPostponedPackets();
                    }
                });
                break;
            }
            case 55: {
                // connected
                ThreadSafeHelper.runInBackground(new PriorityRunnable() {
                    @Override
                    public void runImpl() {
                        resendPostponedPackets();
                    }
                });
                AnsaApplication.setUserLoggedIn(true);
                AnsaHomeWidget.updateWidgetCounter();
                break;
            }
            case 61: {
                // Only logged here; listeners still receive 61 through the broadcast below.
                Log.d("sync", "service");
                break;
            }
            case 666: {
                // logout
                logout((Bundle) object);

                AnsaApplication.setUserLoggedIn(false);
                break;
            }
            // When the phone book sync finishes, 49 is raised and then 59, whose payload is the
            // number of new friends (0 when null), before the in-progress flag is cleared.
            case 461: {
                // synchronize contacts
                PhoneBookSynchronizer.getInstance().synchronizeContacts(AnsaApplication.getInstance(),
                        new PhoneBookSynchronizer.ISynchronizeListener() {
                            @Override
                            public void onContactsSynchronized(Collection<VCard> oldFriends,
                                                               Collection<VCard> newFriends) {
                                notifyClients(49, null);
                                notifyClients(59, newFriends == null ? 0 : newFriends.size());
                                PhoneBookSynchronizer.getInstance().setNotInProgress();
                            }
                        });
                break;
            }
        }

        notifyConnectedClients(command, object);
    }

    /**
     * Schedules a local-only deletion three seconds later on the shared scheduled executor. The
     * peer is not notified, because the flag passed is false.
     */
    public static void deleteMessageByTimer(final Message message){
        ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                AnsaService.getInstance().onDeleteMessage(message, false);
            }
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * If the DAO constructor throws IllegalArgumentException, the error is logged and nothing is
     * downloaded. Otherwise every pending message is queued for download from an AsyncTaskEx
     * background thread.
     */
    private void downloadMessages(){
        MessagesDAO mDao = null;
        try{
            mDao = new MessagesDAO();
        }
        catch(IllegalArgumentException e){
            Crashlytics.logException(e);
            e.printStackTrace();
            return;
        }

        final MessagesDAO finalMDao = mDao;
        new AsyncTaskEx<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                List<Message> messages = finalMDao.getMessagesForDownload();
                if(messages != null){
                    Log.d(TAG, String.format("Messages for download: %d", messages.size()));
                    for(Message message : messages){
                        downloadMessage(message);
                    }
                }
                return null;
            }
        }.executeEx();
    }

    private void downloadMessage(Message message){
        // Each download gets its own status updater bound to this message.
        AmazonDownloader.add(message, new AmazonMessageStatusUpdater(null, message));
    }

    /**
     * Mirrors downloadMessages: a DAO failure aborts, otherwise every pending message is queued
     * for upload in the background. The count logged is 0 when the DAO returns null.
     */
    private void uploadMessages(){
        MessagesDAO mDao = null;
        try{
            mDao = new MessagesDAO();
        }
        catch(IllegalArgumentException e){
            Crashlytics.logException(e);
            e.printStackTrace();
            return;
        }

        final MessagesDAO finalMDao = mDao;
        new AsyncTaskEx<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                List<Message> messages = finalMDao.getMessagesForUpload();
                if(messages != null){
                    for(Message message : messages){
                        uploadMessage(message);
                    }
                }

                Log.d(TAG, String.format("Messages for upload: %d", messages != null ? messages.size() : 0));
                return null;
            }
        }.executeEx();
    }

    private void uploadMessage(Message msg){
        AmazonUploader.add(msg);
    }

    /**
     * Registers the device for push, with the "push_key" preference defaulting to true, and marks
     * the user logged in and online. It then starts the catch-up work in the background. Upload,
     * download and OTR checks each hand off to their own background task, so only the
     * postponed-packet resend runs inline in this runnable.
     */
    private void onLoginSuccessful(){
        Context c = AnsaApplication.getInstance();
        GCMIntentService.registerDevice(c, AnsaApplication.getUserPreferences().
                getBoolean("push_key", true));

        AnsaApplication.setUserLoggedIn(true);
        AnsaApplication.setGlobalOfflineState(false, false, AppFocusService.isForeground(), true);

        ThreadSafeHelper.runInBackground(new PriorityRunnable() {
            @Override
            public void runImpl() {
                uploadMessages();
                downloadMessages();
                checkForOTRMessages();
                resendPostponedPackets();
            }
        });
    }

    /**
     * Writes the credentials into the given bundle as a two-element array, user at index 0 and
     * password at index 1, which is the layout login reads. The same bundle is returned.
     */
    public static Bundle addUserPasswordPackage(Bundle b, String user, String password){
        b.putStringArray("loginUserCredentials", new String[]{user, password});
        return b;
    }

    /**
     * Does nothing when the user or password is empty or null. After the connection arrives
     * without error, an already authenticated connection goes straight to the success path;
     * otherwise a login is attempted.
     */
    private void login(final Bundle extras)
    {
        String[] arr = null;
        if (extras != null)
            arr = extras.getStringArray("loginUserCredentials");
        assert arr != null;
        final String user = arr[0];
        final String pass = arr[1];

        if (!TextUtils.isEmpty(user)
                && !TextUtils.isEmpty(pass))
        {
            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                @Override
                public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                    if (e == null)
                    {
                        Log.i(TAG, "isAuth: " + connection.isAuthenticated());

                        if (!connection.isAuthenticated()) {
                            login(connection, user, pass);
                        } else {
                            onLoginSuccessful();
                        }
                    }
                }
            });
        }
    }

    /**
     * Login failures are split by connection state. With the connection down, the success path
     * still runs, which starts the queued upload, download and resend work. With the connection up
     * but not authenticated, the failure path runs and clears the stored password.
     */
    private void login(final XmppConnection connection, final String user, final String pass){
        connection.login(AnsaApplication.getInstance(), user, pass, true, new XmppConnectionListener() {
            @Override
            public void onLogin() {
                onLoginSuccessful();
            }

            @Override
            public void onError(Exception e) {
                if (!connection.isConnected())
                    onLoginSuccessful();
                else if (!connection.isAuthenticated())
                    onLoginFailed();
            }
        });
    }

    /**
     * Reconnect is disabled and the login info cleared before the close is started on a background
     * thread. The password is always removed from secure preferences. The user name is removed
     * only when the bundle says the account was deleted. User preferences are then released and
     * all notifications cancelled.
     */
    private void logout(final Bundle extras)
    {
        XmppConnection connection = XmppConnector.getConnection();
        if (connection != null) {
            connection.setCanReconnect(false);
            connection.getConfiguration().setLoginInfo(null, null, null);
        }

        ThreadSafeHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                XmppConnector.closeConnection();
            }
        });

        SharedPreferences.Editor editor = AnsaApplication.getSecurePreferences().edit();

        boolean isAccountRemoved = false;

        if(extras != null){
            isAccountRemoved = extras.getBoolean("logoutDeleteAccount", false);
        }

        if(isAccountRemoved){
            editor.remove("user");
        }

        // commit writes synchronously, so the password is gone before this method returns.
        editor.remove("password").commit();

        AnsaApplication.releaseUserPreferences();

        NotificationManager notificationManager =
                (NotificationManager) AnsaApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Stamps the current user as sender and sends the presence once a connection is available. If
     * obtaining it fails, the invite is dropped without a retry.
     */
    private void sendInvite(final Presence presence)
    {
        presence.setFrom(AnsaApplication.getCurrentUser().getFrom());

        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
            @Override
            public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                if (e == null)
                    connection.sendPacket(presence);
            }
        });
    }

    /**
     * Entry point for every command. For an Intent, the command number is ignored and only the
     * "action_key" extra matters; an unrecognised action does nothing and is not broadcast. Any
     * other payload, including null, goes to handleCommand.
     */
    public static <T> void start(int command, T bundleParameter ){
        if (bundleParameter instanceof Intent) {
            Intent intent = (Intent)bundleParameter;
            String action = intent.getStringExtra("action_key");
            if ("com.selvovia.messenger.ACTION_DELETE_MESSAGE".equals(action)) {
                Log.i(TAG, "delete action from OTR service");
                Helper.printBundle(TAG, intent.getExtras());
                final String messageId = intent.getStringExtra("message_id_key");
                final String messageFrom = intent.getStringExtra("message_from_key");
                final String messageTo = intent.getStringExtra("message_to_key");
                final String messageType = intent.getStringExtra("message_type_key");
                // The conversation is the other party. If the current user sent the message that
                // is the recipient, otherwise the sender, both as short JIDs.
                String to = Helper.isMyObject(messageFrom) ?
                        Helper.getShortJid(messageTo) : Helper.getShortJid(messageFrom);

                Log.e( "AUDIO", "looking for message with ID " + messageId);

                MessagesDAO messagesDAO = new MessagesDAO(intent.getStringExtra("jid_user"));
                final String s = to;
                // The lookup uses the user from the "jid_user" extra. When no row is found, a stub
                // message is built from the intent's id, from, to and type, so deletion can still
                // proceed.
                messagesDAO.getMessageAsync(messageId, new IAsyncTransactionListener<Message>() {
                    @Override
                    public void onTransactionComplete(Message result) {
                        if (result != null) {
                            Log.e("AUDIO", "message found. call onDeleteMessage");
                        } else {
                            Log.e("AUDIO", "message not found");
                            result = new Message();
                            result.setPacketID(messageId);
                            result.setConversationId(s);
                            result.setFrom(messageFrom);
                            result.setTo(messageTo);
                            result.setMessageType(messageType);
                        }

                        Log.e( "AUDIO", "isText: " + result.isText());
                        Log.e("AUDIO", "isMyMessage: " + Helper.isMyObject(result.getFrom()));
                        Log.e("AUDIO", "sendHasDeletedMessage: " + (!result.isText() || Helper.isMyObject(result.getFrom())));
                        // The peer is notified for any non-text message, or for text the current
                        // user sent. Example: an incoming text gives false, so no notice; an
                        // incoming image gives true.
                        AnsaService.getInstance().onDeleteMessage(result, !result.isText() || Helper.isMyObject(result.getFrom()));
                    }
                });
            }else if("com.selvovia.messenger.ACTION_NETWORK_STATE_CHANGED".equals(action)){
                // The connectivity flag is read from an extra whose key equals the action name,
                // defaulting to false.
                boolean hasConnection = intent.getBooleanExtra("com.selvovia.messenger.ACTION_NETWORK_STATE_CHANGED", false);
                if (hasConnection) {
                    Log.i(TAG, "internet connection available");
                    String userPhone = AnsaApplication.getSecurePreferences().getString("user", null);
                    String password = AnsaApplication.getSecurePreferences().getString("password", null);
                    Bundle loginParams = addUserPasswordPackage(new Bundle(), userPhone, password);
                    // Stored credentials are reused. If either is missing, login returns without
                    // trying.
                    getInstance().login(loginParams);
                } else {
                    ThreadSafeHelper.runInBackground(new PriorityRunnable() {
                        @Override
                        public void runImpl() {
                            XmppConnection connection = XmppConnector.getConnection();
                            // The disconnect runs only when a connection exists and reports that
                            // it is usable.
                            if (connection != null && connection.canUseConnection())
                                connection.disconnect();
                        }
                    });
                }

            }
        } else {
            getInstance().handleCommand(command, bundleParameter);
        }
    }

    /**
     * Clears the stored password and shows a toast. The login screen opens only while the app is
     * in the foreground. Raising 666 then runs the full logout path and the listener broadcast.
     */
    private void onLoginFailed(){
        AnsaApplication.getSecurePreferences().edit().remove("password").commit();

        ThreadSafeHelper.broadcastToast(2131230972, Toast.LENGTH_SHORT);

        if (AppFocusService.isForeground()){
            Intent logOut = LoginActivity.getStartIntent(AnsaApplication.getInstance());
            logOut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AnsaApplication.getInstance().startActivity(logOut);
        }

        notifyClients(666, null);
    }

    /**
     * Cancels any transfer, then keeps the row but marks it DELETED. When asked, the peer gets a
     * deletion notice with the manual flag set, addressed to the other party. Once the status
     * update completes, the remote file is deleted and 45 is raised. If the message was already
     * read, the full local removal is scheduled three seconds later.
     */
    private void onDeleteMessageManual(final Message message, final boolean sendHasDeletedMessage){
        AmazonUploader.cancel(message); // cancel uploading
        AmazonDownloader.cancel(message); // cancel downloading

        MessagesDAO dao;
        try{
            dao = new MessagesDAO();
        }
        catch(IllegalArgumentException e){
            Crashlytics.logException(e);
            e.printStackTrace();
            return;
        }

        final MessagesDAO finalDao = dao;

        Log.i(TAG, "deleting message: " + message.getPacketID());
        if(sendHasDeletedMessage) {
            sendMessage(Message.getDeleteMessage(Helper.isMyObject(message.getFrom()) ? message.getTo() : message.getFrom(), message, true));
        }

        message.setStatus(Message.Status.DELETED);
        finalDao.updateMessageStatusAsync(message, new IAsyncTransactionListener<Pair<Message, Boolean>>() {
            @Override
            public void onTransactionComplete(Pair<Message, Boolean> rc) {
                // The callback works on the message returned by the DAO rather than the original
                // argument.
                Message msg = rc.first;
                AmazonHelper.deleteFileAsync(msg);
                notifyClients(45, msg);

                if(!sendHasDeletedMessage){
                    AnsaHomeWidget.updateWidgetCounter();
                }

                if (msg.isRead()){
                    deleteMessageByTimer(msg);
                }
            }
        });
    }

    /**
     * Removes the row by packet id. The peer notice, without the manual flag, and the remote file
     * deletion wait for that database delete to complete. Listeners get 11 immediately, before the
     * delete finishes.
     */
    private void onDeleteMessage(final Message message, final boolean sendHasDeletedMessage)
    {
        AmazonUploader.cancel(message); // cancel uploading
        AmazonDownloader.cancel(message); // cancel downloading

        MessagesDAO dao;
        try{
            dao = new MessagesDAO();
        }
        catch(IllegalArgumentException e){
            Crashlytics.logException(e);
            e.printStackTrace();
            return;
        }

        final MessagesDAO finalDao = dao;

        Log.i(TAG, "deleting message: " + message.getPacketID());

        finalDao.deleteMessageAsync(message.getPacketID(), false, new IAsyncTransactionListener<Boolean>() {
            @Override
            public void onTransactionComplete(Boolean result) {
                if(sendHasDeletedMessage) {
                    sendMessage(Message.getDeleteMessage(Helper.isMyObject(message.getFrom()) ? message.getTo() : message.getFrom(), message, false));
                }
                AmazonHelper.deleteFileAsync(message);

                if(!sendHasDeletedMessage){
                    AnsaHomeWidget.updateWidgetCounter();
                }
            }
        });

        notifyClients(11, message);
    }

    /**
     * Wraps a single recipient, the message's own to address, so the postpone-first path in the
     * main overload applies.
     */
    private void sendMessage(Message message) {
        ArrayList<String> groupCollection = new ArrayList<String>();
        groupCollection.add(message.getTo());
        sendMessage(message, groupCollection);
    }

    /**
     * Media is checked first. An existing file gets a fresh MD5 checksum extension that replaces
     * older ones; a missing file marks the message ERROR, drops it from the postponed store,
     * raises 45 and stops. A single-recipient message is stored as postponed before the connection
     * is requested. Each recipient then gets its own copy with an address, status and extensions.
     * A send failure marks that copy ERROR.
     */
    private void sendMessage(final Message message, final ArrayList<String> recipients)
    {
        if(message.isImage() || message.isVideo() || message.isAudio()) {
            File file = message.getFile();
            if (file != null && file.exists()) {
                String md5Hash = EncryptionHelper.getMd5Checksum(file);
                message.clearChecksums();
                message.addExtension(new Message.ChecksumExtension(md5Hash));
            } else {
                PostponedPacketsDAO dao = PostponedPacketsDAO.newInstance();
                if (dao != null)
                    dao.removePacket(message);
                message.setStatus(Message.Status.ERROR);
                (new MessagesDAO()).updateMessageStatusAsync(message, null);
                notifyClients(45, message);
                return;
            }
        }

        if (recipients.size() == 1) {
            PostponedPacketsDAO.tryPostponePacket(message);
        }

        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
            @Override
            public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                List<Message> messages = new ArrayList<>();
                if (recipients.size() > 1) {
                    if (e == null) {
                        IQ groupIQ = IQ.getGroupIq(message.getMessageType());
                        // For more than one recipient, a group IQ carrying the message type is
                        // sent ahead of the copies, but only if the connection came up without
                        // error.
                        connection.sendPacket(groupIQ);
                    }
                }

                for (String to : recipients) {
                    Message toMessage = message.copy();

                    if (recipients.size() > 1) {
                        // Group copies get fresh UUID packet ids so each recipient's copy is
                        // distinct. A single recipient keeps the original id.
                        toMessage.setPacketID(UUID.randomUUID().toString());
                    }

                    String toJid = Helper.getShortJid(to);

                    // Recipients that are valid phone numbers, or consist only of digits and '+',
                    // are sent to their out JID and marked DELIVERED at once. Example: "+123"
                    // matches the pattern and takes this branch. Anything else is sent to the long
                    // JID.
                    if(Helper.isValidPhoneNumber(toJid) || toJid.matches("[0-9\\+]+")){
                        toJid = Helper.getOutJid(toJid);
                        toMessage.setStatus(Message.Status.DELIVERED);
                    }
                    else {
                        toJid = Helper.getLongJid(toJid);
                    }

                    toMessage.setTo(Helper.getLongJidWithoutHash(toJid));

                    String from = Helper.getCurrentUserJid();
                    toMessage.setFrom(from);

                    toMessage.setConversationId(Helper.getShortJid(toJid));

                    messages.add(toMessage);

                    File file = toMessage.getFile();
                    // The media file and any thumbnail are copied into this conversation's storage
                    // in the background. The thumbnail is named "thumb_" plus the copy's packet
                    // id, in the images folder for images and the videos folder otherwise.
                    // Screenshot actions and screen messages are skipped.
                    if (file != null && !message.isScreenshotCapturedAction() && !message.isScreenMessage()) {
                        ThreadSafeHelper.runInBackground(new PriorityRunnable() {
                            @Override
                            public void runImpl() {
                                if (StorageHelper.copyFile(file, StorageHelper.getMediaMessageFile(toMessage))) {
                                    if (toMessage.getThumbFile() != null)
                                        StorageHelper.copyFile(
                                                toMessage.getThumbFile(),
                                                new File(toMessage.isImage() ? StorageHelper.getImagesDirForConversation(toMessage.getConversationId()) :
                                                                StorageHelper.getVideosDirForConversation(toMessage.getConversationId()),
                                                        "thumb_" + toMessage.getPacketID())
                                        );
                                }
                            }
                        });
                    }
                }

                ChatManager chatManager = connection.getChatManager();
                for (Message msg : messages) {
                    if (!msg.isImage() && !msg.isVideo() && !msg.isAudio()) {
                        // Text copies carrying DelayInfo become EDITED. Other text becomes SENT
                        // unless already EDITED, and asks for a delivery receipt unless it is
                        // delivered, a system message, or an active or composing state.
                        if (msg.hasExtension(DelayInfo.class)) {
                            msg.setStatus(Message.Status.EDITED);
                        } else {
                            if (msg.getStatus() != Message.Status.EDITED) msg.setStatus(Message.Status.SENT);

                            if(!msg.isMessageDelivered() && msg.getType() != Message.Type.system &&
                                    !msg.isActive() && !msg.isComposing()){
                                msg.addExtension(new DeliveryRequestExtension());
                            }
                        }
                    } else {
                        // Media to a phone-number recipient counts as DELIVERED at once; any other
                        // media copy stays UPLOADING until its upload finishes.
                        if(Helper.isValidPhoneNumber(Helper.getShortJid(msg.getTo()))){
                            msg.setStatus(Message.Status.DELIVERED);
                        }
                        else {
                            msg.setStatus(Message.Status.UPLOADING);
                        }
                    }

                    // When the connection failed, each copy is marked UPLOADING (edits stay
                    // EDITED), stored as postponed and passed through the packet interceptor. The
                    // send below is still attempted.
                    if (e != null) {
                        if (msg.getStatus() != Message.Status.EDITED)
                            msg.setStatus(Message.Status.UPLOADING);

                        PostponedPacketsDAO.tryPostponePacket(msg);
                        XmppListener.getInstance(AnsaApplication.getInstance()).packetInterceptor.interceptPacket(msg);
                    }

                    try {
                        Chat chat = chatManager.createChat(msg.getTo(), null);
                        chat.sendMessage(msg);

                        // Copies sent to the short JID "ansa" are also handed to OTRService with
                        // the sender's JID.
                        if (Helper.getShortJid(msg.getTo()).equals("ansa")){
                            OTRService.start(AnsaApplication.getInstance(), msg.getFrom(), msg);
                        }
                    } catch (XMPPException ex) {
                        ex.printStackTrace();

                        msg.setStatus(Message.Status.ERROR);
                        (new MessagesDAO()).updateMessageStatusAsync(msg, null);
                        notifyClients(45, msg);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    } finally {
                        // Media is queued for upload whenever the connection came up, even if the
                        // chat send threw.
                        if (e == null
                                && (msg.isImage() || msg.isVideo() || msg.isAudio())) {
                            AmazonUploader.add(msg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Notifies the peer that the conversation was cleared, deletes the remote files of the user's
     * own messages in it, then clears the local conversation. The file lookup and the clear are
     * issued separately, and nothing here makes the clear wait for the lookup. When the clear
     * completes, 18 is raised, which updates the widget and is broadcast.
     */
    private void onClearConversation(final Conversation conv){
        sendMessage(Message.getClearedConversationMessage(Helper.getLongJid(conv.getJid())));

        MessagesDAO messagesDAO = new MessagesDAO();
        messagesDAO.getMyMessagesAsync(conv.getJid(), new IAsyncTransactionListener<Collection<Message>>() {
            @Override
            public void onTransactionComplete(Collection<Message> messages) {
                if(messages != null && !messages.isEmpty()){
                    for(Message m : messages){
                        AmazonHelper.deleteFileAsync(m);
                    }
                }
            }
        });
        messagesDAO.clearConversationAsync(conv.getJid(), true, new IAsyncTransactionListener<String>() {
            @Override
            public void onTransactionComplete(String result) {
                notifyClients(18, conv); // refresh UI
            }
        });
    }

    /**
     * Does more than notify listeners: the command re-enters start on the calling thread, so it is
     * handled by handleCommand first and broadcast afterwards, unless a case returns early. An
     * Intent payload takes the action branch instead.
     */
    public static <T> void notifyClients(int command, T object) {
        AnsaService.start(command, object);
    }

}
