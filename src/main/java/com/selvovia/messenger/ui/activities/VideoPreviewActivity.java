/*
 * Plays one local video full screen, either as a stored chat message (type 1), a plain file (type
 * 0), or a recorded clip about to be sent (types 2 and 3). onCreate reads the intent extras and
 * strips the path. For type 1 it loads the message in the background, and that callback decides
 * whether playback is one-shot, downloads a missing file and marks unread incoming videos as read.
 * Separately it works out mAutodestruction from the conversation and the XMPP roster. For send
 * types, the menu toggles that value and sends. videoSendWithAutoDestructKey builds a media
 * message with a thumbnail off the UI thread and hands it to the service with flag 37, while
 * service flags 45, 11 and 18 can close the screen.
 */
package com.selvovia.messenger.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.ConversationDAO;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.network.amazon.AmazonDownloader;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Registered as the VideoView's error listener, so any playback error ends up in
 * showCorruptDialog.
 */
public class VideoPreviewActivity extends BaseActivity implements MediaPlayer.OnErrorListener {
    /**
     * These keys are shared by both startActivity helpers and onCreate, and the conversation id
     * travels under the literal "jid_key" rather than a constant.
     */
    public static String VIDEO_KEY = "video_key";
    public static String TYPE_KEY = "type_key";
    public static String MESSAGE_ID_KEY = "message_id_key";
    String filename;
    /**
     * 0 is a plain file, 1 is a stored message looked up by MESSAGE_ID_KEY, and 2 or 3 is a clip
     * to be sent; a missing extra reads as 0.
     */
    int type;
    private VideoView mVideoView;
    private MediaController mController;
    private String mConversationId;
    /**
     * Stays null for types 0, 2 and 3, and for type 1 until the async lookup returns.
     */
    private Message mMessage;
    /**
     * When false the video is one-shot: completion, back, or dismissing the error dialog deletes
     * the message and closes the screen.
     */
    boolean onRecord;
    /**
     * Becomes the expire value of a sent message, where 0 means no autodestruction and 30 is the
     * fallback when there is no connection or conversation id.
     */
    int mAutodestruction = 0;
    View rootView;
    protected Toolbar toolbar;
    /**
     * Set by the type 1 message callback for an unread incoming video so that onPostCreate starts
     * playback.
     */
    boolean isNeedStart = false;
    boolean onCreate = true;

    /**
     * True only for incoming messages; onResume and onPause use it to register and release the
     * screenshot observer.
     */
    private boolean engageScreenshotObserver;

    /**
     * With startForResult false, requestCode is ignored; otherwise the caller later gets
     * RESULT_FIRST_USER when the user backs out of a send type.
     */
    public static void startActivity(final Activity context, final String videoUri, final String jid, final int type, final String messageId, final boolean startForResult, final int requestCode) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra(VIDEO_KEY, videoUri);
        intent.putExtra("jid_key", jid);
        intent.putExtra(TYPE_KEY, type);
        intent.putExtra(MESSAGE_ID_KEY, messageId);
        if (!startForResult) {
            context.startActivity(intent);
        } else {
            context.startActivityForResult(intent, requestCode);
        }
    }

    public static void startActivity(final Context context, final Uri file, final String conversationId, final String messageId) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra(VIDEO_KEY, file.toString());
        intent.putExtra(TYPE_KEY, 1);
        intent.putExtra("jid_key", conversationId);
        intent.putExtra(MESSAGE_ID_KEY, messageId);
        context.startActivity(intent);
    }

    @Override
    protected boolean useTransitionAnimations() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen and keep-screen-on are applied to the window before the layout is inflated.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_option_video_preview);

        getSupportActionBar().setTitle(R.string.video);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar = getToolbar();

        rootView = findViewById(R.id.root_layout);
        mConversationId = getIntent().getStringExtra("jid_key");
        String messageId = getIntent().getStringExtra(MESSAGE_ID_KEY);
        type = getIntent().getIntExtra(TYPE_KEY, 0);

        filename = getIntent().getStringExtra(VIDEO_KEY);

        // Without a path nothing can play, so the screen closes before any view or listener is set
        // up, and the return keeps the code below off a null filename.
        if (filename == null) {
            showToast(R.string.error, Toast.LENGTH_SHORT);
            finish();
            return;
        }

        filename = filename.replace("file://", "");
        filename = filename.replace("%2B", "+");

        // types 2 and 3: a video to be sent, no stored message behind it
        if (type == 2 || type == 3) {
            onRecord = true;
            mMessage = null;
        } else if (type == 0) {
            mMessage = null;
        } else if (type == 1) {
            // The callback can run after the code below has finished, so everything it touches
            // (mMessage, onRecord, the title, playback) is set late, and mVideoView is
            // null-checked.
            new MessagesDAO().getMessageAsync(messageId, new IAsyncTransactionListener<Message>() {
                @Override
                public void onTransactionComplete(Message result) {
                    if (result != null) {
                        if (!Helper.isMyObject(result.getFrom())) {
                            engageScreenshotObserver = true;
                            AnsaApplication.registerScreenshotContentObserver(mConversationId);
                        }
                    }
                    mMessage = result;

                    // Own or missing messages can be replayed; an incoming one can be replayed
                    // only when its expire is 0.
                    if (mMessage == null || Helper.isMyObject(mMessage.getFrom())) {
                        onRecord = true;
                    } else {
                        onRecord = mMessage.getExpire() == 0;
                    }

                    // A message whose file is absent locally is fetched; downloadFile sets the
                    // video path when done, since onPostCreate skips missing files.
                    if (mMessage != null && !(new File(filename)).exists()) {
                        downloadFile();
                    }
                    if (mMessage != null && !Helper.isMyObject(mMessage.getFrom())) {
                        getSupportActionBar().setTitle("");
                    }
                    // Deleted or missing messages stop here, so they are never marked read or
                    // auto-started.
                    if (mMessage == null || mMessage.getStatus() == Message.Status.DELETED) {
                        return;
                    }
                    // First view of an unread incoming video: it starts at once if one-shot, is
                    // saved as read, and clients are told with flag 9.
                    if (!mMessage.isRead() && !Helper.isMyObject(mMessage.getFrom())) {
                        isNeedStart = true;
                        if (!onRecord && mVideoView != null) {
                            mVideoView.seekTo(0);
                            mVideoView.start();
                        }
                        mMessage.setRead(true);
                        new MessagesDAO().updateMessageAsync(mMessage, false, null);
                        AnsaService.notifyClients(9, mMessage);
                    }
                }
            });
        }
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mController = new MyMediaController(this);
        mVideoView.setOnErrorListener(this);

        mController.setKeepScreenOn(true);

        mVideoView.setMediaController(mController);
        mController.setMediaPlayer(mVideoView);

        // Completion of a one-shot video deletes it and closes; a replayable one rewinds to the
        // start.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (!onRecord) {
                    deleteMessage();
                    finish();
                } else {
                    mVideoView.seekTo(0);
                }
            }
        });
        
        // Once prepared, the controller shows for 3000 ms and the video moves to 10 ms in, without
        // starting playback.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mController.show(3000);
                mVideoView.seekTo(10);
            }
        });

        // Example: with a connection, a roster entry in "on_the_record" gives 0; no entry falls
        // back to the conversation's record value; any other entry takes the duration of its
        // off-the-record group.
        XmppConnection xmppConnection = XmppConnector.getConnection();

        if (xmppConnection == null || TextUtils.isEmpty(mConversationId)) {
            mAutodestruction = 30;
        } else {
            Conversation conversation = new ConversationDAO().getConversation(mConversationId);
            int defaultAutodestruction = 0;

            if (conversation != null) {
                defaultAutodestruction = conversation.getRecord();
            }

            // A negative record value from the conversation is clamped to 0, which means no
            // autodestruction.
            if (defaultAutodestruction < 0) {
                defaultAutodestruction = 0;
            }

            RosterGroup group = xmppConnection.getRoster().getGroup("on_the_record");

            RosterEntry entry = xmppConnection.getRoster().getEntry(Helper.getLongJid(mConversationId));

            if (entry == null) {
                mAutodestruction = defaultAutodestruction;
            } else if (entry.getGroups().contains(group)) {
                mAutodestruction = 0;
            } else {
                mAutodestruction = ConstantsHelper.getGroupOffTheRecordDuration(ConstantsHelper.retrieveGroupOffTheRecord(entry));
            }
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        File f = new File(filename);
        if (f.exists()) {
            mVideoView.setVideoPath(filename);
            if (isNeedStart) {
                if (!mVideoView.isPlaying()) {
                    if (!onRecord) {
                        mVideoView.seekTo(0);
                        mVideoView.start();
                    }

                }
            }
        }
    }

    private void showSendMessageDialog() {
        // Playback stops before the dialog so the video does not keep running behind it.
        mVideoView.stopPlayback();

        new AlertDialogPro.Builder(this)
                .setTitle(R.string.archive_original)
                .setMessage(R.string.amessage_to_DELL)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
            
                        // OK recomputes the duration from the roster entry (30 without connection
                        // or id) and No sends with 0; both paths send at once.
                        XmppConnection xmppConnection = XmppConnector.getConnection();
                        
                        if (xmppConnection == null || TextUtils.isEmpty(mConversationId)) {
                            mAutodestruction = 30;
                        } else {
                            RosterEntry entry = xmppConnection.getRoster().getEntry(Helper.getLongJid(mConversationId));
            
                            mAutodestruction = ConstantsHelper.getGroupOffTheRecordDuration(ConstantsHelper.retrieveGroupOffTheRecord(entry));
                        }
                        videoSendWithAutoDestructKey();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mAutodestruction = 0;
                        videoSendWithAutoDestructKey();
                    }
                })
                .show();
    }

    private void showCorruptDialog() {
        // For clips being sent, a failed preview still lets the user send via
        // showSendMessageDialog or close; other types only offer a retry button that dismisses.
        if (type == 2 || type == 3) {
            new AlertDialogPro.Builder(this)
                    .setTitle(R.string.failed)
                    .setMessage(R.string.this_video_cannot_be_played)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showSendMessageDialog();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        } else {
            new AlertDialogPro.Builder(this)
                    .setTitle(R.string.failed)
                    .setMessage(R.string.this_video_cannot_be_played_on_this_device)
                    .setPositiveButton(getString(R.string.retry), null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Dismissal consumes a one-shot video the same way finishing it would.
                            if (!onRecord) {
                                deleteMessage();
                                finish();
                            }
                        }
                    })
                    .show();
        }
    }

    // -------------------------------------------------------------------------
    // MEDIA CONTROL
    // -------------------------------------------------------------------------
    private final class MyMediaController extends MediaController {
        private MyMediaController(Context context) {
            // Wraps the context in a theme so the stock controller uses
            // MyMediaControllerStyleDefault.
            super(new ContextThemeWrapper(context, R.style.MyMediaControllerStyleDefault));
        }
    }
    
    public void videoSendWithAutoDestructKey() {
        // Does nothing for types 0 and 1, so the send menu item is only acted on for clips being
        // sent.
        if (type == 2 || type == 3) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The long casts keep the product from overflowing int. Example: 4096-byte blocks
            // times 5120 free blocks is 20,971,520 bytes, which is exactly 20 MB and so still
            // refused by the check below.
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            long megAvailable = bytesAvailable / (1024 * 1024);
            Log.e("", "Available MB : " + megAvailable);
            
            if (megAvailable <= 20) {
                new AlertDialogPro.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.low_memory_unable_to_send_video)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .show();
            } else {
                showProgressDialog(R.string.progress_dialog_preparing_files);
                // File copying and thumbnail encoding run on a background thread at foreground
                // priority while the progress dialog shows.
                ThreadSafeHelper.runInBackground(new PriorityRunnable(Process.THREAD_PRIORITY_FOREGROUND) {
                    @SneakyThrows
                    @Override
                    public void runImpl() {
                        String jid = Helper.getShortJid(mConversationId);
                        UsersDAO usersDAO = new UsersDAO();
                        VCard vCard = usersDAO.getUser(Helper.getLongJid(mConversationId));
                        
                        // If the peer's vCard lists "has_blocked_me" nothing is built or sent, yet
                        // the activity still finishes below.
                        if (vCard == null || !vCard.getUserGroups().contains("has_blocked_me")) {
                            Message message = Message.getMediaMessage(Helper.getLongJid(jid), jid, "video_message");
                            message.setFrom(Helper.getCurrentUserJid());
                            message.setExpire(mAutodestruction);

                            // MICRO_KIND gives a small thumbnail; if it cannot be made, thumbFile
                            // stays null and the message carries no thumbnail.
                            Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(filename, MediaStore.Video.Thumbnails.MICRO_KIND);
                            File tempDir = StorageHelper.getTempDir();
                            // Both temp files are named after the packet ID, which ties the video
                            // and "thumb_" image to this message.
                            File videoFile = new File(tempDir, message.getPacketID());
                            File thumbFile = null;

                            if (videoThumb != null) {
                                thumbFile = new File(tempDir, "thumb_" + message.getPacketID());

                                OutputStream out = null;

                                try {
                                    out = new FileOutputStream(thumbFile);
                                    videoThumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } finally {
                                    // The bitmap is recycled in finally whether or not the JPEG
                                    // write worked.
                                    videoThumb.recycle();
                                    
                                    if (out != null) {
                                        try {
                                            out.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            File video = new File(filename);
                            // The clip is copied into the temp dir. The source is then deleted
                            // only if it already lived there, so recordings outside it are left in
                            // place.
                            StorageHelper.copyFile(video, videoFile);

                            if (video.exists() && video.getAbsolutePath().contains((StorageHelper.getTempDir().getAbsolutePath()))) {
                                video.delete();
                            }
                            
                            message.setThumbFile(thumbFile);
                            message.setFile(videoFile);

                            hideProgressDialog();

                            // Flag 37 hands the finished message to the service, but only when
                            // there is a conversation to send it to.
                            if (!TextUtils.isEmpty(mConversationId)) {
                                AnsaService.notifyClients(37, message);
                            }
                        }
                        finish();
                    }
                });

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request 4222 that came back OK closes this screen too.
        if (requestCode == 4222 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
        if (!onRecord) {
            deleteMessage();
            finish();
        } else {
            if (type == 2 || type == 3) {
                setResult(RESULT_FIRST_USER);
                finish();

            } else {
                finish();
            }
        }
    }
    
    private void deleteMessage() {
        // No-op until the type 1 lookup has produced a message, so types 0, 2 and 3 never delete
        // anything.
        if (mMessage != null) {
            OTRService.deleteMessage(Helper.getShortJid(Helper.getCurrentUserJid()), mMessage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            // 127 of 255 draws the toolbar half transparent over the video.
            toolbar.getBackground().setAlpha(127);
        }
        // The observer is registered again on every resume because onPause releases it, with a
        // delay.
        if (engageScreenshotObserver) {
            AnsaApplication.registerScreenshotContentObserver(mConversationId);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (engageScreenshotObserver) {
        AnsaApplication.getInstance().screenshotContentObserverUnregisterWithDelay();
        }
    }

    @Override
    protected void onDestroy() {
        if (mVideoView != null) {
            // The VideoView's media resources are suspended before the base class tears the
            // activity down.
            mVideoView.suspend();
        }
        super.onDestroy();
    }

    private void downloadFile() {
        showProgressDialog(R.string.progress_dialog_downloading_video);
        // On success clients are told with flag 37 and a read copy of the message, and the path is
        // set on the UI thread since the listener thread is not assumed to be it. On failure the
        // toast depends on the reason, and the controller is hidden so no controls are offered for
        // a missing file.
        AmazonDownloader.add(mMessage, new AmazonDownloader.IDownloadListener() {
            @Override
            public void onCompleted(final File file) {
                AnsaService.notifyClients(37, Message.getReadMessage(mMessage));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoView.setVideoPath(file.getAbsolutePath());
                    }
                });
                hideProgressDialog();
            }

            @Override
            public void onError(AmazonDownloader.Reason reason) {
                hideProgressDialog();
                if (reason == AmazonDownloader.Reason.DOWNLOADING_ERROR) {
                    ThreadSafeHelper.broadcastToast(R.string.downloading_error, Toast.LENGTH_SHORT);
                } else {
                    ThreadSafeHelper.broadcastToast(R.string.download_failed, Toast.LENGTH_SHORT);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mController.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public <T> void handleMessageFromService(int flag, T object) {
        super.handleMessageFromService(flag, object);
        switch (flag) {
            case 45: {
                Message message = (Message) object;
                // Flag 45 with a deleted copy of the shown message marks it deleted locally first.
                if (message.getStatus() == Message.Status.DELETED && message.equals(mMessage)) {
                    mMessage.setStatus(Message.Status.DELETED);
                    onBackPressed();
                }
                break;
            }

            // Flag 11 closes the screen when it concerns the shown message.
            case 11: {
                Message message = (Message) object;
                if (message.equals(mMessage)) {
                    onBackPressed();
                }
                break;
            }

            case 18: {
                Conversation conversation = (Conversation) object;
                if (TextUtils.equals(conversation.getJid(), mConversationId)) {
                    // Flag 18 for this conversation closes only an incoming stored message, not
                    // own messages or clips being sent.
                    if (type == 1 && mMessage != null && !Helper.isMyObject(mMessage.getFrom())) {
                        onBackPressed();
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_message_activity, menu);
        
        MenuItem sendImage = menu.findItem(R.id.menu_send_picture);
        MenuItem autodestruction = menu.findItem(R.id.menu_action_autodestruction);

        // Send types show the send item titled for video, with the record icon on when
        // mAutodestruction is non-zero; for other types both items are hidden.
        if (type == 2 || type == 3) {
            sendImage.setIcon(R.drawable.ic_action_send_image).setTitle(R.string.send_video);

            if (mAutodestruction != 0) {
                autodestruction.setIcon(R.drawable.ic_action_record_on);
            } else {
                autodestruction.setIcon(R.drawable.ic_action_record_off);
            }

        } else {
            autodestruction.setVisible(false);
            sendImage.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        
        if (item.getItemId() == R.id.menu_send_picture) {
            videoSendWithAutoDestructKey();
        } else if (item.getItemId() == R.id.menu_action_autodestruction) {
            // Toggles between 0 and the roster duration (30 without connection or id) and updates
            // the icon to match; other items, such as home-up, go to the base class.
            if (mAutodestruction == 0) {
                item.setIcon(R.drawable.ic_action_record_on);
                
                XmppConnection xmppConnection = XmppConnector.getConnection();
                
                if (xmppConnection == null || TextUtils.isEmpty(mConversationId)) {
                    mAutodestruction = 30;
                } else {
                    RosterEntry entry = xmppConnection.getRoster().getEntry(Helper.getLongJid(mConversationId));
                    
                    mAutodestruction = ConstantsHelper.getGroupOffTheRecordDuration(ConstantsHelper.retrieveGroupOffTheRecord(entry));
                }
            } else {
                mAutodestruction = 0;
                item.setIcon(R.drawable.ic_action_record_off);
            }
        } else {
            value = super.onOptionsItemSelected(item);
        }
        
        return value;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        showCorruptDialog();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and delete or rewind the video.
        return true;
    }
}
