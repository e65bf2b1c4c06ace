/*
 * Runs one chat screen. It shows a conversation's messages in a reverse-ordered RecyclerView and
 * lets the user compose, edit, select, resend and delete them, and attach media, locations and
 * contacts chosen in other activities. Outgoing messages, composing notices and timer changes all
 * go to AnsaService.notifyClients. Service events come back through handleMessageFromServiceImpl
 * and are merged into the adapter by position and status. Two loaders run side by side: one pages
 * stored messages by offset, the other loads the contact's VCard, whose roster groups decide
 * blocking, the add/block menu items and the off-the-record timer. The timer lives in
 * autodestruction and in mConversation's record; switchOTRView sets the flags that
 * inflateDefaultMenu reads when the menu is rebuilt.
 */
package com.selvovia.messenger.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.ChatAdapter;
import com.selvovia.messenger.animations.FlipAnimation;
import com.selvovia.messenger.database.DAO.AllContactsDao;
import com.selvovia.messenger.database.DAO.ConversationDAO;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.database.DAO.NotificationsDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.GetName;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.interfaces.ISendMessageListener;
import com.selvovia.messenger.loaders.ChatLoader;
import com.selvovia.messenger.loaders.UserVCardLoader;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.model.Location;
import com.selvovia.messenger.model.PhoneContact;
import com.selvovia.messenger.network.amazon.AmazonHelper;
import com.selvovia.messenger.network.amazon.AmazonUploader;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.activities.CameraActivity;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.activities.ContactPreviewActivity;
import com.selvovia.messenger.ui.activities.EditorActivity;
import com.selvovia.messenger.ui.activities.LocationActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.ui.activities.VideoPreviewActivity;
import com.selvovia.messenger.ui.dialogs.InviteDialog;
import com.selvovia.messenger.ui.dialogs.PhotoPreviewDialog;
import com.selvovia.messenger.ui.dialogs.ProfileDialog;
import com.selvovia.messenger.ui.widgets.SendPanelView;
import com.selvovia.messenger.ui.widgets.TrickySwitchButton;
import com.selvovia.messenger.utils.audio.AudioPlaybackHelper;
import com.selvovia.messenger.utils.audio.VoiceRecorder;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.AnsaChatHelper;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.ItemClickSupport;
import com.selvovia.messenger.utils.misc.KeyboardHelper;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Hex;

/**
 * Takes several listener roles at once: bottom-sheet picks arrive as AdapterView item clicks,
 * pull-to-refresh asks for an older page, and the connection callback reloads the contact card
 * once a connection exists.
 */
public class ChatFragment extends BaseFragment implements MediaPlayer.OnErrorListener, LoaderManager.LoaderCallbacks<List<Message>>,
        AdapterView.OnItemClickListener, GetName, IBackPressable, XmppConnector.IGetConnectionListener,
        PullToRefreshBase.OnRefreshListener<RecyclerView> {

    /**
     * One reusable system row that announces timer changes. addOTRMessage removes this same
     * instance before inserting it at position 0, so the list holds a single copy of it.
     */
    private final Message systemMessage = new Message();
    private PullToRefreshRecyclerView pullToRefreshListView;
    private ChatAdapter mAdapter;
    /**
     * Set when a composing notice goes out and cleared three seconds later by typingSentFuture, so
     * typing sends at most one notice per three-second window.
     */
    private boolean isTypingSent;
    private EditText chatEditText;
    private View blockedContactView;
    /**
     * Contact card from the VCard loader or from service pushes. It is null until the first load
     * and again after a loader reset, and most contact-dependent branches check it first.
     */
    private VCard user;
    private TextView timer;
    private SendPanelView sendPanel;
    /**
     * canWriteMessage, otrEnabled, shouldShowBlockAdd and shouldEnableTimer are set by the
     * contact-state handlers and read when the options menu is rebuilt. userTriggered marks a
     * timer change that came from the switch, so the server push that confirms it adds no second
     * notice.
     */
    private boolean canWriteMessage = true, otrEnabled, isPhoneNumber, shouldShowBlockAdd, userTriggered, shouldEnableTimer, isTimerSwitched;
    /**
     * Title of the block menu item; the contact-state handlers swap it according to the contact's
     * membership of "2_blocked".
     */
    private int blockTextId = R.string.action_block_contact;
    private Conversation mConversation;
    /**
     * shortJid is the conversation id from the arguments and the key for drafts, records, loaders
     * and dialogs; longJid is its long form, used as recipient and typing sender; timerText is the
     * short label shown in the timer action view.
     */
    private String timerText = "", shortJid, longJid;
    
    /**
     * The three timer arrays are parallel: the index of a value in autodestructionValues selects
     * its short and long label. They are reloaded on configuration change so the labels follow the
     * locale.
     */
    private String[] autodestructionTextsShort;
    private String[] autodestructionTextsLong;
    private int[] autodestructionValues;
    /**
     * Current timer. -1 means no expiry is stamped on new messages, and any negative value makes
     * switchOTRView turn otrEnabled off. Other values are stamped as expire on outgoing messages.
     */
    private int autodestruction;
    private SmoothProgressBar progressBar;
    /**
     * Static, so every ChatFragment shares it. It is set when music was paused before a video
     * opened, so that a later onResume sends the play command.
     */
    private static boolean needStartAudio = false;
    /**
     * Keeps startCamera from launching the camera a second time before its result (request 2000)
     * comes back and clears the flag.
     */
    private boolean isCameraCalled = false;
    /**
     * Static. It is set when a video flow paused music; the next onResume only clears it and
     * leaves music paused until a later resume.
     */
    private static boolean isAfterCamera = false;
    /**
     * Static typing indicator shared by all instances. onCreateView resets its sender and text for
     * the current chat, and onAddMessage replaces it with a fresh copy when the old object becomes
     * a real message.
     */
    private static Message typingMsg = new Message();
    /**
     * Static monitor for removeWithoutAnimation, so removals from scheduled callbacks and UI
     * handlers do not interleave.
     */
    private static final Object lock = new Object();
    /**
     * Pending removal of systemMessage. addOTRMessage cancels it before scheduling a new one, so
     * each notice stays for a full eight seconds.
     */
    private ScheduledFuture future;
    /**
     * Pending reset of isTypingSent; cancelled and replaced each time a composing notice is sent.
     */
    private ScheduledFuture typingSentFuture;
    /**
     * Pending removal of the incoming typing row; cancelled when more typing arrives or when the
     * row turns into a real message.
     */
    private ScheduledFuture typingRecieveFuture;
    /**
     * Last unread count from NotificationsDAO. Connection-state commands reuse it to redraw the
     * subtitle without querying again.
     */
    private int newMessagesCounter;
    private TrickySwitchButton otrSwitch;
    /**
     * Timer the user last chose with the switch, or the latest value pushed by the server. Cases
     * 21 and 22 in handleMessageFromServiceImpl compare pushed durations with it.
     */
    private int userTriggeredTime;
    /**
     * Rebuilt by initVCardLoaderCallbacks each time a connection becomes known, so loader 1 always
     * uses the callbacks that hold the newest connection.
     */
    private LoaderManager.LoaderCallbacks<VCard> vCardLoader;
    /**
     * True only inside removeWithoutAnimation. showAvatars skips all animation while it is set,
     * because endCheckMode runs in the middle of a removal.
     */
    private boolean isRemove = false;
    /**
     * Kept so that a deletion event that empties the selection can dismiss the confirmation that
     * is still open.
     */
    private AlertDialogPro deleteDialog;
    /**
     * Lets the editor and preview results (2001, 2002) tell picker media from camera media; only
     * camera media relaunches the camera.
     */
    private boolean isFromGallery;
    /**
     * Message being edited. While it is non-null, sendMessage(Editable) resends this message
     * instead of creating a new one.
     */
    private Message editableMessage;
    /**
     * Passed to the adapter at construction. It is stopped when recording starts, when its message
     * is deleted or its conversation cleared, and when the view is destroyed.
     */
    public final AudioPlaybackHelper audioPlayback = new AudioPlaybackHelper(this);

    /**
     * Leaves selection mode: clears any remaining selection through unCheckAllSilent, slides every
     * avatar back with no row excluded, restores the empty title and rebuilds the menu, which then
     * inflates the default items.
     */
    private void endCheckMode() {
        if (!mAdapter.getChecked().isEmpty()) {
            mAdapter.unCheckAllSilent();
        }
        showAvatars(null, false);
        initActionBar();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Failed messages get an action dialog. Any other message that is not deleted opens a viewer
     * that depends on its type.
     */
    private void onMessageClick(Message message){
        if (message.getStatus() == Message.Status.ERROR) {
            final Message finalMessage = message;
            final boolean isMyMessage = Helper.isMyObject(message.getFrom());
            final boolean isMediaMessage;
            if(message.isImage() || message.isVideo() || message.isAudio()){
                isMediaMessage = true;
            } else {
                isMediaMessage = false;
            }

            // Options depend on the case. Media gets two items: the first is the raw-id string for
            // own messages or download for received ones, then delete. Own text gets the same
            // first item and delete. Received text gets delete only.
            final CharSequence[] options;
            if (isMediaMessage) {
                options = new CharSequence[2];
                options[0] = isMyMessage ? getString(2131231191) : getString(R.string.action_download);
                options[1] = getString(R.string.action_delete);
            } else if (isMyMessage) {
                options = new CharSequence[] {
                        getString(2131231191),
                        getString(R.string.action_delete)
                };
            } else {
                options = new CharSequence[] {
                        getString(R.string.action_delete)
                };
            }

            new AlertDialogPro.Builder(getActivity())
                    .setTitle(R.string.err_message_failed_to_send)
                    .setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            // Position 0 means different things depending on the list built above.
                            // Own messages are sent again with command 37. Received media is
                            // marked downloading, redrawn and requested with command 54. For
                            // received text the only item is delete, so that branch removes.
                            switch (position) {
                                case 0:
                                    if (isMyMessage) {
                                        AnsaService.notifyClients(37, finalMessage);
                                    } else if (isMediaMessage) {
                                        finalMessage.setStatus(Message.Status.DOWNLOADING);
                                        onUpdateMessage(finalMessage);
                                        AnsaService.notifyClients(54, finalMessage);
                                    } else {
                                        removeMessage(finalMessage);
                                    }
                                    break;
                                case 1:
                                    removeMessage(finalMessage);
                                    break;
                                default:
                                    ;
                            }
                        }
                    }).show();
        } else if (message.getStatus() != Message.Status.DELETED) {
            // Non-text rows open a viewer unless a download is still running; text rows only react
            // to the invite text.
            if (!message.isText() && message.getStatus() != Message.Status.DOWNLOADING) {
                Context context = getActivity();
                if (message.isImage()) {
                    PhotoPreviewDialog.newInstance(message.getConversationId(), message.getPacketID()).show(getFragmentManager(), PhotoPreviewDialog.class.getSimpleName());
                } else if (message.isVideo()) {

                    // In-chat audio is paused before the video opens.
                    mAdapter.audioPlayback.pause();
                    final File file = new File(StorageHelper.getVideosDirForConversation(message.getConversationId()), message.getPacketID());
                    final AudioManager audioManager = (AudioManager) AnsaApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                    // Music playing in another app is paused through the music-service broadcast,
                    // and needStartAudio is set so onResume sends play after the preview closes.
                    if (audioManager.isMusicActive()) {

                        needStartAudio = true;
                        Intent i = new Intent("com.android.music.musicservicecommand");
                        i.putExtra("command", "pause");
                        AnsaApplication.getInstance().sendBroadcast(i);
                    }
                    // Passes the conversation's last jid when its jid is a phone number, otherwise
                    // the jid itself.
                    VideoPreviewActivity.startActivity(context, Uri.fromFile(file), Helper.isValidPhoneNumber(mConversation.getJid()) ?
                            mConversation.getLastJid() : mConversation.getJid(), message.getPacketID());
                } else if (message.isLocation()) {
                    LocationActivity.startActivity(context, message.getConversationId(), message.getPacketID());
                } else if (message.isNonAnsaContact()) {
                    boolean isMyMessage = Helper.isMyObject(message.getFrom());
                    ContactPreviewActivity.startActivity(context, message.getConversationId(), message.getPacketID(), isMyMessage);
                } else if (message.isAnsaContact()) {
                    onAnsaContactClick(message, context);
                }
            } else if (!TextUtils.isEmpty(message.getBody()) && message.getBody().equals(getResources().getString(R.string.message_invite_member))) {
                ManagerActivity.startInviteContactsScreen(getActivity(), 9);
            }
            // The keyboard is hidden after any non-deleted row is tapped, even when nothing opens.
            KeyboardHelper.hideKeyboard(getActivity(), chatEditText);
        }
    }

    /**
     * Parses the shared contact from the message body as JSON and opens either the profile dialog
     * or the invite dialog. It then handles the read state of a received, unread message.
     */
    private void onAnsaContactClick(final Message message, final Context context) {
        try {
            JSONObject jObj = new JSONObject(message.getBody());
            final VCard user = PhoneContact.jsonToVCard(jObj);
            XmppConnection connection = XmppConnector.getConnection();
            // Stays null when there is no connection
            Boolean isNotFriend = null;
            if (connection != null) {
                RosterEntry entry = connection.getRoster().getEntry(user.getJabberId());
                RosterGroup group = connection.getRoster().getGroup("Friends");
                // Counts as a friend only with a two-way subscription and membership of the
                // "Friends" group; a missing roster entry counts as not a friend.
                isNotFriend = entry == null || entry.getType() != RosterPacket.ItemType.both || !entry.getGroups().contains(group);

            }
            // The profile dialog opens when a connection confirmed friendship, or when the card is
            // the current user's own. Without a connection isNotFriend stays null, so other
            // contacts get the invite dialog. The profile button opens a chat with that contact
            // and finishes this activity.
            if (isNotFriend != null && !isNotFriend || Helper.isMyObject(user.getJabberId())) {
                if (isAdded()) {
                    ProfileDialog.showDialog(context, user, BaseActivity.INVITE_DIALOG_HELPER, message,
                            getArguments().getInt("color_key"), !Helper.getCurrentUserJid().equals(user.getJabberId()), new ISendMessageListener() {

                        @Override
                        public void onButtonClick() {
                            if (isAdded()) {
                                ChatActivity.startActivity(getActivity(), user.getJabberId());
                                getActivity().finish();
                            }
                        }
                    });
                }
            } else if (isAdded()) {
                InviteDialog.showDialog(context, user, null, BaseActivity.INVITE_DIALOG_HELPER, message, false);
            }
            // Read handling: command 9 is sent unless the message failed, the read flag is saved
            // asynchronously, and the row is redrawn.
            if (!Helper.isMyObject(message.getFrom()) && !message.isRead()) {
                if (message.getStatus() != Message.Status.ERROR) {
                    AnsaService.notifyClients(9, message);
                }
                message.setRead(true);
                MessagesDAO messagesDAO = new MessagesDAO();
                messagesDAO.updateMessageAsync(message, false, null);
                mAdapter.notifyItemChanged(mAdapter.getPosition(message));
            }
        } catch (JSONException e) {
            // Malformed contact JSON is only logged; no dialog opens and the read state is left as
            // it was.
            e.printStackTrace();
        }
    }

    /**
     * Removes the row locally first, then notifies the service with command 102 for own messages
     * and 10 for received ones.
     */
    private void removeMessage(Message finalMessage) {
        removeWithoutAnimation(finalMessage);
        AnsaService.notifyClients(Helper.isMyObject(finalMessage.getFrom()) ? 102 : 10, finalMessage);
    }

    /**
     * Builds the fragment with its arguments. onCreateView reads "jid" and "color_key", and
     * onAnsaContactClick reads "color_key" again for the profile dialog.
     */
    public static ChatFragment getInstance(String jid, String phoneNumber, int colorItem) {
        ChatFragment fragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("jid", jid);
        bundle.putInt("color_key", colorItem);
        bundle.putString("phone", phoneNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under "autodesctruction"; chatStartUp reads it back only for chats that are
        // neither on the record nor local.
        outState.putInt("autodesctruction", autodestruction);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getName() {
        // Needs mConversation, which onViewCreated sets.
        return mConversation.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
        // The switch and the timer view are inflated once per fragment and reused as action views
        // each time the menu is rebuilt.
        otrSwitch = (TrickySwitchButton) layoutInflater.inflate(R.layout.layout_otr_switch, null);
        timer = (TextView) layoutInflater.inflate(R.layout.switch_timer_layout, null);
        otrSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter's OTR mode follows every change of the switch, including
                // programmatic slides from the menu.
                if (mAdapter != null) {
                    mAdapter.setOtrMode(isChecked);
                    mAdapter.notifyDataSetChanged();
                }
                // Only changes made by the user go to setOTR. The flag is cleared at once, so
                // later menu-driven slides do not count as user changes.
                if (otrSwitch.isUserTriggered()) {
                    otrSwitch.setUserTriggered(false);
                    shouldEnableTimer = false;
                    otrEnabled = isChecked;
                    userTriggered = true;
                    // Phone-number chats flip the sign of the stored record and keep its size: a
                    // record of 30 becomes -30 (off), and -30 becomes 30 again.
                    if (isPhoneNumber) {
                        userTriggeredTime = mConversation.getRecord() * -1;
                    } else {
                        // Contacts use the duration of their off-the-record group when the switch
                        // turns on, and -1 when it turns off.
                        userTriggeredTime = isChecked ? ConstantsHelper.getGroupOffTheRecordDuration(
                                ConstantsHelper.retrieveGroupOffTheRecord(user == null ? null : new ArrayList<String>(user.getUserGroups())))
                                : -1;
                    }
                    // The menu is rebuilt before setOTR, whose result arrives asynchronously and
                    // rebuilds it again through switchOTRView.
                    getActivity().supportInvalidateOptionsMenu();
                    setOTR(userTriggeredTime);
                }
            }
        });
    }

    /**
     * In selection mode a tap toggles the row; otherwise it opens the message.
     */
    private void handleChatAdapterClick(int position) {
        Message message = mAdapter.getItem(position);
        // The typing row, deleted rows and system notices can be neither opened nor selected.
        if (message.isTyping() || message.getStatus() == Message.Status.DELETED || message.getType() == Message.Type.system) {
            return;
        }
        if (mAdapter.getChecked().isEmpty()) {
            onMessageClick(message);
            return;
        }
        // When the adapter's setChecked with true returns true, the row flips to checked;
        // otherwise it is set unchecked and flips back.
        if (mAdapter.setChecked(message, true, false)) {
            setChecked(message, true);
        } else {
            mAdapter.setChecked(message, false, false);
            setChecked(message, false);
        }
        ActionBar ab = getSupportActionBar();
        // The title shows the selection size; a selection emptied by this tap ends selection mode.
        ab.setTitle(String.valueOf(mAdapter.getChecked().size()));
        if (mAdapter.getChecked().isEmpty()) {
            endCheckMode();
        } else {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Starts selection mode with the pressed row. It reloads the toolbar first, sets the title to
     * "1" and animates the other visible avatars.
     */
    private boolean handleChatAdapterLongClick(int position) {
        try {
            toolbar = ((BaseActivity) getActivity()).reloadToolbar();
            Message message = mAdapter.getItem(position);
            if (message.isTyping() || message.getStatus() == Message.Status.DELETED || message.getType() == Message.Type.system) {
                return false;
            }
            // Only a long press outside selection mode selects. In selection mode the press is
            // still consumed by returning true.
            if (mAdapter.getChecked().isEmpty()) {
                mAdapter.setChecked(message, true, false);
                getSupportActionBar().setTitle("1");
                showAvatars(message, true);
                setChecked(message, true);
                getActivity().supportInvalidateOptionsMenu();
            }
            return true;
        } catch (IndexOutOfBoundsException e) {
            // The position may no longer exist in the adapter
            return false;
        }
    }

    @SuppressLint("WrongViewCast") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parallel timer arrays are loaded before anything reads a timer label.
        autodestructionValues = getResources().getIntArray(R.array.autodestruct_values);
        autodestructionTextsLong = getResources().getStringArray(R.array.autodestruct_texts_long);
        autodestructionTextsShort = getResources().getStringArray(R.array.autodestruct_texts_short);

        // The progress bar belongs to the activity layout, not to this fragment's view;
        // progressListener drives it during uploads.
        progressBar = (SmoothProgressBar) getActivity().findViewById(R.id.chat_progress);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.applyStyle(R.style.GradientProgressCustom);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.ansa_progressbar));

        View messengerView = inflater.inflate(R.layout.fragment_chat, container, false);
        pullToRefreshListView = (PullToRefreshRecyclerView) messengerView.findViewById(R.id.list);
        pullToRefreshListView.setOnRefreshListener(this);
        mAdapter = new ChatAdapter(getActivity(), null, audioPlayback, this);
        // Reverse layout: adapter position 0 is drawn at the bottom. New messages, the typing row
        // and system notices go in at 0, and older pages are appended at the end.
        pullToRefreshListView.getRefreshableView().setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, true));
        pullToRefreshListView.getRefreshableView().setItemAnimator(new DefaultItemAnimator());

        // The arguments give the short and long jid, whether the chat is a phone number, and the
        // color of incoming bubbles.
        if (getArguments() != null) {
            shortJid = Helper.getShortJid(getArguments().getString("jid"));
            longJid = Helper.getLongJid(shortJid);
            isPhoneNumber = Helper.isValidPhoneNumber(shortJid);
            mAdapter.setColorLeft(getArguments().getInt("color_key"));
        }

        // The shared typing indicator is rebuilt for this chat with a fresh packet id and the
        // contact as sender.
        typingMsg.setMessageType("text_message");
        typingMsg.setBody(getString(R.string.message_typing));
        typingMsg.setAction("typing");
        typingMsg.setPacketID(UUID.randomUUID().toString());
        typingMsg.setType(Message.Type.chat);
        typingMsg.setFrom(longJid);
        sendPanel = (SendPanelView) messengerView.findViewById(R.id.send_panel);
        sendPanel.setSenderCallback(new SendPanelView.SenderCallback() {
            @Override
            public void sendTextMessage(Editable editable) {
                sendMessage(editable);
            }

            @Override
            public void sendAudioMessage(Uri rec) {
                // Recordings of 32 KiB or less are rejected. length >> 10 gives whole KiB, so
                // 40,000 bytes gives 39 and is sent, while 30,000 bytes gives 29 and shows the
                // too-short toast.
                if (!TextUtils.isEmpty(rec.toString()) && new File(rec.getPath()).length() >> 10 > 32) {
                    Message message = Message.getAudioMessage(Helper.getLongJid(Helper.getCurrentUserJid()), longJid, shortJid, rec);
                    sendMessage(message);
                } else {
                    ThreadSafeHelper.broadcastToast(R.string.err_voice_so_short, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onMediaButtonClick() {
                // The attachment sheet is not offered in the "ansa" chat; its item clicks come
                // back to onItemClick.
                if (!shortJid.equals("ansa")) {
                    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog();
                    bottomSheetDialog.setOnItemClickListener(ChatFragment.this);
                    bottomSheetDialog.show(getChildFragmentManager(), "BottomSheet");
                }
            }
        });

        sendPanel.setRecorder(new VoiceRecorder() {
            @Override
            public File getRecordFile() {
                // Every recording is written to the same temp file.
                return StorageHelper.getTempFile("tmp_voice.wav");
            }

            @Override
            public void startRecord() {
                // Playback is stopped before recording begins.
                audioPlayback.stop(false);
                super.startRecord();
            }
        });

        chatEditText = sendPanel.getMessageEditText();
        chatEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only for text that is not all whitespace.
                sendPanel.setEnabled(s.length() != 0 && !StringUtils.isWhitespace(s));
                // The first non-empty edit sends a composing notice and opens a three-second
                // window in which more keystrokes send nothing. Emptying the field sends the
                // paused notice at once. Phone-number chats send neither.
                if (s.length() > 0 && !isTypingSent) {
                    if (!isPhoneNumber) {
                        Message message = Message.getComposingMessage(longJid, true);
                        sendComposeMessage(message);
                        isTypingSent = true;
                        if (typingSentFuture != null) {
                            typingSentFuture.cancel(true);
                        }
                        typingSentFuture = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        isTypingSent = false;
                                    }
                                }, 3,
                                TimeUnit.SECONDS);
                    }
                } else {
                    if (s.length() == 0 && !isPhoneNumber) {
                        Message message = Message.getComposingMessage(longJid, false);
                        sendComposeMessage(message);
                        isTypingSent = false;
                    }
                }
            }
        });

        // Tapping the blocked banner explains why writing is off. Without a two-way subscription
        // it shows a warning. A contact in "2_blocked" gets a dialog whose positive button runs
        // onBlockUnblockClick, which unblocks.
        blockedContactView = messengerView.findViewById(R.id.chat_tv_blocked);
        blockedContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null) {
                    if (!TextUtils.equals(RosterPacket.ItemType.both.name(), user.getField("subscription"))) {

                        new AlertDialogPro.Builder(getActivity()).setTitle(R.string.alert_warning).setMessage(R.string.err_chat_contact_added)
                                .setPositiveButton(getString(R.string.action_close), null).show();
                    } else if (user.getUserGroups().contains("2_blocked")) {
                        new AlertDialogPro.Builder(getActivity())
                                .setTitle(R.string.alert_warning)
                                .setMessage(R.string.err_chat_contact_blocked)
                                .setPositiveButton(getString(2131231222), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onBlockUnblockClick();
                                    }
                                }).setNegativeButton(getString(2131231040), null).show();
                    }
                }
            }
        });
        // Hidden until a contact-state handler shows it.
        blockedContactView.setVisibility(View.GONE);
        pullToRefreshListView.getRefreshableView().setAdapter(mAdapter);

        // Row taps and long presses go to the handlers above.
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(pullToRefreshListView.getRefreshableView());
        itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
                handleChatAdapterClick(position);
            }
        });

        itemClickSupport.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, View view, int position, long id) {
                return handleChatAdapterLongClick(position);
            }
        });

        View emptyView = new View(getActivity());
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyboardHelper.hideKeyboard(getActivity(), chatEditText);
            }
        });

       // The messages loader uses this fragment's hash as its id and the VCard loader uses 1. The
       // card callbacks start without a connection; onConnectionEstablished later swaps in
       // callbacks that hold one and restarts loader 1.
       getActivity().getSupportLoaderManager().restartLoader(this.hashCode(), null, this).forceLoad();
        initVCardLoaderCallbacks(null);
        getActivity().getSupportLoaderManager().restartLoader(1, null, vCardLoader).forceLoad();
        return messengerView;
    }

    /**
     * Sets the starting timer and input mode. It checks the contact's key, reads the roster, picks
     * the timer and refreshes the unread subtitle.
     */
    private void chatStartUp(Bundle savedInstanceState) {
        checkPublicKey();
        XmppConnection connection = XmppConnector.getConnection();
        boolean onTheRecord = false;
        // Starting value: the stored record, or 30 when there is no conversation or the record is
        // 0 or 1.
        int recordTime = mConversation != null && mConversation.getRecord() != 0 && mConversation.getRecord() != 1 ? mConversation.getRecord()
                : 30;
        // For contacts, the roster replaces it with the group duration. A duration of -1, or
        // membership of "on_the_record", means on the record. A missing entry also disables the
        // timer switch.
        if (!isPhoneNumber && connection != null) {
            RosterEntry entry = connection.getRoster().getEntry(longJid);
            RosterGroup group = connection.getRoster().getGroup("on_the_record");
            recordTime = ConstantsHelper.getGroupOffTheRecordDuration(ConstantsHelper.retrieveGroupOffTheRecord(entry));
            if (entry == null) {
                shouldEnableTimer = false;
            }
            onTheRecord = (recordTime == -1 || (group != null && entry != null && entry.getGroups().contains(group)));
        }
        // The local chats "security" and "ansa" force text-only input.
        boolean isLocalChat = "security".equals(shortJid) || "ansa".equals(shortJid);
        sendPanel.setForceText(isLocalChat);
        sendPanel.invalidate();
        // On-the-record and local chats get -1, except "ansa", which gets 30. For the rest, a
        // saved state restores the previous timer instead of the roster value.
        if (onTheRecord || isLocalChat) {
            if ("ansa".equals(shortJid)) {
                switchOTRView(30);
            } else
                switchOTRView(-1);
        } else {
            if (savedInstanceState == null) {
                switchOTRView(recordTime);
            } else {
                switchOTRView(savedInstanceState.getInt("autodesctruction"));
            }
        }
        setBackBtnText();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored conversation is loaded, or a new one is built, before chatStartUp writes its
        // record.
        mConversation = new ConversationDAO().getConversation(shortJid);
        if (mConversation == null) {
            mConversation = new Conversation(shortJid);
        }
        chatStartUp(savedInstanceState);
        // Restores the saved draft off the UI thread.
        checkLastMessage(mConversation.getJid());
    }

    /**
     * Request code 4324 is handled in onActivityResult, which sends the chosen location.
     */
    private void startPickLocation() {
        LocationActivity.startActivity(getActivity(), null, null, 4324);
    }

    /**
     * Request code 4325 is handled in onActivityResult, which sends the chosen contact.
     */
    private void startPickCommonContact() {
        ManagerActivity.startChooseContactScreen(getActivity(), 4325);
    }

    /**
     * Reads the draft in the background. It is shown, focused and given the keyboard only when the
     * fragment is still attached and the contact is unknown or has a subscription other than none.
     */
    private void checkLastMessage(final String convId) {
        new AsyncTaskEx<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return new ConversationDAO().getLastMessageDraft(convId);
            }

            @Override
            protected void onPostExecute(final String s) {
                if (isAdded() && (user == null || !TextUtils.equals(user.getField("subscription"), RosterPacket.ItemType.none.name()))) {
                    ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(s)) {
                                chatEditText.setText(s);
                                chatEditText.setSelection(s.length());
                                chatEditText.requestFocus();
                                KeyboardHelper.showKeyboard(getActivity(), chatEditText);
                            }
                        }
                    });
                }
            }
        }.executeEx();
    }


    /**
     * Both output paths are passed, so the camera can return either a photo or a video. The result
     * comes back as request 2000, which clears isCameraCalled.
     */
    private void startCamera(int type) {
        if (!isCameraCalled) {
            isCameraCalled = true;
            File photoOutputFile = StorageHelper.getTempFile("tmp_image.jpg");
            File videoOutputFile = StorageHelper.getTempFile("tmp_video.mp4");
            CameraActivity.startActivityForResult(getActivity(), type, photoOutputFile.getAbsolutePath(), videoOutputFile.getAbsolutePath(),
                    2000);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sheet ids: 0 opens the camera in mode 101, 1 picks a location, 2 picks a contact, 4
        // picks a photo, 5 picks a video; any other id does nothing.
        if (id == 0) {
            startCamera(101);
        } else if (id == 1) {
            startPickLocation();
        } else if (id == 2) {
            startPickCommonContact();
        } else if (id == 4) {
            startPickPhoto();
        } else if (id == 5) {
            startPickVideo();
        }
    }

    private void startPickPhoto(){
        Intent intent;
        // Before KitKat the picker uses GET_CONTENT; later versions use OPEN_DOCUMENT with the
        // openable category. The activity receives the result as request 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {

            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");
        getActivity().startActivityForResult(intent, 10);
    }

    private void startPickVideo(){
        Intent intent;
        // Same picker choice as for photos, limited to video; the result arrives as request 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {

            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("video/*");
        getActivity().startActivityForResult(intent, 11);
    }

    /**
     * Loads the body into the input with the cursor at the end and puts the adapter in edit mode;
     * the next send replaces this message.
     */
    private void startEdit(Message message){
        editableMessage = message;
        chatEditText.setText(message.getBody());
        chatEditText.setSelection(chatEditText.length());
        mAdapter.setEditMode(message);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the edit target, the input and the adapter's edit mode together, so none of them
     * stays behind.
     */
    private void stopEdit(){
        editableMessage = null;
        chatEditText.setText("");
        mAdapter.setEditMode(false);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * For contacts, checks in the background whether a key is stored for the contact's last
     * resource. If not, it generates an EC key pair through generateEcKeys with the hash of a new
     * public-key message's packet id, hex-encodes the public key, converts it with getiOsKey and
     * sends it with command 37. A failed generation is only logged and nothing is sent.
     */
    private void checkPublicKey() {
        if (!isPhoneNumber) {
            new AsyncTaskEx<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String jid = shortJid;
                    Message message = Message.getPublicKeyMessage(Helper.getLongJid(jid), null);
                    int id = message.getPacketID().hashCode();
                    String resourceName = EncryptionHelper.getLastResource(jid);
                    String keyIOS = EncryptionHelper.getKeyForResource(jid, resourceName, null);
                    if (TextUtils.isEmpty(keyIOS)) {
                        KeyPair keyPair = null;
                        try {
                            keyPair = EncryptionHelper.generateEcKeys(id);
                        } catch (InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchAlgorithmException
                                | InvalidKeySpecException | InvalidKeyException e) {
                            e.printStackTrace();
                        }
                        if (keyPair != null) {
                            String publicKey = new String(Hex.encode(keyPair.getPublic().getEncoded()));
                            String iPhoneKey = EncryptionHelper.getiOsKey(publicKey);
                            message.setPublicKey(iPhoneKey);
                            AnsaService.notifyClients(37, message);
                        }
                    }
                    return null;
                }
            } .executeEx();
        }
    }

    /**
     * Addresses a composing notice from the current user to the contact and hands it over with the
     * same command used for chat messages.
     */
    private void sendComposeMessage(Message message) {
        message.setFrom(Helper.getCurrentUserJid());
        message.setType(Message.Type.chat);
        message.setTo(longJid);
        AnsaService.notifyClients(37, message);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for a connection with this fragment as listener, which reloads the contact card
        // once it is connected.
        XmppConnector.getConnection(this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(avatarUpdatedBroadcastReciever, new IntentFilter("avatarUpdated"));
        // The adapter is resumed with the current visible range.
        mAdapter.onResume(getFirstVisiblePosition(), getLastVisiblePosition());
        // Input is enabled only when the card is loaded and neither side has blocked the other;
        // otherwise the text is cleared and the field disabled.
        if (user != null && !user.getUserGroups().contains("2_blocked") && !user.getUserGroups().contains("has_blocked_me")) {
            chatEditText.setEnabled(true);

        } else {
            chatEditText.setText(null);
            chatEditText.setEnabled(false);
        }
        mAdapter.notifyDataSetChanged();
        sendPanel.setEnabled(chatEditText.length() != 0);
        // The upload listener is keyed by the hash of the conversation jid; onPause removes it
        // under the same key.
        int id = mConversation.getJid().hashCode();
        Log.i("Upload", "hash: "+id);
        AmazonUploader.addListener(id, progressListener);
        setBackBtnText();

        AnsaApplication.registerScreenshotContentObserver(mConversation.getJid());

        // Music resumes only when needStartAudio is set and no video flow has just started. After
        // picking a video both flags are set: the first resume only clears isAfterCamera, and the
        // resume after the preview sends play.
        if (needStartAudio && !isAfterCamera) {
            needStartAudio = false;
            isAfterCamera = false;

            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "play");
            AnsaApplication.getInstance().sendBroadcast(i);
        }

        if(isAfterCamera){
            isAfterCamera = false;
        }
    }

    /**
     * Progress arrives from the upload side and is applied on the UI thread. Values below the
     * bar's max of 100 show the bar; 100 or more hide it. For example, 42.7 shows 42.
     */
    AmazonHelper.IProgressListener progressListener = new AmazonHelper.IProgressListener(){
        @Override
        public void onProgressChanged(final double value) {
            ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    int progress = ((int) value);
                    Log.i("Upload", "progress: "+progress);
                    if(progress<progressBar.getMax()){
                        if(progressBar.getVisibility()!=View.VISIBLE)
                            progressBar.setVisibility(View.VISIBLE);
                    }else{
                        progressBar.setVisibility(View.GONE);
                    }
                    progressBar.setProgress(progress);
                }
            });
        }
    };

    /**
     * Avatar-change broadcasts redraw every row; the receiver is registered in onResume and
     * unregistered in onPause.
     */
    private BroadcastReceiver avatarUpdatedBroadcastReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
            Log.d("Avatar", "avatar update event accepted");
        }
    };


    @Override
    public void onPause() {
        // Undoes the onResume registrations in the same scope and resets the typing state.
        // Contacts are also sent a composing notice with the flag false.
        AnsaApplication.getInstance().screenshotContentObserverUnregisterWithDelay();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(avatarUpdatedBroadcastReciever);
        isTypingSent = false;
        AmazonUploader.removeListener(mConversation.getJid().hashCode(), progressListener);
        if (!isPhoneNumber) {
            AnsaService.notifyClients(37, Message.getComposingMessage(longJid, false));
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // An ongoing recording is cancelled and playback stopped before the view goes. The input
        // is saved as the draft even when empty, and checkLastMessage reads it next time.
        if (sendPanel.isRecording()) {
            sendPanel.forceCancelRecording();
        }
        audioPlayback.stop(true);
        String body = chatEditText.getText().toString();
        new ConversationDAO().saveLastMessageDraftAsync(mConversation.getJid(), body);
        KeyboardHelper.hideKeyboard(getActivity(), chatEditText);
        super.onDestroyView();
    }

    /**
     * Filters the text and, if it is not blank, either sends a new chat message or resends the
     * message under edit.
     */
    private void sendMessage(Editable editable) {
        String text = Helper.filterMessage(editable.toString());
        if (!TextUtils.isEmpty(text) && !StringUtils.isWhitespace(text)) {
            if(editableMessage == null){
                Message message = new Message(longJid);
                message.setConversationId(shortJid);
                message.setBody(text);
                message.setFrom(Helper.getCurrentUserJid());
                message.setMessageType("text_message");
                message.setType(Message.Type.chat);
                // New messages carry the timer unless autodestruction is -1.
                if (autodestruction != -1) {
                    message.setExpire(autodestruction);
                }

                // In the "ansa" chat, AnsaChatHelper.answerMessage is called before the message
                // goes out.
                if(shortJid.equals("ansa")){
                    AnsaChatHelper.answerMessage();
                }

                AnsaService.notifyClients(37, message);
            }else if(!TextUtils.equals(editableMessage.getBody(), text)){

                // The edit keeps the expiry and replaces the body. Old extensions are dropped
                // first, and unless the message was deleted meanwhile, a delay stamp with the
                // original timestamp and the "edit" action are added.
                editableMessage.setExpireTime(editableMessage.getExpire());
                editableMessage.removeBody("");
                editableMessage.setBody(text);

                editableMessage.clearExtensions();

                if (editableMessage.getStatus() != Message.Status.DELETED) {
                    editableMessage.addExtension(new DelayInfo(new DelayInformation(new Date(editableMessage.getTimestamp()))));
                    editableMessage.setAction("edit");
                }

                if(shortJid.equals("ansa")){
                    AnsaChatHelper.answerMessage();
                }

                AnsaService.notifyClients(37, editableMessage);

            }

            // Redraws the edited row if it is still listed, then leaves edit mode.
            if(editableMessage != null){
                int position = mAdapter.getPosition(editableMessage);
                if(position > -1){
                    mAdapter.notifyItemChanged(position);
                }
                stopEdit();
            }

            editable.clear();
            chatEditText.setText("");
        } else {
            // Blank input shows a toast and the editable is cleared.
            ThreadSafeHelper.broadcastToast(R.string.err_message_empty, Toast.LENGTH_SHORT);
            editable.clear();
        }
    }

    @Override
    public void onConnectionEstablished(XmppConnection coonection, XMPPException e) {
        // Rebuilds the card callbacks around the new connection and restarts loader 1; the restart
        // is skipped when the fragment is detached.
        initVCardLoaderCallbacks(coonection);
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().restartLoader(1, null, vCardLoader).forceLoad();
        }
    }

    private void initVCardLoaderCallbacks(final XmppConnection coonection) {
        vCardLoader  = new LoaderManager.LoaderCallbacks<VCard>() {

            @Override
            public Loader<VCard> onCreateLoader(int id, Bundle args) {
                return new UserVCardLoader(getActivity(), shortJid, coonection);
            }

            @Override
            public void onLoadFinished(Loader<VCard> loader, VCard data) {
                // The loaded card replaces user; a card without a jid gets this chat's id.
                user = data;
                if (user != null) {
                    if (TextUtils.isEmpty(data.getJabberId())) {
                        data.setJabberId(shortJid);
                    }
                    ArrayList<String> groups = new ArrayList<String>();
                    // With a connection, the roster's groups and subscription type overwrite the
                    // card's fields; without one, the card keeps what it had.
                    if (coonection != null) {
                        RosterEntry entry = coonection.getRoster().getEntry(user.getJabberId());
                        if (entry != null) {
                            for (RosterGroup group : entry.getGroups()) {
                                groups.add(group.getName());
                            }
                            user.setField("subscription", entry.getType().name());
                            user.setUserGroups(groups);
                        }
                    }

                    // States are checked in order. No subscription: removed, phone only. In
                    // "2_blocked": blocked. In "has_blocked_me": blocked by the contact. Friend,
                    // or TEL equal to the jid or missing: normal. Otherwise removed with input
                    // kept.
                    if (RosterPacket.ItemType.none.name().equalsIgnoreCase(user.getField("subscription"))) {
                        onUserRemoved(true);
                    } else if (user.getUserGroups().contains("2_blocked") || user.getUserGroups().contains("has_blocked_me")) {
                        if (user.getUserGroups().contains("2_blocked")) {
                            onUserBlocked();
                        } else onUserBlockMe();
                    } else if (user.getUserGroups().contains("Friends") || user.getJabberId().equals(user.getField("TEL"))
                            || user.getField("TEL") == null) {
                        onUserUnblockMe();
                    } else {
                        onUserRemoved(false);
                    }
                    // For contacts with any groups, the timer follows them: "on_the_record" gives
                    // -1, otherwise the group duration.
                    if (!Helper.isValidPhoneNumber(shortJid)) {
                        ArrayList<String> groups1 = new ArrayList<String>(user.getUserGroups());
                        if (groups1.size() != 0) {
                            int recordTime = groups1.contains("on_the_record") ? -1 : ConstantsHelper
                                    .getGroupOffTheRecordDuration(ConstantsHelper.retrieveGroupOffTheRecord(groups1));
                            switchOTRView(recordTime);
                        }
                    }
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onLoaderReset(Loader<VCard> loader) {
                // Drops the card, so contact-dependent actions do nothing until the next load.
                user = null;
            }
        };
    }

    @Override
    public Loader<List<Message>> onCreateLoader(int id, Bundle args) {
        int offset = mAdapter.getCount();
        if (mAdapter.getPosition(typingMsg) > -1) { // because typingMsg is not a message from cache
            offset--;
        }
        return new ChatLoader(getActivity(), shortJid, offset, 20);
    }

    @Override
    public void onLoadFinished(Loader<List<Message>> arg0, List<Message> arg1) {
        // Pull-to-refresh ends first. A null result adds nothing, and a stale selection on an
        // empty list is cleared.
        pullToRefreshListView.onRefreshComplete();
        if (arg1 == null) {
            if (mAdapter.getCount() == 0 && !mAdapter.getChecked().isEmpty()) {
                mAdapter.unCheckAll();
            }
            return;
        }
        // Messages already listed are skipped by position lookup; the rest are appended at the
        // end, above older rows on screen. The row that was last before the page was added is then
        // redrawn.
        int lastPosition = mAdapter.getCount() - 1;
        for (Message message : arg1) {
            if (mAdapter.getPosition(message) == -1) {
                mAdapter.insert(message, mAdapter.getCount());
            }
        }
        mAdapter.notifyItemChanged(lastPosition);
        if (mAdapter.getCount() == 0 && !mAdapter.getChecked().isEmpty()) {
            mAdapter.unCheckAll();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Message>> arg0) {
        mAdapter.clear();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");
    }

    /**
     * The same value only fills an empty label. A new value is stored in the conversation and
     * saved asynchronously. When attached, it sets otrEnabled and the label, lets the timer follow
     * canWriteMessage and rebuilds the menu. A positive value must be one of
     * autodestructionValues, because its index picks the short label.
     */
    private void switchOTRView(int recordTime) {
        if (autodestruction == recordTime) {
            if (TextUtils.isEmpty(timerText)) {
                updateTimerText(true);
            }
        } else {
            mConversation.setRecord(recordTime);
            autodestruction = recordTime;
            new ConversationDAO().updateRecordAsync(shortJid, mConversation.getRecord());
            if (isAdded()) {
                if (recordTime == -1 || recordTime < 0) {
                    otrEnabled = false;
                    updateTimerText(false);
                } else {
                    otrEnabled = true;
                    int index = ArrayUtils.indexOf(autodestructionValues, recordTime);
                    timerText = autodestructionTextsShort[index];
                }
                shouldEnableTimer = canWriteMessage;
                otrSwitch.setUserTriggered(false);
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Takes the label from the card's group duration; when it is -1 or the card is missing,
     * timerText keeps its old value.
     */
    private void updateTimerText(boolean updateMenu) {
        if (user != null) {
            int timerTime = ConstantsHelper.getGroupOffTheRecordDuration(user);
            if (timerTime != -1) {
                int index = ArrayUtils.indexOf(autodestructionValues, timerTime);
                timerText = autodestructionTextsShort[index];
            }
        }
        if (updateMenu) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sends a timer change for this chat and, when it is confirmed, updates the view and adds a
     * notice. For example, previous 30 and new 60 send a time-change message with 60; a previous
     * -1 sends a state-change message.
     */
    private void setOTR(final int recordTime) {
        // The timer before this change: the server's roster push can reload the contact, and
        // switch autodestruction to the new value, before its answer below arrives.
        final int previous = autodestruction;
        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {

            @Override
            public void onConnectionEstablished(XmppConnection coonection, XMPPException e) {
                // A connection error drops the change; the switch keeps the state the user gave
                // it.
                if (e == null) {
                    // Phone-number chats change the timer locally only.
                    if (isPhoneNumber) {
                        switchOTRView(recordTime);
                        addOTRMessage();
                    } else {
                        // Contacts are switched on the server. The callback reports the groups the
                        // contact ended in, and a notice of the change is sent to the contact.
                        coonection.userSwitchOffTheRecord(user, recordTime, new XmppConnectionListener() {
                            @Override
                            public void onUserOnTheRecord(ArrayList<String> groups) {
                                AnsaService.notifyClients(37,
                                        Message.getChangeOTRStateMessage(longJid, true));
                                switchOTRView(-1);
                                addOTRMessage();
                            }

                            @Override
                            public void onUserOffTheRecord(ArrayList<String> groups) {
                                int duration = ConstantsHelper.getGroupOffTheRecordDuration(ConstantsHelper.retrieveGroupOffTheRecord(groups));
                                // State changes (same value, 0, -1, or coming from on the record)
                                // send a state-change message; a change between two timers sends
                                // the new duration.
                                if (previous == duration || duration == 0 || duration == -1 || previous == -1) {
                                    AnsaService.notifyClients(37,
                                            Message.getChangeOTRStateMessage(longJid, false));
                                } else {
                                    AnsaService.notifyClients(37,
                                            Message.getChangeOTRTimeMessage(longJid, duration));
                                }
                                switchOTRView(duration);
                                addOTRMessage();
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public <T> void handleMessageFromServiceImpl(int cmd, T item) {
        if (item instanceof VCard) {
            VCard updatedUser = (VCard)item;
            switch (cmd) {
                // Cards for this chat go straight into the card callback as if the loader had
                // returned them.
                case 12:
                case 41:
                    if (Helper.getShortJid(updatedUser.getJabberId()).equals(shortJid)) {
                        vCardLoader.onLoadFinished(getActivity().getSupportLoaderManager().getLoader(1), updatedUser);
                    }
                    break;
                // These codes reload this chat's card through loader 1 and rebuild the menu.
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    if (Helper.getShortJid(updatedUser.getJabberId()).equals(shortJid)) {
                        getActivity().getSupportLoaderManager().restartLoader(1, null, vCardLoader).forceLoad();
                        getActivity().invalidateOptionsMenu();
                    }
                    break;
                // A pushed duration switches the view. A notice is added unless it matches the
                // user's own switch change, which setOTR already announced. isTimerSwitched is set
                // when the previous timer was not -1, so the notice reads as a timer switch.
                case 21: {
                    if (Helper.getShortJid(updatedUser.getJabberId()).equals(shortJid)) {
                        if (user != null) {
                            user.setUserGroups(updatedUser.getUserGroups());
                        }
                        int duration = ConstantsHelper.getGroupOffTheRecordDuration(updatedUser);
                        switchOTRView(duration);
                        if (!(userTriggered && userTriggeredTime == duration)) {
                            isTimerSwitched = userTriggeredTime != -1;
                            userTriggered = false;
                            userTriggeredTime = duration;
                            addOTRMessage();
                        }
                    }
                    break;
                }
                // Same rule for a move to on the record, with -1 as the compared value.
                case 22: {
                    if (Helper.getShortJid(updatedUser.getJabberId()).equals(shortJid)) {
                        if (user != null) {
                            user.setUserGroups(updatedUser.getUserGroups());
                        }
                        switchOTRView(-1);
                        if (!(userTriggered && userTriggeredTime == -1)) {
                            userTriggered = false;
                            userTriggeredTime = -1;
                            isTimerSwitched = false;
                            addOTRMessage();
                        }
                    }
                    break;
                }
                default:
            }
        } else if(item instanceof Message){
            Message message = ((Message) item);
            switch (cmd) {
                case 8: {
                    onMessageWasRead(message);
                    break;
                }
                // Besides the row removal, a shared-contact message closes any invite dialog for
                // that contact, and an open delete confirmation closes once the selection is
                // empty.
                case 11: {
                    onMessageWasDeleted(message);
                    if (message.isAnsaContact()) {
                        String string = message.getBody();
                        if (!TextUtils.isEmpty(string)) {
                            try {
                                org.json.JSONObject jObj = new org.json.JSONObject(string);
                                VCard user = PhoneContact.jsonToVCard(jObj);
                                BaseActivity.INVITE_DIALOG_HELPER.hideDialog(cmd, item, user.getJabberId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(deleteDialog != null && deleteDialog.isShowing() && mAdapter.getChecked().isEmpty()){
                        deleteDialog.dismiss();
                    }

                    break;
                }
                // Messages from this contact or from the current user are added; others only
                // refresh the unread subtitle.
                case 25: {
                    if (Helper.getShortJid(message.getFrom()).equals(shortJid) || Helper.getShortJid(message.getFrom()).equals(Helper.getShortJid(Helper.getCurrentUserJid()))) {
                        onAddMessage(message);
                    } else {
                        setBackBtnText();
                    }
                    break;
                }
                // Typing starts and stops only count when they come from this contact.
                case 35: {
                    if (Helper.getShortJid(message.getFrom()).equals(shortJid)) {
                        typing(true);
                    }
                    break;
                }
                case 36: {
                    if (Helper.getShortJid(message.getFrom()).equals(shortJid)) {
                        typing(false);
                    }
                    break;
                }
                case 38: {
                    if (!Helper.getShortJid(message.getFrom()).equals(shortJid)) {
                        setBackBtnText();
                    }
                    break;
                }
                case 45: {
                    // A deletion stops its audio, closes any invite dialog for a shared contact,
                    // and marks the message under edit as deleted, so an edit sent later skips the
                    // delay stamp.
                    if (message.getStatus() == Message.Status.DELETED) {
                        if (message.isAudio() && audioPlayback.isForMessage(message)) {
                            audioPlayback.stop(false);
                        }
                        if (message.isAnsaContact()) {
                            try {
                                JSONObject jObj = new JSONObject(message.getBody());
                                VCard user = PhoneContact.jsonToVCard(jObj);
                                BaseActivity.INVITE_DIALOG_HELPER.hideDialog(cmd, item, user.getJabberId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if(editableMessage != null && editableMessage.equals(message)){
                            editableMessage.setStatus(Message.Status.DELETED);
                        }
                    }
                    onUpdateMessage(message);
                    break;
                }
                default:
            }
        } else if(item instanceof Conversation) {
            Conversation conversation = (Conversation) item;
            switch(cmd){
                // A cleared conversation also goes to the invite-dialog helper; a merged one may
                // switch this chat to a new jid.
                case 18:
                    onConversationCleared(conversation);
                    BaseActivity.INVITE_DIALOG_HELPER.handleMessageFromService(cmd, item);
                    break;
                case 181:
                    onConversationMerged(conversation);
                    break;
                default:
            }
        }
        switch (cmd) {
            // 52 disables sending and the timer; 53 and 55 enable them. Both redraw the subtitle
            // with the last unread count and rebuild the menu.
            case 52: {
                shouldEnableTimer = false;
                sendPanel.setEnabled(false);
                canWriteMessage = false;
                updateBackButtonText(newMessagesCounter);
                getActivity().supportInvalidateOptionsMenu();
                break;
            }
            case 53:
            case 55: {
                shouldEnableTimer = true;
                sendPanel.setEnabled(true);
                canWriteMessage = true;
                updateBackButtonText(newMessagesCounter);
                getActivity().supportInvalidateOptionsMenu();
                break;
            }
            default:
        }
    }

    /**
     * Applies only when the merged conversation matches this chat, by jid or by the contact's TEL
     * for contacts, and by jid or phone number for phone chats. The chat then takes the merged
     * jid, clears its rows, hides the banner, restarts both loaders and runs start-up with no
     * saved state.
     */
    private void onConversationMerged(Conversation conversation) {
        if (!isPhoneNumber) {
            UsersDAO usersDAO = new UsersDAO();
            VCard user = usersDAO.getUser(shortJid);
            if (!TextUtils.equals(conversation.getJid(), shortJid) && !TextUtils.equals(user.getField("TEL"), conversation.getJid())) {
                return;
            }
        } else {
            if (!TextUtils.equals(conversation.getJid(), shortJid) && !TextUtils.equals(conversation.getPhoneNumber(), shortJid)) {
                return;
            }
        }
        shortJid = conversation.getJid();
        longJid = Helper.getLongJid(shortJid);
        mConversation.setName(conversation.getName());
        typingMsg.setFrom(longJid);
        isPhoneNumber = Helper.isValidPhoneNumber(shortJid);
        mAdapter.clear();
        blockedContactView.setVisibility(View.GONE);
        getActivity().getSupportLoaderManager().restartLoader(this.hashCode(), null, this).forceLoad();
        getActivity().getSupportLoaderManager().restartLoader(1, null, vCardLoader).forceLoad();
        chatStartUp(null);
    }

    /**
     * Status changes go through rules. An EDITED row changes only on deletion. Otherwise the
     * status is taken when the row is neither READ nor ERROR, when READ meets ERROR, when a
     * non-READ row gets SENT, or on deletion; && binds before ||. So READ plus SENT keeps READ,
     * while ERROR plus SENT becomes SENT.
     */
    private void onUpdateMessage(Message message) {
        synchronized (ChatAdapter.class) {
            int pos = mAdapter.getPosition(message);
            if (pos != -1) {
                Message item = mAdapter.getItem(pos);
                if (item.getStatus() != Message.Status.EDITED || message.getStatus() == Message.Status.DELETED) {
                    if ((item.getStatus() != Message.Status.READ && item.getStatus() != Message.Status.ERROR) || item.getStatus() == Message.Status.READ
                            && message.getStatus() == Message.Status.ERROR || item.getStatus() != Message.Status.READ
                            && message.getStatus() == Message.Status.SENT || message.getStatus() == Message.Status.DELETED) {
                        item.setStatus(message.getStatus());
                        // Scrolls to the row when it sits two places above the last visible one.
                        if (pos == getLastVisiblePosition() - 2) {
                            pullToRefreshListView.getRefreshableView().smoothScrollToPosition(pos);
                        }
                    }
                    mAdapter.notifyItemChanged(pos);
                }
            }
        }
    }

    /**
     * New messages go in at the bottom. When the typing row is at the bottom, an own message goes
     * beneath it, while a message from the contact fills that row in place via copy, and the
     * shared indicator becomes a fresh copy. Known messages are refreshed in place.
     */
    private synchronized void onAddMessage(Message message) {
        int position = mAdapter.getPosition(message);
        if (position == -1) {
            isTypingSent = false;
            Message firstMsg = null;
            int pos = 0;
            if (mAdapter.getItemCount() > 0) {
                firstMsg = mAdapter.getItem(pos);
            }
            if (firstMsg != null && Helper.getShortJid(message.getFrom()).equals(Helper.getShortJid(Helper.getCurrentUserJid())) && firstMsg == typingMsg) {
                mAdapter.insert(message, 0);
            } else if (firstMsg == typingMsg && typingMsg != null) {
                if (typingRecieveFuture != null) {
                    typingRecieveFuture.cancel(true);
                    typingRecieveFuture = null;
                }
                typingMsg = typingMsg.copy();
                firstMsg.copy(message);
                try {
                    mAdapter.notifyItemChanged(pos);
                } catch(IllegalStateException e) {
                    // Cannot call this method while RecyclerView is computing a layout or scrolling
                }

            } else {
                mAdapter.insert(message, 0);
                // The row above the new one is redrawn too.
                if(mAdapter.getItemCount() > 1){
                    mAdapter.notifyItemChanged(1);
                }
            }
        } else {
            Message item = mAdapter.getItem(position);
            item.copy(message);
            mAdapter.notifyItemChanged(position);
        }
        // Every call ends scrolled to the bottom.
        pullToRefreshListView.getRefreshableView().smoothScrollToPosition(0);
    }

    /**
     * Start of typing adds the shared indicator once and schedules its removal after six seconds
     * plus a 500 ms delay on the main thread; each new start replaces the pending removal. Stop of
     * typing removes it after 500 ms.
     */
    private void typing(boolean isTyping) {
        if (isTyping) {
            if (mAdapter.getPosition(typingMsg) == -1) {
                mAdapter.insert(typingMsg, 0);
                if (getFirstVisiblePosition() == 0) {
                    pullToRefreshListView.getRefreshableView().smoothScrollToPosition(0);
                }
            }
            if (typingRecieveFuture != null) {
                typingRecieveFuture.cancel(true);
                typingRecieveFuture = null;
            }
            typingRecieveFuture = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {

                @Override
                public void run() {
                    ThreadSafeHelper.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeWithoutAnimation(typingMsg);
                        }
                    }, 500);
                }
            }, 6, TimeUnit.SECONDS);
        } else {
            ThreadSafeHelper.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeWithoutAnimation(typingMsg);
                }
            }, 500);
        }
    }

    /**
     * Loads the unread count for this chat asynchronously and applies it only while attached.
     */
    private void setBackBtnText() {
        new NotificationsDAO().getNewMessagesCountAsync(shortJid, new IAsyncTransactionListener<Integer>() {

            @Override
            public void onTransactionComplete(Integer result) {
                if (isAdded() && result != null) {
                    newMessagesCounter = result;
                    updateBackButtonText(result);
                }
            }
        });
    }

    /**
     * Offline overrides the count; a count of zero leaves the subtitle empty. For example, 3 fills
     * the new-messages string with 3.
     */
    private void updateBackButtonText(int newMessagesCount) {
        String str = "";
        if (!XmppConnector.canUseConnection()) {
            str = getResources().getString(R.string.status_offline);
        } else if (newMessagesCount > 0) {
            str = getResources().getString(R.string.new_messages_count, newMessagesCount);
        }
        getSupportActionBar().setSubtitle(str);
    }

    /**
     * Shows the timer notice for eight seconds. Only a loaded card allows it, and any pending
     * removal is cancelled first.
     */
    private void addOTRMessage() {
        if (user != null) {
            if (future != null) {
                future.cancel(true);
                future = null;
            }
            systemMessage.setType(Message.Type.system);
            systemMessage.removeBody("");
            // Values of 0 or below read as on the record. Positive values use the long label at
            // their index, worded as a switch when isTimerSwitched is set, and the flag is cleared
            // after use.
            if (autodestruction == -1 || autodestruction <= 0) {
                systemMessage.setBody(getString(R.string.message_switch_ontherecord));
            } else {
                if (isTimerSwitched) {
                    systemMessage.setBody(getString(R.string.message_timer_switched,
                            autodestructionTextsLong[ArrayUtils.indexOf(autodestructionValues, autodestruction)]));
                    isTimerSwitched = false;
                } else {
                    systemMessage.setBody(getString(R.string.message_switch_offtherecord,
                            autodestructionTextsLong[ArrayUtils.indexOf(autodestructionValues, autodestruction)]));
                }
            }
            Message lastItem = null;
            if (mAdapter.getCount() > 0) {
                lastItem = mAdapter.getItem(0);
            }
            // A notice already at the bottom is only redrawn; otherwise it is moved there.
            if (lastItem == systemMessage) {
                ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyItemChanged(0);
                    }
                });
            } else {
                mAdapter.remove(systemMessage);
                mAdapter.insert(systemMessage, 0);
            }
            try {
                future = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {

                    @Override
                    public void run() {
                        ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                removeWithoutAnimation(systemMessage);
                            }
                        });
                    }
                }, 8, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
            pullToRefreshListView.getRefreshableView().smoothScrollToPosition(0);
        }
    }

    /**
     * Only a clear of this chat empties the list and reloads from offset 0; audio from that
     * contact is stopped as well.
     */
    private void onConversationCleared(Conversation conversation) {
        if (shortJid.equals(conversation.getJid())) {
            mAdapter.clear();
            getActivity().getSupportLoaderManager().restartLoader(this.hashCode(), null, this).forceLoad();
            if(audioPlayback.getMessage() != null
                    && TextUtils.equals(Helper.getShortJid(audioPlayback.getMessage().getFrom()), conversation.getJid())){
                audioPlayback.stop(false);
            }
        }
    }

    private void onUserRemoved(final boolean phoneNumberOnly) {
        // phoneNumberOnly is true when the subscription is none. It sets canWriteMessage at once
        // and the UI on the main thread.
        this.canWriteMessage = !phoneNumberOnly;
        ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    blockTextId = user.getUserGroups().contains("2_blocked") ? 2131231202
                            : R.string.action_block_contact;
                }
                boolean isLocalChat = TextUtils.equals(shortJid, "security")
                        || TextUtils.equals(shortJid, "ansa");
                // For phone-only and local chats, input is enabled only in local chats. The banner
                // shows only when the contact's TEL is set and not among stored phone contacts.
                if (phoneNumberOnly || isLocalChat) {
                    shouldShowBlockAdd = false;
                    chatEditText.setEnabled(isLocalChat);
                    if (isLocalChat || user.getField("TEL") == null
                            || new AllContactsDao().phoneExists(user)) {
                        Log.d("SQL", "OK");
                        blockedContactView.setVisibility(View.GONE);
                        sendPanel.setEnabled(false);
                    } else {
                        blockedContactView.setVisibility(View.VISIBLE);
                        sendPanel.setEnabled(true);
                    }
                    shouldEnableTimer = false;
                } else {
                    // Otherwise the block/add items show for contacts, and input, send and timer
                    // are enabled.
                    shouldShowBlockAdd = !isPhoneNumber;
                    chatEditText.setEnabled(true);
                    blockedContactView.setVisibility(View.GONE);
                    sendPanel.setEnabled(true);
                    shouldEnableTimer = !isPhoneNumber;
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    private void onUserBlocked() {
        // Blocked by the user: writing and the timer are off at once. On the UI thread the input
        // is cleared and disabled, the banner shown, and add/block offered unless the contact is a
        // friend.
        canWriteMessage = false;
        shouldEnableTimer = false;
        ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    shouldShowBlockAdd = !user.getUserGroups().contains("Friends");
                    blockTextId = user.getUserGroups().contains("2_blocked") ? 2131231202
                            : R.string.action_block_contact;
                }
                chatEditText.setText(null);
                chatEditText.setEnabled(false);
                blockedContactView.setVisibility(View.VISIBLE);
                sendPanel.setEnabled(false);
                getActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    private void onUserBlockMe() {
        // Blocked by the contact: same flags as onUserBlocked, but the input text is kept and the
        // unread subtitle refreshed.
        canWriteMessage = false;
        shouldEnableTimer = false;
        ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    shouldShowBlockAdd = !user.getUserGroups().contains("Friends");
                    blockTextId = user.getUserGroups().contains("2_blocked") ? 2131231202
                            : R.string.action_block_contact;
                }
                sendPanel.setEnabled(false);
                chatEditText.setEnabled(false);
                setBackBtnText();
                blockedContactView.setVisibility(View.VISIBLE);
                getActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    private void onUserUnblockMe() {
        // Normal state: writing and the timer on, block/add hidden, banner gone, and send enabled
        // only when the input has text.
        canWriteMessage = true;
        shouldEnableTimer = true;
        ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                shouldShowBlockAdd = false;
                blockTextId = R.string.action_block_contact;
                sendPanel.setEnabled(chatEditText.length() != 0);
                chatEditText.setEnabled(true);
                setBackBtnText();
                blockedContactView.setVisibility(View.GONE);
                getActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Marks the row read. Its status becomes READ unless it is EDITED or DELETED, but the read
     * flag is always set.
     */
    private void onMessageWasRead(Message message) {
        synchronized (ChatAdapter.class) {
            int pos = mAdapter.getPosition(message);
            if (pos != -1) {
                Message item = mAdapter.getItem(pos);
                if ((item.getStatus() != Message.Status.EDITED) && (item.getStatus() != Message.Status.DELETED)) {
                    item.setStatus(Message.Status.READ);
                }
                item.setRead(true);
                try {
                    mAdapter.notifyItemChanged(pos);
                } catch(IllegalStateException e) {
                    // Cannot call this method while RecyclerView is computing a layout or scrolling
                }
            }
        }
    }

    /**
     * Animates the avatars of visible rows for selection mode, skipping the pressed row, system
     * rows and rows without a view. Each animated row starts 100 ms after the previous one: the
     * delay-- in the else branch cancels the later delay++, so skipped rows add no gap.
     */
    private void showAvatars(Message message, final boolean show) {
        if (!isRemove) {
            int checkedPosition = -1;
            if (message != null) {
                checkedPosition = mAdapter.getPosition(message);
            }
            int delay = 0;
            for (int i = 0; i < pullToRefreshListView.getRefreshableView().getChildCount(); i++) {
                if (checkedPosition == getFirstVisiblePosition() + i) {
                    continue;
                }
                final View view = pullToRefreshListView.getRefreshableView().getChildAt(i);
                if (view == null) {
                    continue;
                }
                final ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder) pullToRefreshListView.getRefreshableView().getChildViewHolder(view);
                if (holder == null || holder.isSystem) {
                    continue;
                }

                // When hiding, a row with a checked avatar flips back. If it is marked
                // shouldBeHided, it also slides out; a row with a running animation is left alone.
                if (!show && holder.avatarChecked.getVisibility() == View.VISIBLE) {
                    if (!holder.shouldBeHided) {
                        final Animation animation = holder.avatarHolder.getAnimation();

                        if(animation==null) {
                            Animation anim = makeFlipAnimation(holder, false);
                            showHideAvatar(holder, anim, delay, false);
                        }
                    } else {
                        holder.avatarHolder.startAnimation(makeFlipAnimation(holder, false));
                        showHideAvatar(holder, makeSlideInAnimation(holder, false, i), delay, false);
                    }
                    delay++;
                    continue;
                }
                // Rows slide in when showing and the avatar is gone, or slide out when hiding and
                // marked shouldBeHided.
                if ((show && holder.avatar.getVisibility() == View.GONE) || (!show && holder.shouldBeHided)) {
                    Animation anim = makeSlideInAnimation(holder, show, i);
                    showHideAvatar(holder, anim, delay, show);
                } else {
                    delay--;
                }
                delay++;
            }
        }
    }

    private void showHideAvatar(final ChatAdapter.ViewHolder holder, final Animation animation, int delay, final boolean show) {
        // The delay counts rows: 0, 1, 2 give 0, 100 and 200 ms. A shown avatar is made visible
        // just before its animation starts.
        holder.avatar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    holder.avatar.setVisibility(View.VISIBLE);
                }
                holder.avatarHolder.startAnimation(animation);
            }
        }, delay * 100);
    }

    /**
     * Own messages slide from or to the right by 1.5 of the view's width, others from or to the
     * left, over 300 ms. When hiding, both avatar views are set gone at the end.
     */
    private Animation makeSlideInAnimation(final ChatAdapter.ViewHolder holder, final boolean show, int visibleIndex) {
        Message message = mAdapter.getItem(getFirstVisiblePosition() + visibleIndex);
        float fromX, toX;
        if (Helper.isMyObject(message.getFrom())) {
            if (show) {
                fromX = 1.5f;
                toX = 0f;
            } else {
                fromX = 0f;
                toX = 1.5f;
            }
        } else {
            if (show) {
                fromX = -1.5f;
                toX = 0f;
            } else {
                fromX = 0f;
                toX = -1.5f;
            }
        }
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, fromX, TranslateAnimation.RELATIVE_TO_SELF, toX,
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    holder.avatar.setVisibility(View.GONE);
                    holder.avatarChecked.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /**
     * Flips the avatar only when the row's view holder is currently attached; rows off screen pick
     * up their state on the next bind.
     */
    private void setChecked(Message message, boolean isChecked) {
        int pos = mAdapter.getPosition(message);
        if (pos != -1) {
            ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder) pullToRefreshListView.getRefreshableView().findViewHolderForPosition(pos);
            if (holder != null) {
                holder.avatarHolder.startAnimation(makeFlipAnimation(holder, isChecked));
            }
        }
    }

    /**
     * Flips between avatar and checked mark in 300 ms; reversed for unchecking.
     */
    private Animation makeFlipAnimation(ChatAdapter.ViewHolder holder, boolean isChecked) {
        FlipAnimation animation = new FlipAnimation(holder.avatar, holder.avatarChecked);
        animation.setDuration(300);
        if (!isChecked) {
            animation.reverse();
        }
        return animation;
    }

    /**
     * Stops the deleted message's audio, removes its row and marks the message under edit as
     * deleted.
     */
    private void onMessageWasDeleted(Message message) {
        if (message != null) {
            if (message.isAudio() && audioPlayback.isForMessage(message)) {
                audioPlayback.stop(false);
            }
            removeWithoutAnimation(message);
            if(editableMessage != null && editableMessage.equals(message)){
                editableMessage.setStatus(Message.Status.DELETED);
            }
        }
    }

    /**
     * Removes the row and its selection under the static lock. isRemove keeps endCheckMode's
     * avatar animation from running during the removal. The title or selection mode is updated
     * only while an action bar exists.
     */
    private void removeWithoutAnimation(final Message item) {
        synchronized (lock) {
            isRemove = true;
            mAdapter.remove(item);
            mAdapter.getChecked().remove(item);
            if (getSupportActionBar() != null) {
                if (mAdapter.getChecked().isEmpty()) {
                    endCheckMode();
                } else {
                    ActionBar ab = getSupportActionBar();
                    ab.setTitle(String.valueOf(mAdapter.getChecked().size()));
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
            mAdapter.notifyDataSetChanged();
            isRemove = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Picked photos go to the editor with isFromGallery set, so a 2001 result does not
            // reopen the camera.
            case 10:
                if(resultCode == Activity.RESULT_OK){
                    isFromGallery = true;
                    EditorActivity.startActivityForResult(
                            getActivity(),
                            0,
                            Helper.getImagePathFromUri(
                                    getActivity(),
                                    data.getData()
                            ),
                            shortJid,
                            2001);
                }
                break;
            case 11:
                if(resultCode == Activity.RESULT_OK){
                    isFromGallery = true;

                    // Before a picked video is previewed, playing music is paused and both audio
                    // flags are set, so music returns only after the preview.
                    final AudioManager audioManager = (AudioManager) AnsaApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager.isMusicActive()) {
                        isAfterCamera = true;
                        needStartAudio = true;
                        Intent i = new Intent("com.android.music.musicservicecommand");
                        i.putExtra("command", "pause");
                        AnsaApplication.getInstance().sendBroadcast(i);
                    }

                    VideoPreviewActivity.startActivity(getActivity(),
                            Helper.getVideoPathFromUri(getActivity(), data.getData()),
                            shortJid,
                            2,
                            null,
                            true,
                            2002);
                }
                break;
            // Camera result: action 101 sends the photo path to the editor; action 100 pauses
            // music as above and previews the video path.
            case 2000:
                isFromGallery = false;
                isCameraCalled = false;
                if (resultCode == Activity.RESULT_OK) {
                    int action = data.getIntExtra("action_key", -1);
                    switch(action) {
                        case 101:
                            EditorActivity.startActivityForResult(
                                    getActivity(),
                                    0,
                                    data.getStringExtra("photo_output_key"),
                                    shortJid,
                                    2001);
                            break;
                        case 100:

                            final AudioManager audioManager = (AudioManager) AnsaApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager.isMusicActive()) {
                                isAfterCamera = true;
                                needStartAudio = true;
                                Intent i = new Intent("com.android.music.musicservicecommand");
                                i.putExtra("command", "pause");
                                AnsaApplication.getInstance().sendBroadcast(i);
                            }

                            VideoPreviewActivity.startActivity(getActivity(),
                                    data.getStringExtra("video_output_key"),
                                    shortJid,
                                    2,
                                    null,
                                    true,
                                    2002);
                            break;
                    }
                }
                break;
            // Editor and preview results with RESULT_FIRST_USER reopen the camera in the same
            // mode, but only for camera media.
            case 2001:
                if(resultCode == Activity.RESULT_FIRST_USER && !isFromGallery){
                    startCamera(101);
                }
                break;
            case 2002:
                if(resultCode == Activity.RESULT_FIRST_USER && !isFromGallery){
                    startCamera(100);
                }
                break;
            // A chosen contact id goes to ContactPreviewActivity, whose 4322 result sends the
            // contact JSON.
            case 4321: {
                if(resultCode == Activity.RESULT_OK){
                    Intent contactIntent = new Intent(getActivity(), ContactPreviewActivity.class);
                    contactIntent.putExtra("contact_id_key", data.getData().toString());
                    getActivity().startActivityForResult(contactIntent, 4322);
                }
                break;
            }
            case 4322: {
                if (resultCode == Activity.RESULT_OK) {
                    String contactJson = data.getStringExtra("contact_json_key");
                    Message message = Message.getContactMessage(Helper.getLongJid(Helper.getCurrentUserJid()), longJid, contactJson, false);
                    sendMessage(message);
                }
                break;
            }
            // A selected user's card is loaded asynchronously and sent as a contact message with
            // the flag true; a missing card sends nothing.
            case 4323: {
                if (resultCode == Activity.RESULT_OK) {
                    String jid = data.getStringExtra("jid_key");
                    UsersDAO usersDao = new UsersDAO();
                    usersDao.getUserAsync(jid, new IAsyncTransactionListener<VCard>() {

                        @Override
                        public void onTransactionComplete(VCard result) {
                            if (result != null) {
                                try {
                                    Message message = Message.getContactMessage(Helper.getLongJid(Helper.getCurrentUserJid()),
                                            longJid, PhoneContact.vCardToJson(result).toString(), true);
                                    sendMessage(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                break;
            }
            case 4324: {
                if (resultCode == Activity.RESULT_OK) {
                    Location location = (Location) data.getSerializableExtra(LocationActivity.LAT_LON_KEY);
                    if (location != null) {
                        double lat = location.getLatitude(), lon = location.getLongitude();
                        // A latitude or longitude equal to Double.MIN_VALUE is not sent.
                        if (Double.compare(Double.MIN_VALUE, lat) != 0 && Double.compare(Double.MIN_VALUE, lon) != 0) {
                            Message message = Message.getLocationMessage(Helper.getLongJid(Helper.getCurrentUserJid()), longJid, new Gson().toJson(location));
                            sendMessage(message);
                        }
                    }
                }
                break;
            }
            case 4325: {
                if (resultCode == Activity.RESULT_OK) {
                    String jid = data.getStringExtra("jid_key");
                    // The type defaults to 2003 when the extra is absent. 2003 sends the user's
                    // card as a contact message; other types open the contact preview and continue
                    // through request 4322.
                    int type = data.getIntExtra("common_contact_key", 2003);
                    if (type == 2003) {
                        UsersDAO usersDao = new UsersDAO();
                        usersDao.getUserAsync(jid, new IAsyncTransactionListener<VCard>() {

                            @Override
                            public void onTransactionComplete(VCard result) {
                                if (result != null) {
                                    try {
                                        Message message = Message.getContactMessage(Helper.getLongJid(Helper.getCurrentUserJid()),
                                                longJid, PhoneContact.vCardToJson(result).toString(), true);
                                        sendMessage(message);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        Intent contactIntent = new Intent(getActivity(), ContactPreviewActivity.class);
                        contactIntent.putExtra("contact_id_key", Helper.getShortJid(jid));
                        getActivity().startActivityForResult(contactIntent, 4322);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Audio is refused with a dialog when the external storage has 5 MiB or less free: 4096-byte
     * blocks times 1,000 free gives 3 MiB and is refused. Other messages get the chat id, the
     * current time and UPLOADING, and take the timer only if they carry no expiry and the timer is
     * not -1.
     */
    private void sendMessage(Message message) {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        long availableMiBs = (blockSize * availableBlocks) / (1024 * 1024);
        Log.e("", "Available MB : " + availableMiBs);
        if (message.isAudio() && availableMiBs <= 5) {
            new AlertDialogPro.Builder(getActivity())
                    .setTitle(R.string.err_device_memory_small_title)
                    .setMessage(R.string.err_device_memory_small)
                    .setPositiveButton(getString(R.string.action_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else {
            message.setConversationId(shortJid);
            message.setTimestamp(System.currentTimeMillis());
            message.setStatus(Message.Status.UPLOADING);
            if (message.getExpire() == 0) {
                if (autodestruction != -1) {
                    message.setExpire(autodestruction);
                }
            }

            // Messages in the "ansa" chat are sent already marked READ.
            if(shortJid.equals("ansa")){
                AnsaChatHelper.answerMessage();
                message.setStatus(Message.Status.READ);
            }

            AnsaService.notifyClients(37, message);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Player errors show a toast and are reported as handled.
        ThreadSafeHelper.broadcastToast(R.string.err_chat_unknown_exception, Toast.LENGTH_SHORT);
        return true;
    }

    @Override
    public boolean onBackPressed() {
        if(!mAdapter.getChecked().isEmpty()){
            endCheckMode();
            return true;
        } else if(mAdapter.isInEditMode()){
            stopEdit();
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A non-empty selection shows the selection menu; otherwise the default menu is shown.
        if (isAdded()) {
            if (mAdapter != null && !mAdapter.getChecked().isEmpty()) {
                inflateExtendedMenu(menu, inflater);
            } else {
                inflateDefaultMenu(menu, inflater);
            }
        }
    }

    private void inflateDefaultMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_chat_activity, menu);
        // The "security" chat gets no menu items.
        if(TextUtils.equals(shortJid, "security")){
            menu.clear();
        }else {
            MenuItem timerItem = menu.findItem(R.id.action_timer);
            MenuItem blockItem = menu.findItem(R.id.action_block);
            MenuItem addItem = menu.findItem(R.id.action_add);
            MenuItem otrItem = menu.findItem(R.id.action_otr);
            timerItem.setEnabled(otrSwitch.isChecked());
            MenuItemCompat.setActionView(otrItem, otrSwitch);
            MenuItemCompat.setActionView(timerItem, timer);
            timer.setText(timerText);
            // The timer opens its dialog only when off the record and not in the "ansa" chat. The
            // later checks drop the click when the switch is off or, for contacts, when
            // shouldEnableTimer is false.
            if (otrEnabled) {
                timer.setVisibility(View.VISIBLE);
                if (!shortJid.equals("ansa")) {
                    timer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onTimerClick();
                        }
                    });
                } else timer.setOnClickListener(null);
            } else {
                MenuItemCompat.setActionView(timerItem, null);
                timer.setOnClickListener(null);
            }
            if(!otrSwitch.isChecked()) {
                timer.setOnClickListener(null);
            }
            // Phone-number chats always enable the switch and re-add the timer click whenever it
            // is checked.
            if (isPhoneNumber) {
                otrSwitch.setEnabled(true);
                if (otrSwitch.isChecked()) {
                    timer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onTimerClick();
                        }
                    });
                }
            } else {
                otrSwitch.setEnabled(shouldEnableTimer);
                if (!shouldEnableTimer) {
                    timer.setOnClickListener(null);
                }
            }
            // The switch is moved to otrEnabled after the menu is built; block and add share
            // shouldShowBlockAdd.
            otrSwitch.slideToChecked(otrEnabled);
            blockItem.setVisible(shouldShowBlockAdd).setTitle(blockTextId);
            addItem.setVisible(shouldShowBlockAdd);
        }
    }

    private void inflateExtendedMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.chat_check_menu, menu);
        // With several rows selected, only actions for the whole set remain.
        if(mAdapter.getChecked().size()>1) {
            menu.findItem(R.id.chat_menu_edit).setVisible(false);
            menu.findItem(R.id.chat_menu_copy).setVisible(false);
            menu.findItem(R.id.chat_menu_repeat).setVisible(false);
        }else{
            Message message = mAdapter.getChecked().get(0);
            boolean isError = message.getStatus() == Message.Status.ERROR;
            boolean isMyMessage = Helper.isMyObject(Helper.getShortJid(message.getFrom()));
            boolean isMediaMessage;
            if(message.isImage() || message.isVideo() || message.isAudio()){
                isMediaMessage = true;
            } else{
                isMediaMessage = false;
            }

            // Own text can be edited, except in "security", and repeated only after an error.
            if(message.isText() && isMyMessage){
                if(!isError){
                    menu.findItem(R.id.chat_menu_repeat).setVisible(false);
                }
                if(TextUtils.equals(shortJid, "security")){
                    menu.findItem(R.id.chat_menu_edit).setVisible(false);
                }
            }else{
                // Other rows cannot be edited or copied. Repeat is kept only for failed media
                // outside "security", with a resend icon for own media and download for received
                // media.
                menu.findItem(R.id.chat_menu_edit).setVisible(false);
                menu.findItem(R.id.chat_menu_copy).setVisible(false);

                if(TextUtils.equals(shortJid, "security")){
                    menu.findItem(R.id.chat_menu_repeat).setVisible(false);
                }else if(isError && isMediaMessage) {
                    menu.findItem(R.id.chat_menu_repeat).setTitle(isMyMessage ? 2131231090 : R.string.action_download).setIcon(isMyMessage ? R.drawable.ic_resend : R.drawable.ic_download);
                }else{
                    menu.findItem(R.id.chat_menu_repeat).setVisible(false);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.action_block) {
            onBlockUnblockClick();
        } else if (item.getItemId() == R.id.action_add) {
            onAddUserClick();
        } else if (item.getItemId() == R.id.action_timer) {
            if (otrSwitch.isChecked()) {
                onTimerClick();
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if(item.getItemId() == R.id.chat_menu_delete){
            onDeleteClick();
        } else if(item.getItemId() == R.id.chat_menu_copy){
            // Copies the single selected body; Honeycomb and later use ClipData, older versions
            // the text clipboard.
            Message message = mAdapter.getChecked().get(0);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getActivity().getString(R.string.app_name), message.getBody());
                clipboard.setPrimaryClip(clip);
            }else{
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(message.getBody());
            }
            ThreadSafeHelper.broadcastToast(R.string.action_message_copied, Toast.LENGTH_SHORT);
            endCheckMode();
        } else if(item.getItemId() == R.id.chat_menu_edit){
            // Editing begins before selection mode ends, since endCheckMode clears the selection
            // this reads.
            Message message = mAdapter.getChecked().get(0);
            startEdit(message);
            endCheckMode();
        } else if(item.getItemId() == R.id.chat_menu_repeat){
            Message message = mAdapter.getChecked().get(0);
            boolean isMyMessage = Helper.isMyObject(message.getFrom());
            boolean isMediaMessage = message.isImage() || message.isVideo() || message.isAudio();
            // Repeat sends own messages again with command 37 and requests received media again
            // with command 54; selection mode ends either way.
            if(isMyMessage){
                AnsaService.notifyClients(37, message);
            }else if(isMediaMessage) {
                message.setStatus(Message.Status.DOWNLOADING);
                onUpdateMessage(message);
                AnsaService.notifyClients(54, message);
            }
            endCheckMode();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Asks for confirmation, then sends command 102 for every selected row and leaves selection
     * mode. Rows are removed when the service reports the deletion.
     */
    private void onDeleteClick() {
        if(mAdapter.getChecked().size()<=0){
            endCheckMode();
            return;
        }

        deleteDialog = new AlertDialogPro.Builder(getActivity())
                .setTitle(R.string.alert_warning)
                .setMessage(R.string.alert_remove_messages)
                .setPositiveButton(getString(R.string.action_remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < mAdapter.getChecked().size(); i++) {
                            Message message = mAdapter.getChecked().get(i);
                            AnsaService.notifyClients(102, message);
                        }
                        endCheckMode();
                    }
                }).setNegativeButton(getString(2131230780), null).create();
        deleteDialog.show();
    }

    private void onTimerClick() {
        new AlertDialogPro.Builder(getActivity()).setTitle(R.string.message_set_timer)
                .setItems(R.array.autdestruction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Items beyond autodestructionValues mean on the record (-1); an item
                        // inside it sets the timer and marks the change as a switch for the
                        // notice.
                        int recordTime = -1;
                        if (which < autodestructionValues.length) {
                            recordTime = autodestructionValues[which];
                            isTimerSwitched = true;

                        }
                        setOTR(recordTime);
                    }
                }).show();
    }

    private void onAddUserClick() {
        // Adds the contact to "Friends" once connected; nothing happens for friends or an unknown
        // card.
        if (user != null && !user.getUserGroups().contains("Friends")) {
            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                @Override
                public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                    if (e == null && user != null) {
                        connection.updateUserGroupsAsync(user.getJabberId(),
                                Arrays.asList("Friends"), 1, null);
                    }
                }
            });
        }
    }

    private void onBlockUnblockClick() {
        // Unblocks contacts in "2_blocked" and blocks all others once connected; the result comes
        // back later as card events.
        if (user != null) {
            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {

                @Override
                public void onConnectionEstablished(XmppConnection coonection, XMPPException e) {
                    if (e == null) {
                        if (user.getUserGroups().contains("2_blocked")) {
                            coonection.unblockUser(user.getJabberId(), null);
                        } else {
                            coonection.blockUser(user.getJabberId(), null);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<RecyclerView> refreshView) {
          getActivity().getSupportLoaderManager().restartLoader(this.hashCode(), null, this).forceLoad();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Labels and the typing text are reloaded so they follow the new configuration.
        getResources().updateConfiguration(newConfig, null);
        autodestructionValues = getResources().getIntArray(R.array.autodestruct_values);
        autodestructionTextsLong = getResources().getStringArray(R.array.autodestruct_texts_long);
        autodestructionTextsShort = getResources().getStringArray(R.array.autodestruct_texts_short);
        typingMsg.setBody(getString(R.string.message_typing));
    }



    /**
     * In the reverse layout this is the lowest visible adapter position, the row nearest the
     * bottom.
     */
    private int getFirstVisiblePosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) pullToRefreshListView.getRefreshableView()
                .getLayoutManager();
        return layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * The highest visible adapter position, the row nearest the top of the screen.
     */
    private int getLastVisiblePosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) pullToRefreshListView.getRefreshableView()
                .getLayoutManager();
        return layoutManager.findLastVisibleItemPosition();
    }
}
