/*
 * Shows a full-screen, swipeable pager of the photo messages in one conversation. The arguments
 * carry the conversation JID and the message to open first. onCreateView starts a loader whose
 * results fill the adapter and select the starting page. Each page selection then drives the
 * timer, the read status, the expiry checks and the screenshot observer. The adapter reports each
 * finished download through onLoadCompleted. That decrypted file is shown with ImageLoader, and a
 * failure marks the message ERROR. Service events remove photos that go away and dismiss the
 * dialog when the shown one does. If the instance state is already saved, that dismissal waits
 * until onStart.
 */
package com.selvovia.messenger.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.PhotosAdapter;
import com.selvovia.messenger.adapters.PhotosAdapter.ViewPhotoHolder;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.interfaces.IImageLoadCompletedListener;
import com.selvovia.messenger.interfaces.IServiceListener;
import com.selvovia.messenger.loaders.PhotoMessagesLoader;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.model.LoadResults;
import com.selvovia.messenger.network.amazon.AmazonDownloader;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.ui.widgets.HackyViewPager;
import com.selvovia.messenger.ui.widgets.TimerTextView;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Status;

public class PhotoPreviewDialog extends DialogFragment implements
        LoaderManager.LoaderCallbacks<LoadResults>, View.OnClickListener,
        IImageLoadCompletedListener, IServiceListener {

    private Context context;
    private PhotosAdapter photosAdapter;
    private ImageLoader imageLoader;
    private ViewPager viewPager;
    /**
     * Argument key for the starting message id. onCreate copies that id into currentImageId, and
     * every page selection replaces it.
     */
    public static String MESSAGE_ID_KEY = "message_id_key";
    private String jid;
    private String currentImageId;
    private File imagesDir;
    private Toolbar toolbar;
    private TimerTextView timerText;
    /**
     * The message of the selected page. onMessageDeleted compares it with the removed message to
     * decide whether to dismiss.
     */
    private Message curMessage;
    /**
     * The last selected message from the other party. updateTimer binds it to timerText.
     */
    private Message curTimerMessage;
    /**
     * Set only by checkExpire from the timer_text string resource. updateTimer shows it while
     * isTimerVisible is true.
     */
    private String curTimerText;
    private boolean isTimerVisible;

    /**
     * A dismissal requested while isStateSaved is true is recorded here, and onStart performs it.
     */
    private boolean needDismiss;
    /**
     * True between onSaveInstanceState and the next onStart. dismiss() commits a fragment
     * transaction, which is not allowed in that window.
     */
    private boolean isStateSaved;

    /**
     * Set by onPageSelected: true when the selected photo came from someone else. onResume
     * re-registers the screenshot observer only in that case.
     */
    private boolean shouldRegisterObserver = false;

    /**
     * Create a new instance of PhotoPreviewDialog for the given conversation,
     * starting at the given message.
     * 
     * @param jid
     */
    public static PhotoPreviewDialog newInstance(String jid,
            String messageToShowId) {
        PhotoPreviewDialog f = new PhotoPreviewDialog();

        // Supply the conversation and message id as arguments.
        Bundle args = new Bundle();
        args.putString("jid_key", jid);
        args.putString(MESSAGE_ID_KEY, messageToShowId);
        f.setArguments(args);

        return f;
    }

    public PhotoPreviewDialog() {
        super();
        // One ImageLoader per dialog, initialised in onCreateView before any photo is displayed.
        imageLoader = new ImageLoader();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (getArguments() != null) {
            // The JID is kept in short form. It serves as the key for the image directory, the
            // loader id (its hashCode) and the conversation checks in handleMessageFromService.
            jid = Helper.getShortJid(getArguments().getString("jid_key"));
            currentImageId = getArguments().getString(MESSAGE_ID_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_photos,
                container, false);

        // Both caches are cleared each time the view is built, before any photo is shown. Photos
        // are then read from the files in imagesDir.
        imageLoader.init(AnsaApplication.getImageLoaderDefaultConfiguration());
        imageLoader.clearMemoryCache();
        imageLoader.clearDiscCache();
        imagesDir = StorageHelper.getImagesDirForConversation(jid);

        // The pager is created in code and added into the image_wrapper container below.
        this.viewPager = new HackyViewPager(getActivity());
        
        this.photosAdapter = new PhotosAdapter(getActivity(), jid, this, this);
        
        // Link the adapter to the viewpager.
        this.viewPager.setAdapter(photosAdapter);
        // Listen for selections to change the gallery view.
        this.viewPager.setOnPageChangeListener(pageChangeListener);
        
        ViewGroup vgr = (ViewGroup) rootView.findViewById(R.id.image_wrapper);
        vgr.addView(viewPager);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.icl_back);
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView title = (TextView) rootView.findViewById(R.id.title);
        timerText = (TimerTextView) rootView.findViewById(R.id.timer_text);
        title.setText("");
        // The toolbar starts hidden. checkExpire shows it when a timer applies, and taps on a
        // loaded photo toggle it. The restartLoader call that follows uses jid.hashCode() as its
        // id, so an existing loader with that id is replaced.
        toolbar.setVisibility(View.GONE);
        // build loader for gallery images
        getActivity().getSupportLoaderManager().restartLoader(jid.hashCode(), null, this);

        return rootView;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A black, title-less, full-screen theme with a custom window animation. The
        // FEATURE_ACTION_BAR request must come before any content is set.
        Dialog dialog = new Dialog(getActivity(),
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PhotoPreviewDialogAnimation;
        return dialog;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Registration depends on the selected page. onPause always unregisters, so an outgoing
        // photo never keeps the observer across a resume.
        if(shouldRegisterObserver)
        registerContentObserver();
    }
    
    @Override
    public void onPause() {
        unregisterContentObserver();
        super.onPause();
    }
    
    @Override
    public void onDetach() {
        // The service listener is held only while the fragment is attached, so
        // handleMessageFromService fires only in that span.
        AnsaService.removeListener(this);
        super.onDetach();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AnsaService.addListener(this);
    }
    

    @Override
    public void onLoadCompleted(final PhotosAdapter.ViewPhotoHolder holder,
            final AmazonDownloader.Reason reason) {
        // The adapter is given this fragment as its load listener. Results for a null holder, or
        // after detachment, are dropped. The remaining work is posted to the UI thread because it
        // touches views.
        if(holder != null && isAdded())
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A decryption failure sends clients a decryption-failed copy of the message
                    // under type 37, then marks the photo failed.
                    if (reason == AmazonDownloader.Reason.DECRYPTION_ERROR) {
                        AnsaService.notifyClients(37,
                                Message.getDecryptionFailedMessage(holder.message));
                        onLoadingFailed(holder);
                    } else {
                        // The decrypted photo is stored under the conversation's images directory,
                        // named by the message packet ID.
                        File photoFile = new File(imagesDir, holder.message.getPacketID());

                        // Uri.fromFile percent-encodes '+' in file names as %2B. The replace puts
                        // the literal plus back into the string passed to ImageLoader.
                        imageLoader.displayImage(Uri.fromFile(photoFile)
                                .toString().replace("%2B", "+"), holder.image, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri,
                                    View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                    View view, FailReason failReason) {
                                PhotoPreviewDialog.this.onLoadingFailed(holder);
                                Log.d(PhotoPreviewDialog.class.getSimpleName(),
                                        failReason.getType().name());
                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                    View view, Bitmap loadedImage) {
                                holder.image.setImageBitmap(loadedImage);
                                holder.image
                                        .setOnClickListener(PhotoPreviewDialog.this);
                                // The scale type is changed only when the photo's aspect ratio is
                                // within 0.1 of the screen's (the square root of the square is the
                                // absolute difference). For example, a 1080x1920 screen gives
                                // 0.5625 and a 1080x1900 photo gives about 0.568. The difference
                                // is 0.006 and the ratio is below 1.25, so CENTER_CROP is used.
                                // When the ratios are further apart, the scale type stays as it
                                // was.
                                Point screen = Helper.getDisplaySizeNoActionBar(AnsaApplication.getInstance());
                                double screenProportion = (double) screen.x / screen.y;
                                double photoProportion = (double) loadedImage.getWidth() / loadedImage.getHeight();
                                double d = Math.pow((screenProportion - photoProportion), 2);
                                if(Math.sqrt(d) < 0.1) {
                                    if(photoProportion >= 1.25)
                                        holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    else
                                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                                holder.image.setVisibility(View.VISIBLE);
                                holder.loadingView.setVisibility(View.GONE);
                                
                                // Read and expiry checks run only if this photo is the selected
                                // page and not in ERROR, so pages the pager preloads are skipped.
                                // This covers a photo that finishes loading after its page was
                                // selected, which checkReadStatus skipped while it was still
                                // loading.
                                if (TextUtils.equals(currentImageId, holder.message.getPacketID()) && !holder.message.getStatus().equals(Status.ERROR)) {
                                    checkReadStatus(holder);
                                    // checkExpire calls getString, which needs an attached
                                    // activity.
                                    if(getActivity() != null)
                                        checkExpire(holder, holder.message.getPacketID().hashCode());
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri,
                                    View view) {
                            }
                        });
                    }
                }
            });
    }

    /**
     * Persists the ERROR status asynchronously and notifies clients under type 45. It then deletes
     * any file at the photo path and swaps the spinner for the image view.
     */
    private void onLoadingFailed(final PhotosAdapter.ViewPhotoHolder holder) {
        holder.message.setStatus(Status.ERROR);
        new MessagesDAO().updateMessageAsync(holder.message, false, null);
        AnsaService.notifyClients(45, holder.message);
        
        File photoFile = new File(imagesDir, holder.message.getPacketID());
        if(photoFile.exists())
            photoFile.delete();
        
        holder.image.setVisibility(View.VISIBLE);
        holder.loadingView.setVisibility(View.GONE);
        
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * No timer is shown for your own messages, for messages whose expire is 0, or for holders
     * still loading. Otherwise the remaining time comes from OTRService (-1 when none is known). A
     * read message with time left also starts OTRService for it. The toolbar is forced visible so
     * the timer text can be seen.
     */
    private void checkExpire(ViewPhotoHolder holder, final int id) {
        if (Helper.isMyObject(holder.message.getFrom())
                || holder.message.getExpire() == 0
                || holder.isLoading) {
            isTimerVisible = false;
        } else {
            int currentTime = OTRService.getCurrentTime(id, -1);
            if (holder.message.isRead() && currentTime > 0) {
                OTRService.start(getActivity(), holder.message.getTo(),
                        holder.message);
                if (currentTime == -1)
                    currentTime = holder.message.getExpire();
            }
            isTimerVisible = true;
            curTimerText = getString(R.string.timer_text, currentTime);
            if (toolbar.getVisibility() == View.GONE)
                toolbar.setVisibility(View.VISIBLE);
        }
        updateTimer();
    }

    /**
     * Runs when the message is unread or its status is not READ. It skips holders still loading,
     * your own messages and EDITED ones. It sets read and READ, persists asynchronously, then
     * notifies clients under types 8 and 9, so repeated selections don't re-send.
     */
    private void checkReadStatus(ViewPhotoHolder holder) {
        if ((!holder.message.isRead() || holder.message.getStatus() != Status.READ)
                && !holder.isLoading
                && !Helper.isMyObject(holder.message.getFrom())
                && !holder.message.getStatus().equals(Status.EDITED)) {
            holder.message.setRead(true);
            holder.message.setStatus(Status.READ);
            new MessagesDAO().updateMessageAsync(holder.message, false, null);
            AnsaService.notifyClients(8,
                    holder.message);
            if (!Helper.isMyObject(holder.message.getFrom()))
                AnsaService.notifyClients(9, holder.message);
        }
    }

    @Override
    public Loader<LoadResults> onCreateLoader(int id, Bundle args) {
        // The loader receives the conversation and the starting message id. Its LoadResults carry
        // the message list and the index to open at.
        return new PhotoMessagesLoader(getActivity(), jid, currentImageId);
    }

    @Override
    public void onLoadFinished(Loader<LoadResults> loader,
            LoadResults loadResults) {

        // The adapter is filled before the emptiness check. For a null or empty list, no page is
        // selected and no checks run.
        photosAdapter.addAll(loadResults.messages);

        if ((loadResults.messages == null || loadResults.messages.isEmpty()))
            return;

        // setCurrentItem sends no page-selected callback when the target is the current item, as
        // with position 0. The direct onPageSelected call makes sure the initial page's selection
        // logic runs.
        this.viewPager.setCurrentItem(loadResults.currentPosition, false);

        // Load the photo view for the chosen image.
        pageChangeListener.onPageSelected(loadResults.currentPosition);
    }

    @Override
    public void onLoaderReset(Loader<LoadResults> loader) {
    }

    @Override
    public void onClick(View v) {
        // Taps arrive only from photos that finished loading, because onLoadingComplete attaches
        // this listener.
        showHideActionBar();
    }

    private void showHideActionBar() {
        if(toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
        }
        else
            toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Define the listener to receive callbacks when the page is changed.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Update the timer, read status and screenshot observer for the selected photo.
        public void onPageSelected(int position) {
            // Detaches timerText from the previous page's timer, records the new current message,
            // and hides the timer until checkExpire decides otherwise.
            ViewPhotoHolder holder = photosAdapter.getItem(position);
            OTRService.deleteTimerListener(timerText);
            currentImageId = holder.message.getPacketID();
            int id = holder.message.getPacketID().hashCode();
            curMessage = holder.message;
            isTimerVisible = false;
            updateTimer();
            // Only photos from the other party get a live timer listener, keyed by the packet ID's
            // hashCode. That is the same id passed to checkExpire.
            if (!Helper.isMyObject(holder.message.getFrom())) {
               curTimerMessage = holder.message;                   
               OTRService.putTimerListener(id,
                       timerText,
                       holder.message);
            }
            if(!holder.message.getStatus().equals(Status.ERROR)) {
                checkReadStatus(holder);
                checkExpire(holder, id);
            }
            // The screenshot observer is active only while an incoming photo is selected.
            // shouldRegisterObserver lets onResume restore that choice.
            if(!Helper.isMyObject(holder.message.getFrom())) {
                shouldRegisterObserver = true;
                registerContentObserver();
            }
            else {
                shouldRegisterObserver = false;
                unregisterContentObserver();
            }
        }

        // Stub these to satisfy the interface.
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }
    };

    @Override
    public <T> void handleMessageFromService(int type, T message) {
        switch (type) {
        case 11:
            Message m = (Message) message;
            // Type 11 events in this conversation remove the matching photo.
            if (!jid.equals(m.getConversationId()))
                break;
            onMessageDeleted(m);
            break;
        case 45:
            m = (Message) message;
            // Type 45 is also a status-change notification (onLoadingFailed sends it with ERROR).
            // Only a DELETED status in this conversation removes the photo.
            if (m.getStatus() != Status.DELETED)
                break;
            if (!jid.equals(m.getConversationId()))
                break;
            onMessageDeleted(m);
            break;
        case 18:
            Conversation c = (Conversation) message;
            if(TextUtils.equals(c.getJid(), jid)) {
                // For a type 18 event on this conversation, every photo from the other party is
                // removed. The list is built first because onMessageDeleted may shrink the adapter
                // while the loop indexes it.
                List<Message> messageList = new ArrayList<Message>();
                for (int i = 0; i < photosAdapter.getCount(); i++) {
                    ViewPhotoHolder holder = photosAdapter.getItem(i);
                    if (!Helper.isMyObject(holder.message.getFrom()))
                        messageList.add(holder.message);
                }
                for (Message m1 : messageList)
                    onMessageDeleted(m1);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Finds the adapter position by packet ID, with -1 meaning not shown. Other pages are removed
     * at once. The selected page is left in place and is handled by the delayed check below.
     */
    private void onMessageDeleted(final Message message) {
        int pos = -1;
        for (int i = 0; i < photosAdapter.getCount(); i++) {
            ViewPhotoHolder holder = photosAdapter.getItem(i);
            if(holder == null)
                continue;
            if (message.getPacketID().equals(holder.message.getPacketID())) {
                pos = i;
                break;
            }
        }
        if (pos > -1) {
            final int currentPos = viewPager.getCurrentItem();
            if (currentPos != pos) {
                photosAdapter.removeMessage(pos);
                photosAdapter.notifyDataSetChanged();
            }
                // After roughly 500 ms on a background thread, control returns to the UI thread.
                // If the fragment is still added and the removed message is the one on screen, it
                // dismisses, or it sets needDismiss when state is already saved. The thread runs
                // for every match but acts only in that case.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500); 
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        final Activity activity = getActivity();
                        if (activity == null)
                            return;
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if(isAdded()) {
                                    if(curMessage.equals(message)) {
                                        if(!isStateSaved) {
                                            needDismiss = false;
                                            PhotoPreviewDialog.this.dismiss();
                                        }
                                        else{
                                            needDismiss = true;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }).start();
            
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Set before the superclass saves state, so a pending dismissal from that point on is
        // deferred.
        isStateSaved = true;
        super.onSaveInstanceState(bundle);
    }
    
    @Override
    public void onStart() {
        // Cleared on start, and any dismissal deferred while state was saved is carried out now.
        isStateSaved = false;
        super.onStart();
        if(needDismiss) {
            dismiss();
        }
    }

    /**
     * Both observer methods are synchronized on this fragment, so a register and an unregister
     * cannot interleave. Registration is per conversation JID.
     */
    private synchronized void registerContentObserver() {
        AnsaApplication.registerScreenshotContentObserver(jid);
    }

    private synchronized void unregisterContentObserver() {
        AnsaApplication.getInstance().screenshotContentObserverUnregisterWithDelay();
    }
    
    /**
     * Applies isTimerVisible, curTimerMessage and curTimerText to timerText. The page-change and
     * expiry paths call it after setting those fields.
     */
    private void updateTimer() {
        if(isTimerVisible) {
            timerText.setVisibility(View.VISIBLE);
            timerText.setMessage(curTimerMessage);
            timerText.setText(curTimerText);
        }
        else {
            timerText.setVisibility(View.GONE);
        }
    }
}
