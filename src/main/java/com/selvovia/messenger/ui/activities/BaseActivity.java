/*
 * Shared base for the app's screens: it builds one reusable toast, a progress dialog and the
 * toolbar, tracks lifecycle state, and reacts to commands pushed by the background service.
 * onCreate adds the activity as a service listener, and onDestroy removes it. onStart and onStop
 * bind and unbind AppFocusService. onResume and onPause register and unregister a broadcast
 * receiver that shows toasts. Commands reach handleMessageFromService and lead to local
 * notifications, invite dialogs, screenshot alerts, a connecting subtitle or finish(). Static
 * lists shared by all instances hold vCards and screenshot messages, which are turned into dialogs
 * on the next onResume of any subclass.
 */
package com.selvovia.messenger.ui.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.interfaces.IDialogManager;
import com.selvovia.messenger.interfaces.IFragmentLoader;
import com.selvovia.messenger.interfaces.IServiceListener;
import com.selvovia.messenger.model.FriendRequest;
import com.selvovia.messenger.services.AppFocusService;
import com.selvovia.messenger.ui.dialogs.InviteDialog;
import com.selvovia.messenger.ui.misc.DialogHelper;
import com.selvovia.messenger.ui.misc.LocalNotificationHelper;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.GoogleAnalyticsHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.PhoneBookSynchronizer;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Subclasses tune behaviour through the protected hooks getDefaultTheme, showConnectingLabel,
 * addMarginToNotification, closeIfPhoneNotVerified and useTransitionAnimations, each of which
 * returns a default here.
 */
public abstract class BaseActivity extends ActionBarActivity implements IDialogManager, IFragmentLoader, IServiceListener, LocalNotificationHelper.Host {

    /**
     * Compared by short jid with a message's sender in onIncomingMessage, so messages from the
     * chat already open raise no local notification; nothing in this class assigns it.
     */
    protected String currentChatJid;
    /**
     * Fed by every lifecycle callback below; onBackPressed asks it whether state has been saved.
     */
    protected final ActivityLifecycleStateTracker stateTracker = new ActivityLifecycleStateTracker();
    /**
     * Static so one instance can hide an invite dialog that was shown by another activity.
     */
    public static final DialogHelper INVITE_DIALOG_HELPER = new DialogHelper();
    /**
     * Drained in onResume, where each non-null vCard becomes an invite dialog.
     */
    public static final List<VCard> PENDING_FRIEND_REQUESTS = new ArrayList<>();
    /**
     * Filled when a LoginActivity receives a screenshot message, and replayed as dialogs on the
     * next onResume of any activity.
     */
    public static final List<Message> SECURITY_MESSAGES = new ArrayList<>();
    /**
     * True from onPause until the next onResume; it suppresses friend-request dialogs and, unless
     * this is the top activity, screenshot dialogs.
     */
    protected boolean isInBackground;
    /**
     * One Toast reused for every message, so a new text replaces the old one instead of queueing
     * another toast.
     */
    protected Toast singleToast;
    private TextView toastText;
    private BroadcastReceiver toastReceiver;
    /**
     * Guards against registering twice, and against unregistering a receiver that is not
     * registered, which throws IllegalArgumentException.
     */
    private boolean toastReceiverRegistered;
    private Toolbar toolbar;
    private View shadow;
    private ViewGroup rootView;
    private LocalNotificationHelper localNotificationHelper;
    private ProgressDialog progressDialog;
    private boolean isBound;
    /**
     * Both callbacks do nothing; the connection only gives bindService and unbindService a
     * matching object.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName cn) {
        }

        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
        }
    };

    /**
     * Keyed by packet id so that the same screenshot message never opens two dialogs; each entry
     * is removed when its dialog is dismissed.
     */
    private final HashMap<String, AlertDialogPro> screenshotDialogs = new HashMap<>();
    private boolean isDestroyed = false;
    private boolean isCreated = false; //needed to make sure setCheckForegroundTask is called before an activity is created
    /**
     * When false, onIncomingMessage shows nothing.
     */
    private boolean showLocalNotification = true;
    /**
     * When false, onStart does not bind and onStop does not unbind.
     */
    private boolean doCheckForegroundTask = true;

    @Override
    public ImageLoader getImageLoader() {
        return AnsaApplication.getImageLoader(1);
    }

    /**
     * The Menu key opens the options menu and is reported as handled; all other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * If the phone check finishes the activity early, none of the toast, receiver or progress
     * fields are set and the activity is never added as a listener.
     */
    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that it applies to the views built
        // there.
        setTheme(getDefaultTheme());
        super.onCreate(savedInstanceState);

        if (useTransitionAnimations())
            overridePendingTransition(R.anim.slide_in_from_right, 2130968585);
        // Finishes only when the subclass opts in, the user's TEL field is empty and
        // ISPHONEREQUIERED parses as true. For example, a value of "true" or "TRUE" finishes the
        // activity, while "yes" lets it continue.
        if (closeIfPhoneNotVerified() && TextUtils.isEmpty(AnsaApplication.getCurrentUser().getField("TEL")) &&
                !TextUtils.isEmpty(AnsaApplication.getCurrentUser().getField("ISPHONEREQUIERED")) &&
                Boolean.parseBoolean(AnsaApplication.getCurrentUser().getField("ISPHONEREQUIERED"))) {
            finish();
        } else {
            // Lets handleMessageFromService receive commands until onDestroy removes the activity.
            AnsaService.addListener(this);
            isDestroyed = false;
            // The toast starts with empty text and gets a custom view; showToast later changes
            // only toastText.
            singleToast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT);
            View v = getLayoutInflater().inflate(R.layout.toast_message, null);
            assert v != null;
            toastText = (TextView) v.findViewById(R.id.message);

            singleToast.setView(v);

            // A missing toast_duration extra falls back to LENGTH_SHORT. The receiver is
            // registered only while the activity is resumed, so the broadcast reaches resumed
            // screens only.
            toastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        int duration = intent.getIntExtra("toast_duration", Toast.LENGTH_SHORT);
                        String text = intent.getStringExtra("toast_text");
                        showToast(text, duration);
                    }
                }
            };

            // Not cancelable, so the Back key cannot close it; hideProgressDialog has to.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);

            isCreated = true;

            stateTracker.reportStateCreated();

            // Has an effect only if a toolbar already exists, which happens only when
            // setContentView ran before this point.
            showConnecting(XmppConnector.canUseConnection());
        }
    }

    public void showToast(final int text, final int duration) {
        showToast(getString(text), duration);
    }

    /**
     * A null or empty text is ignored, so the previous toast is not re-shown.
     */
    public void showToast(final String text, final int duration) {
        if (!TextUtils.isEmpty(text)) {
            toastText.setText(text);
            singleToast.setDuration(duration);
            singleToast.show();
        }
    }

    /**
     * Each setContentView overload re-runs initializeActionBar, so the view lookups happen after
     * the layout exists.
     */
    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        initializeActionBar();
    }

    @Override
    public void setContentView(final View view) {
        super.setContentView(view);
        initializeActionBar();
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initializeActionBar();
    }

    /**
     * Looks up the views in the current layout. Without a new_toolbar view, no support action bar
     * is set and toolbar becomes null, which turns off showConnecting and the navigation icon.
     */
    private void initializeActionBar() {
        rootView = (ViewGroup) findViewById(R.id.content_fragment);
        Toolbar toolbar = ((Toolbar) findViewById(R.id.new_toolbar));
        if (toolbar != null) setSupportActionBar(toolbar);
        this.toolbar = toolbar;
        shadow = findViewById(R.id.shadow);
    }

    /**
     * Refreshes only the field; unlike initializeActionBar, it does not set the toolbar as the
     * action bar.
     */
    public Toolbar reloadToolbar() {
        toolbar = ((Toolbar) findViewById(R.id.new_toolbar));
        return toolbar;
    }

    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Host callback: notifications count as showing only while the activity is resumed and not
     * finishing. The jid argument is not used.
     */
    @Override
    public boolean onShowing(String fullXmppJid) {
        return !isInBackground && !isFinishing();
    }

    @Override
    public void onLocalNotificationClicked(String jid) {
        ChatActivity.startActivity(this, jid);
    }

    /**
     * The helper is created lazily and dropped in onStop, so a new one is built after the activity
     * restarts.
     */
    private void onIncomingMessage(String jid, boolean isError) {
        if (showLocalNotification) {
            if (!TextUtils.equals(Helper.getShortJid(currentChatJid), Helper.getShortJid(jid))) {
                if (localNotificationHelper == null)
                    localNotificationHelper = new LocalNotificationHelper(this, this, addMarginToNotification());
                localNotificationHelper.show(jid, isError);
            }
        }
    }

    /**
     * The value is read at the next onStart and onStop, and both must see the same value for
     * binding and unbinding to stay paired.
     */
    protected void setCheckForegroundTask(final boolean doCheckForegroundTask) {
        if (!"release".equals("release") && isCreated)
            throw new IllegalStateException("setCheckForegroundTask call after an activity is created!");

        this.doCheckForegroundTask = doCheckForegroundTask;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // isBound records whether binding succeeded; onStop unbinds only in that case.
        if (doCheckForegroundTask)
            isBound = bindService(new Intent(BaseActivity.this, AppFocusService.class), mConnection, Context.BIND_AUTO_CREATE);

        stateTracker.reportStateStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The navigation icon is set again on every resume.
        if (getToolbar() != null)
            getToolbar().setNavigationIcon(R.drawable.back);

        if (!toastReceiverRegistered) {
            registerReceiver(toastReceiver,
                    new IntentFilter("com.selvovia.messenger.BaseActivity.TOAST"));

            toastReceiverRegistered = true;
        }

        // Cleared before the loops below, so in the screenshot loop the foreground check always
        // passes.
        isInBackground = false;

        stateTracker.reportStateResumed();

        AnsaApplication.getInstance().setLastTopActivity();
        // onUserTakesScreenshot and onScreenshotTaken compare against this class when the app is
        // in the background.
        AnsaApplication.getInstance().setCurrentTopActivity(this.getClass());

        // Every entry is removed, null or not, so each request is shown at most once.
        for (Iterator<VCard> iterator = PENDING_FRIEND_REQUESTS.iterator(); iterator.hasNext(); ) {
            VCard user = iterator.next();
            if (user != null)
                InviteDialog.showDialog(this, user, null, INVITE_DIALOG_HELPER);
            iterator.remove();
        }
        for (Iterator<Message> messageIterator = SECURITY_MESSAGES.iterator(); messageIterator.hasNext(); ) {
            final Message m = messageIterator.next();
            // Returning here leaves the rest of the messages queued for a later resume.
            if (isFinishing() || isDestroyed)
                return;
            if (!isInBackground || getClass().equals(AnsaApplication.getInstance().getCurrentTopActivity())) {
                // A message whose dialog is already open also stops the loop and stays queued.
                if (screenshotDialogs.containsKey(m.getPacketID()))
                    return;
                String text = getString(R.string.screenshot_broadcasted_text, m.getConversationId());
                String title = getString(R.string.screenshot_broadcasted_title);
                AlertDialogPro dialog = getDialog(title, text);
                // Stored before show() so that a duplicate packet id is caught even while this
                // dialog is still on screen.
                screenshotDialogs.put(m.getPacketID(), dialog);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        screenshotDialogs.remove(m.getPacketID());
                    }
                });

                dialog.show();
            }
            messageIterator.remove();
        }

        // Tracks the screen by its simple class name.
        GoogleAnalyticsHelper.trackOnScreenOpen(getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        // The tracker is told about the pause before super.onPause runs.
        stateTracker.reportStatePaused();

        isInBackground = true;

        // Paired with the registration in onResume, so toast broadcasts are ignored while the
        // activity is paused.
        if (toastReceiverRegistered) {
            unregisterReceiver(toastReceiver);
            toastReceiverRegistered = false;
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        stateTracker.reportStateStopped();
        if (doCheckForegroundTask && isBound) {
            unbindService(mConnection);
        }
        // Dropped so onIncomingMessage builds a new helper after the activity restarts.
        localNotificationHelper = null;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stateTracker.reportStateDestroyed();

        // Set first, so the progress and fragment methods stop posting work.
        isDestroyed = true;

        // Dismissed here because a dialog still showing when its activity is destroyed leaks its
        // window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        AnsaService.removeListener(this);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);

        // After this, onBackPressed ignores presses while the tracker reports saved state.
        stateTracker.reportStateSaved();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        stateTracker.reportStateRestored();
    }

    @Override
    public void onBackPressed() {
        // While state is saved, back presses are dropped entirely, because popping the back stack
        // after onSaveInstanceState throws IllegalStateException.
        if (!stateTracker.isInSavedState()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
            if (fragment instanceof IBackPressable) {
                // Back Press is processed by the current fragment
                // If true is returned then fragment itself handled the event
                // otherwise default action will be done
                if (!((IBackPressable) fragment).onBackPressed())
                    super.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void replaceFragment(final Fragment fragment) {
        // Both shorter overloads add the transaction to the back stack.
        replaceFragment(fragment, null, true);
    }

    @Override
    public void replaceFragment(final Fragment fragment, final String tag) {
        replaceFragment(fragment, tag, true);
    }

    @Override
    public void replaceFragment(final Fragment fragment, final String tag, final boolean addToBackStack) {
        changeFragment(fragment, tag, addToBackStack, false);
    }

    @Override
    public void addFragment(final Fragment fragment, final String tag, final boolean addToBackStack) {
        changeFragment(fragment, tag, addToBackStack, true);
    }

    private void changeFragment(Fragment fragment, String tag, boolean addToBackStack, boolean add) {
        changeFragment(R.id.content_fragment, fragment, tag, addToBackStack, add);
    }

    /**
     * The tag argument names only the back-stack entry; the fragment's own tag is always its
     * class's simple name. The slide animations are used only for transactions that go on the back
     * stack.
     */
    private void changeFragment(int containerId, Fragment fragment, String tag, boolean addToBackStack, boolean add) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String fragmentTag = fragment.getClass().getSimpleName();
        if (addToBackStack) {
            ft.setCustomAnimations(
                    R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right
            );
            ft.addToBackStack(tag);
        }

        if (add)
            ft.add(containerId, fragment, fragmentTag);
        else
            ft.replace(containerId, fragment, fragmentTag);

        // Allows committing a transaction after onSaveInstanceState has been called
        if (!isFinishing() && !isDestroyed)
            ft.commitAllowingStateLoss();
    }

    @Override
    public void showProgressDialog(final String message) {
        showProgressDialog(null, message);
    }

    /**
     * Posted with runOnUiThread so it can be called from any thread. It only updates the text when
     * the dialog is already showing.
     */
    public void showProgressDialog(final String title, final String message) {
        if (!isFinishing() && !isDestroyed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                }
            });
        }
    }

    /**
     * Keeps whatever title and message were set earlier.
     */
    public void showProgressDialog(final View view) {
        if (!isFinishing() && !isDestroyed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setView(view);
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                }
            });
        }
    }

    @Override
    public void showProgressDialog(final int message) {
        if (!isFinishing() && !isDestroyed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(getString(message));
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                }
            });
        }
    }

    @Override
    public void hideProgressDialog() {
        if (!isFinishing() && !isDestroyed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * A result goes to the fragment in the content container when there is one, and to super only
     * when there is none, never to both.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        if (f != null)
            f.onActivityResult(requestCode, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public <T> void handleMessageFromService(final int command, final T object) {

        if (object instanceof VCard) {
            VCard tmp = (VCard) object;
            switch (command) {
                case 12:
                case 13:
                case 39:
                case 391:
                    // Deletes the stored request for the contact's short jid and closes any invite
                    // dialog open for that jid.
                    new FriendRequestsDAO().removeRequestAsync(Helper.getShortJid(tmp.getJabberId(), true), null);
                    INVITE_DIALOG_HELPER.hideDialog(command, object, tmp.getJabberId());
                    break;
            }
        } else if (object instanceof Message) {
            Message m = (Message) object;
            switch (command) {
                case 25:
                    // Messages from the current user and edited messages raise no notification.
                    if (!Helper.isMyObject(m.getFrom())) {
                        if (!(m.getStatus() == Message.Status.EDITED))
                            onIncomingMessage(m.getFrom(), command == 56);
                    }
                    break;
                case 29:
                    onUserTakesScreenshot(m);
                    break;
                case 56:
                    onIncomingMessage(m.getFrom(), command == 56);
                    break;
            }
        } else if (object instanceof FriendRequest) {
            FriendRequest tmp = (FriendRequest) object;
            switch (command) {
                case 30:
                    onFriendRequest(tmp);
                    break;
            }
        }
        switch (command) {
            case 41:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        INVITE_DIALOG_HELPER.handleMessageFromService(command, object);
                    }
                });
                break;
            case 28:
                onScreenshotTaken();
                break;
            case 57:
                finish();
                break;
            case 52:
                showConnecting(true);
                break;
            case 53:
                // Contacts are synced here only when is_address_book_connected is false in the
                // user preferences.
                if (!AnsaApplication.getUserPreferences().getBoolean("is_address_book_connected", false))
                    PhoneBookSynchronizer.getInstance().synchronizeContacts(AnsaApplication.getInstance(), null);
                showConnecting(false);
                break;
            case 55:
                showConnecting(false);
                break;
            case 666:
                // Finishes every activity except a LoginActivity.
                if (!(this instanceof LoginActivity))
                    finish();
                break;
        }
    }

    private void showConnecting(boolean showing) {
        // Requires both the hook and a toolbar; true shows the connecting subtitle, and false
        // clears it.
        if (showConnectingLabel() && toolbar != null)
            if (showing)
                getSupportActionBar().setSubtitle(R.string.r_connecting_);
            else
                getSupportActionBar().setSubtitle(null);
    }

    protected boolean showConnectingLabel() {
        return true;
    }

    /**
     * Looks up the stored user asynchronously. A user that already has request_flag set is
     * skipped. If no user is found, a vCard is built from the long jid. While the activity is in
     * the background, the request is dropped without being queued.
     */
    private void onFriendRequest(final FriendRequest fr) {
        new UsersDAO().getUserAsync(Helper.getShortJid(fr.getJid()), new IAsyncTransactionListener<VCard>() {
            @Override
            public void onTransactionComplete(VCard user) {
                if (user == null || user.getField("request_flag") == null) {
                    if (user == null) {
                        user = new VCard();
                        user.setJabberId(Helper.getLongJid(fr.getJid()));
                    }
                    user.setField("request_flag", String.valueOf(true));
                    user.setField("request_text", fr.getRequestText());
                    if (isInBackground)
                        return;
                    else {
                        if (AnsaApplication.shouldVibrate()) {
                            Helper.vibrate(BaseActivity.this);
                        }
                        Uri sound = AnsaApplication.getNotificationSound();
                        if (sound != null) {
                            Ringtone r = RingtoneManager.getRingtone(BaseActivity.this, sound);
                            // RingtoneManager returns null when the sound can't be resolved.
                            if (r != null)
                                r.play();
                        }
                        if (!isFinishing()) {
                            InviteDialog.showDialog(BaseActivity.this, user, null, INVITE_DIALOG_HELPER);
                        }
                    }
                }
            }
        });
    }

    /**
     * In a LoginActivity the message is only queued; any other activity shows it at once, with at
     * most one dialog per packet id, or only when it is the top activity if the app is in the
     * background.
     */
    private void onUserTakesScreenshot(final Message m) {
        if (this instanceof LoginActivity)
            SECURITY_MESSAGES.add(m);
        else {
            if (isFinishing() || isDestroyed)
                return;
            if (isInBackground) { // If app is on background, only show dialog if the current activity is the active one.
                if (!getClass().equals(AnsaApplication.getInstance().getCurrentTopActivity()))
                    return;
            }
            if (screenshotDialogs.containsKey(m.getPacketID()))
                return;
            String text = getString(R.string.screenshot_broadcasted_text, m.getConversationId());
            String title = getString(R.string.screenshot_broadcasted_title);
            AlertDialogPro dialog = getDialog(title, text);
            screenshotDialogs.put(m.getPacketID(), dialog);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    screenshotDialogs.remove(m.getPacketID());
                }
            });
            dialog.show();
        }
    }

    /**
     * Plain dialog with one OK button and no click listener.
     */
    private AlertDialogPro getDialog(String title, String message) {
        return new AlertDialogPro
                .Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok, null)
                .create();
    }

    /**
     * Unlike onUserTakesScreenshot, this keeps no record of open dialogs, so repeated commands
     * stack dialogs.
     */
    private void onScreenshotTaken() {
        if (!isFinishing() && !isDestroyed && (!isInBackground || getClass().equals(AnsaApplication.getInstance().getCurrentTopActivity()))) {
            String text = getString(R.string.screenshot_broadcast_others);
            String title = getString(R.string.screenshot_broadcasted_title);

            getDialog(title, text).show();
        }
    }

    protected int getDefaultTheme() {
        return R.style.AppTheme;
    }

    public boolean showLocalNotification() {
        return showLocalNotification;
    }

    public void setShowLocalNotification(boolean showLocalNotification) {
        this.showLocalNotification = showLocalNotification;
    }

    protected boolean addMarginToNotification() {
        return false;
    }

    protected boolean closeIfPhoneNotVerified() {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar's home/up button acts like the Back key, including the fragment and
        // saved-state handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public View getShadow() {
        return shadow;
    }

    @Override
    public void finish() {
        // The exit animation is set after super.finish so that it applies to this closing
        // transition.
        super.finish();
        if (useTransitionAnimations())
            overridePendingTransition(2130968585, R.anim.slide_out_to_right);
    }

    protected boolean useTransitionAnimations() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the stored locale differs from the new one, it is updated and the options menu is
        // rebuilt so its titles are re-read in the new language.
        if (AnsaApplication.getCurrentLocale() != newConfig.locale) {
            AnsaApplication.setCurrentLocale(newConfig.locale);
            getResources().updateConfiguration(newConfig, null);
            invalidateOptionsMenu();
        }
    }


}
