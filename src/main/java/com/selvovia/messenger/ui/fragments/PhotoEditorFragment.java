/*
 * A photo editor screen that lets the user draw strokes on a picture, place one line of caption
 * text, preview and bake in GPU filters, and then either save the result to the public Pictures
 * folder or send it as an image message with an optional self-destruct timer. onCreateView wires
 * the views, reads the file URI and conversation id, works out the default timer, and starts
 * LoadData to decode the picture. setDrawMode is the hub that switches between drawing, text and
 * filter modes. LoadFilters and ApplyFilter move the bitmap into the GPU preview and back.
 * saveToFile burns the caption into the drawer, writes the image, and is shared by saving and
 * sending. The fields drawMode, autodestruction, timerText, isSending and lastTextVisibility are
 * read and written across these paths.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.ConversationDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.interfaces.OnSwipeTouchListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.widgets.DrawerImageView;
import com.selvovia.messenger.ui.widgets.TypefacedEditText;
import com.selvovia.messenger.ui.widgets.TypefacedTextView;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.ImageUtils;
import com.selvovia.messenger.utils.misc.KeyboardHelper;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

import org.apache.commons.lang3.ArrayUtils;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Receives clicks from the floating menu, the undo button and the filter arrows; answers the
 * host's back press according to the current mode; and receives undo-availability callbacks from
 * the drawer view through IOnDraw.
 */
public class PhotoEditorFragment extends BaseFragment implements View.OnClickListener, IBackPressable, DrawerImageView.IOnDraw {

    /**
     * Holds the editable picture with its strokes and is the source and target of every save,
     * filter load and filter apply.
     */
    private DrawerImageView drawerImageView;
    /**
     * Shows the live filter preview; it is visible only in FILTERS mode.
     */
    private GPUImageView gpuImageView;
    /**
     * Built once by setupFilters on the first filter load and never rebuilt, so filterIndex stays
     * valid for the life of the fragment.
     */
    private List<GPUImageFilter> filters;
    /**
     * URI string of the source picture, taken from the "filename" argument; LoadData turns it into
     * a File through Uri.getPath.
     */
    private String filename;
    private ImageButton btnUndo;
    /**
     * Taken from the "jid_key" argument; it selects the conversation record, the roster entry and
     * the message recipient.
     */
    private String conversationId;

    /**
     * Size of the bitmap handed to the GPU preview; ApplyFilter captures at this size so the
     * filtered result matches the input dimensions.
     */
    private int imHeight;
    private int imWidth;

    /**
     * Set before a send starts and cleared in SendImageTask.onPostExecute, so repeated taps on
     * continue while a send is running start no second send.
     */
    private boolean isSending = false;

    /**
     * Drives which menu is inflated, which views are visible and how touches are routed; change it
     * only through setDrawMode so visibility and the menu stay in step.
     */
    private DrawMode drawMode = DrawMode.DRAWING;

    private TypefacedEditText mEditText;
    /**
     * Points at mTextLayer while a drag that began in text mode is in progress, and is the view
     * whose layout params are replaced on each move.
     */
    private LinearLayout selected_item = null;
    private FloatingActionsMenu floatingMenu;
    private AlertDialog colorDialog;
    private ColorPicker colorPicker;
    private ImageView left;
    private ImageView right;
    private FrameLayout swipeView;
    private TypefacedTextView filterText;

    private int filterIndex;

    /**
     * Position of the finger inside the text view at touch-down; it is subtracted on each move so
     * the text keeps its grab point instead of jumping under the finger.
     */
    private int offset_x = 0;
    private int offset_y = 0;
    /**
     * True from a text-mode touch-down until release; while this or resizeFlag is set, drawer
     * touches move the text instead of drawing.
     */
    Boolean touchFlag = false;
    boolean resizeFlag = false;
    int eX, eY, lastY;
    RelativeLayout.LayoutParams textParams;
    /**
     * Parallel resource arrays: the value at index i pairs with the short label at index i, which
     * is how the timer label for the action bar is looked up.
     */
    private String[] autodestructionTextsShort;
    private int[] autodestructionValues;
    private String timerText;
    long clickTime;
    /**
     * Fixed when the fragment is created, so every Save in one editing session writes the same
     * gallery file name.
     */
    private String galleryFileName = "pic_" + System.currentTimeMillis()+".jpg";
    private DrawMode previousMode;
    private LinearLayout mTextLayer;
    private TextView mTextView;
    /**
     * Set after the first successful gallery save, so later saves in this session overwrite the
     * file without adding another media store row.
     */
    boolean inserted = false;
    /**
     * Self-destruct time copied into the sent message; -1 means no timer, and any other value is
     * one of autodestructionValues.
     */
    int autodestruction = -1;
    /**
     * Visibility of the text layer to restore when going back to DRAWING; it is recorded when text
     * editing ends and when filter mode is entered.
     */
    int lastTextVisibility = View.GONE;
    boolean hasPencil = false;

    @Override
    protected void initActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.album_name);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (drawMode == DrawMode.FILTERS) {
            getSupportActionBar().setSubtitle(null);
            inflater.inflate(R.menu.menu_photo_editor_filters, menu);
        } else {
            getSupportActionBar().setSubtitle(null);
            inflater.inflate(R.menu.menu_photo_editor, menu);
            MenuItem itemTimer = menu.findItem(R.id.action_timer);
            if (TextUtils.isEmpty(timerText)) {
                itemTimer.setIcon(R.drawable.ic_action_timer);
                MenuItemCompat.setActionView(itemTimer, null);
            }else{
                itemTimer.setIcon(null);

                TextView actionView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_timer, null);
                actionView.setText(timerText);
                MenuItemCompat.setActionView(itemTimer, actionView);

                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onTimerClick();
                    }
                });
            }
        }
    }

    /**
     * Each editor action is dispatched here; unknown items fall through to the base class and
     * report its result.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_continue:
                onSendPressed();
                break;
            case R.id.action_save:
                // Saving to the gallery writes only the full image, with no thumbnail, and asks
                // saveToFile to show a toast and register the file with the media store.
                File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File image = new File(storageDir, galleryFileName);

                new SaveFileTask(image, null, true).executeEx();

                break;
            // The menu back action takes the same path as the device back key, so onBackPressed
            // decides between leaving filter mode and leaving the screen.
            case R.id.action_back:
                getActivity().onBackPressed();
                break;
            case R.id.action_apply:
                new ApplyFilter().executeEx();
                break;

            case R.id.action_timer:
                onTimerClick();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Sending needs free space for the image and its thumbnail in temp storage. If 10 MB or less
     * is free, only a dialog is shown and nothing is sent. Otherwise, in filter mode, the filtered
     * preview is captured first. In text mode, an open edit is committed so its text reaches the
     * image.
     */
    private void onSendPressed() {
        //check if we have enough space in the device to store the new image
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are widened to long before multiplying so large storage does not overflow
        // int. For example, 2,621,440 free blocks of 4096 bytes give 10,737,418,240 bytes, which
        // is 10,240 MB after dividing by 1,048,576.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        long megAvailable = bytesAvailable / 1048576;
        Log.e("", "Available MB : "+megAvailable);

        if(megAvailable <= 10){
            new AlertDialogPro.Builder(getActivity())
                    .setTitle(R.string.not_enough_space)
                    .setMessage(R.string.not_enough_space_message)
                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //do nothing
                        }
                    }).show();
        } else if (drawMode == DrawMode.FILTERS) {
            if (!isSending) {
                isSending = true;

                // ApplyFilter.doInBackground is called directly on a background runnable instead
                // of running the task, so none of its progress-dialog hooks fire. The capture
                // result is then posted to the drawer view to swap images and start the send.
                ThreadSafeHelper.runInBackground(new PriorityRunnable() {
                    @Override public void runImpl() {
                        final Bitmap image = new ApplyFilter().doInBackground();
                        drawerImageView.post(new Runnable() {
                            @Override public void run() {
                                drawerImageView.fullClear();
                                // The captured bitmap replaces the drawer image and the mode
                                // returns to DRAWING only when the capture produced a bitmap; the
                                // send is started in either case.
                                if (image != null) {
                                    drawerImageView.setImageBitmap(image);
                                    setDrawMode(DrawMode.DRAWING);
                                }
                                new SendImageTask().executeEx();
                            }
                        });
                    }
                });
            }
        } else {
            if (drawMode == DrawMode.TEXT) {
                // Committing the edit copies the typed text into mTextView, which saveText reads
                // when the image is written.
                saveEnteredText();
            }
            if (!isSending) {
                isSending = true;
                new SendImageTask().executeEx();
            }
        }
    }

    @Override public void onClick(View v) {
        // Dispatches clicks from the floating menu, the undo button and the two filter arrows;
        // each menu action also collapses the floating menu afterwards.
        switch (v.getId()) {
            case R.id.image_drawing:
                setDrawMode(DrawMode.DRAWING);
                // The colour dialog is built on first use and reused. OK applies the picker colour
                // to the drawer. Cancel, or dismissing the dialog, resets the picker to the
                // drawer's current colour, so the next opening starts from the colour in use and
                // not from an unconfirmed choice.
                if (colorDialog == null) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_color_picker, null);
                    colorPicker = (ColorPicker) view.findViewById(R.id.picker);
                    // The picker opens on the same orange that onCreateView gives the drawer as
                    // its default stroke colour.
                    colorPicker.setShowOldCenterColor(false);
                    int resourceColor = getResources().getColor(R.color.orange_primary_photo_picker);
                    colorPicker.setOldCenterColor(resourceColor);
                    colorPicker.setNewCenterColor(resourceColor);
                    colorPicker.setColor(resourceColor);

                    colorDialog = new AlertDialogPro.Builder(getActivity())
                            .setView(view)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    drawerImageView.setColor(colorPicker.getColor());
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    colorPicker.setColor(drawerImageView.getColor());
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    colorPicker.setColor(drawerImageView.getColor());
                                }
                            }).show();
                } else {
                    colorDialog.show();
                }
                floatingMenu.collapse();
                break;

            case R.id.image_filters:
                setDrawMode(DrawMode.FILTERS);
                floatingMenu.collapse();
                break;


            case R.id.image_text:
                setDrawMode(DrawMode.TEXT);
                floatingMenu.collapse();
                break;


            case R.id.btn_undo:
                // Undo is delegated to the drawer, which reports back through onCanUndo whether
                // more undo steps remain.
                drawerImageView.undo();
                break;

            // The arrows are shown only in FILTERS mode, after LoadFilters has been started, and
            // they cycle through the same list as the swipe gestures.
            case R.id.left:
                loadPreviousFilter();
                break;
            case R.id.right:
                loadNextFilter();
                break;
        }
    }

    /**
     * Packs the launch values into the argument bundle. onCreateView reads back "filename" as the
     * picture URI and "jid_key" as the conversation id.
     */
    public static PhotoEditorFragment newInstance(int mode, String filename, String convId) {
        PhotoEditorFragment fragment = new PhotoEditorFragment();
        Bundle args = new Bundle();
        args.putInt("key_mode", mode);
        args.putString("jid_key", convId);
        args.putString("filename", filename);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded first because updateTimerText and onTimerClick index into these arrays, and the
        // timer callback below may call updateTimerText.
        autodestructionValues = getResources().getIntArray(R.array.autodestruction_values);
        autodestructionTextsShort = getResources().getStringArray(R.array.autodestruction_texts_short);

        View view = inflater.inflate(R.layout.fragment_photo_editor, container, false);
        assert view != null;

        drawerImageView = (DrawerImageView) view.findViewById(R.id.image_drawer);
        gpuImageView = (GPUImageView) view.findViewById(R.id.gpuimageview);

        swipeView = (FrameLayout) view.findViewById(R.id.swipeView);

        btnUndo = (ImageButton) view.findViewById(R.id.btn_undo);
        mEditText = (TypefacedEditText) view.findViewById(R.id.edit_text);
        mTextLayer = (LinearLayout) view.findViewById(R.id.layout_text);
        mTextView = (TextView) view.findViewById(R.id.text_view);
        left = (ImageView) view.findViewById(R.id.left);
        right = (ImageView) view.findViewById(R.id.right);
        filterText = (TypefacedTextView) view.findViewById(R.id.filter_title);

        // The drawer starts ready to draw with the default orange, medium stroke, and this
        // fragment as its undo listener.
        drawerImageView.setOnDrawListener(this);
        drawerImageView.setCanDraw(true);
        drawerImageView.setColor(getResources().getColor(R.color.orange_primary_photo_picker));
        drawerImageView.setStrokeMode(DrawerImageView.Stroke.MEDIUM);

        floatingMenu = (FloatingActionsMenu) view.findViewById(R.id.floating_menu);
        view.findViewById(R.id.image_drawing).setOnClickListener(this);
        view.findViewById(R.id.image_filters).setOnClickListener(this);
        view.findViewById(R.id.image_text).setOnClickListener(this);
        btnUndo.setOnClickListener(this);
        left.setOnClickListener(this);
        right.setOnClickListener(this);

        // Returning false from a touch listener lets the view handle the event itself, so strokes
        // are drawn unless onDrawerImageTouch claims the event for dragging text.
        drawerImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                hasPencil = true;
                return onDrawerImageTouch(view, event);
            }
        });

        // Only records the start of a text drag. The following moves and the release are handled
        // in onDrawerImageTouch while touchFlag is set.
        mTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                return onTextTouch(event);
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done, or an action with no specific id, commits the typed text. Returning false
                // keeps the edit text's default action handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    saveEnteredText();
                }
                return false;
            }
        });

        // Any key event the edit text reports before the input method sees it also commits the
        // text, so closing the keyboard that way does not leave the editor open.
        mEditText.setOnPreImeEventListener(new TypefacedEditText.OnPreImeEventListener() {
            @Override public boolean onPreImeEvent(int keyCode, KeyEvent event) {
                saveEnteredText();
                return false;
            }
        });
        // Swipes over the filter overlay step through filters. Right goes back and left goes
        // forward, matching the left and right arrows.
        swipeView.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            public void onSwipeRight() {
                loadPreviousFilter();
            }

            public void onSwipeLeft() {
                loadNextFilter();
            }

        });

        if (getArguments() != null) {
            filename = getArguments().getString("filename");
            conversationId = getArguments().getString("jid_key");
        }

        // Works out the starting self-destruct time. The stored conversation record gives the
        // fallback: no conversation gives 30, a negative record gives -1 (no timer), a record of 0
        // or 1 gives 30, and any other value is kept. For example, a record of 10 stays 10 and 1
        // becomes 30. With a live connection the roster decides; without one, the locally stored
        // VCard decides.
        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
            @Override
            public void onConnectionEstablished(final XmppConnection connection, XMPPException exception) {
                // Default off the record duration
                int dbAutodestruction = 30;
                Conversation conversation = new ConversationDAO().getConversation(conversationId);
                if (conversation != null) dbAutodestruction = conversation.getRecord();
                if (dbAutodestruction < 0) dbAutodestruction = -1;
                else if (dbAutodestruction == 0 || dbAutodestruction == 1) dbAutodestruction = 30;

                final int durationFinal = dbAutodestruction;

                if (exception != null) {
                    // Off-line functionality: take roster info from local db
                    new UsersDAO().getUserAsync(conversationId, new IAsyncTransactionListener<VCard>() {
                        @Override public void onTransactionComplete(VCard result) {
                            if (result == null) {
                                autodestruction = durationFinal;
                            } else {
                                String groupOffTheRecord = ConstantsHelper.retrieveGroupOffTheRecord(result.getUserGroups());
                                autodestruction = ConstantsHelper.getGroupOffTheRecordDuration(groupOffTheRecord);
                            }
                            updateTimerText();
                        }
                    });

                } else {
                    // Standard functionality
                    ThreadSafeHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback can arrive after the fragment is gone, and the code
                            // below needs its views and activity.
                            if (!isAdded()) return;

                            if (!TextUtils.isEmpty(conversationId)) {
                                // Membership in the "on_the_record" roster group turns the timer
                                // off. Other known contacts get their off-the-record group's
                                // duration. An unknown contact gets the fallback. With an empty
                                // conversation id the field keeps its current value.
                                RosterGroup onTheRecord = connection.getRoster().getGroup("on_the_record");

                                RosterEntry entry = connection.getRoster().getEntry(Helper.getLongJid(Helper.getShortJid(conversationId)));
                                if (entry != null && onTheRecord != null && entry.getGroups().contains(onTheRecord)) {
                                    autodestruction = -1;
                                } else if (entry != null) {
                                    String groupOffTheRecord = ConstantsHelper.retrieveGroupOffTheRecord(entry);
                                    autodestruction = ConstantsHelper.getGroupOffTheRecordDuration(groupOffTheRecord);
                                } else autodestruction = durationFinal;
                            }
                            updateTimerText();
                        }
                    });
                }
            }
        });

        // The picture is decoded off the main thread, and its onPostExecute enters DRAWING mode
        // only once the bitmap is in place.
        new LoadData().executeEx();

        // The editor runs full screen and keeps the display awake while it is shown.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return view;
    }

    /**
     * Maps the current timer value to its short label at the same index in the parallel arrays; -1
     * clears the label. Invalidating the menu makes onCreateOptionsMenu redraw the timer item.
     */
    private void updateTimerText() {
        if (autodestruction != -1) {
            timerText = autodestructionTextsShort[ArrayUtils.indexOf(autodestructionValues, autodestruction)];
        } else timerText = null;

        if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Steps forward and wraps to the first filter. With the 22 filters from setupFilters, index 21
     * goes to 0. The list must already exist; the arrows and swipe overlay that call this are
     * visible only in filter mode.
     */
    private void loadNextFilter() {
        filterIndex++;
        if (filterIndex >= filters.size()) filterIndex = 0;
        gpuImageView.setFilter(filters.get(filterIndex));
    }

    /**
     * Steps back and wraps to the last filter: with 22 filters, index 0 becomes 21.
     */
    private void loadPreviousFilter() {
        filterIndex--;
        if (filterIndex < 0) filterIndex = filters.size()-1;
        gpuImageView.setFilter(filters.get(filterIndex));
    }

    /**
     * Re-attaches touch routing on the toolbar and re-syncs the two image views with the current
     * mode.
     */
    @Override public void onResume() {
        super.onResume();

        if (toolbar == null && getActivity() instanceof BaseActivity) {
            toolbar = ((BaseActivity) getActivity()).getToolbar();
        }

        if (toolbar != null) {
            // The toolbar overlays the top of the picture, so its touches are forwarded. In text
            // mode, a touch within the action bar's height while the text layer sits above that
            // line starts a text drag. Every other touch goes to onDrawerImageTouch. Returning
            // true keeps the toolbar from handling these touches itself.
            toolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    if((event.getY() < getSupportActionBar().getHeight()) && drawMode == DrawMode.TEXT && mTextView.getBottom() < getSupportActionBar().getHeight()){
                        onTextTouch(event);
                    }else{
                        onDrawerImageTouch(mTextView, event);
                    }
                    return true;
                }
            });
        }

        if (drawMode == DrawMode.FILTERS) {
            gpuImageView.setVisibility(View.VISIBLE);
            drawerImageView.setVisibility(View.GONE);
        }
        else {
            gpuImageView.setVisibility(View.GONE);
            drawerImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a touch-down in text mode starts a drag. It records the grab offset, the text layer's
     * params, its starting top margin and the time, which onDrawerImageTouch uses to tell a tap
     * from a drag. A release ends any drag. The method always returns false.
     */
    private boolean onTextTouch(MotionEvent event) {
        switch( event.getActionMasked() )
        {
            case MotionEvent.ACTION_DOWN:
                if(drawMode == DrawMode.TEXT){

                    touchFlag = true;
                    offset_x = (int) event.getX();
                    offset_y = (int) event.getY();
                    selected_item = mTextLayer;
                    textParams = (RelativeLayout.LayoutParams) mTextLayer.getLayoutParams();
                    lastY = textParams.topMargin;
                    clickTime = System.currentTimeMillis();
                }
                break;
            case MotionEvent.ACTION_UP:
                selected_item = null;
                touchFlag = false;
                resizeFlag = false;
                break;
        }

        return false;
    }

    /**
     * While a text drag is active, releases and moves reposition the text, and the event is
     * consumed so no stroke is drawn. Otherwise, in text mode, a release on the picture opens,
     * commits or re-centers the text editor. In every other case false is returned so the drawer
     * handles the event.
     */
    private boolean onDrawerImageTouch(View view, MotionEvent event) {
        boolean result = false;
        if(touchFlag || resizeFlag)
        {
            switch( event.getActionMasked() )
            {
                case MotionEvent.ACTION_UP:
                    touchFlag = false;

                    long touchDownTime = clickTime;
                    clickTime = System.currentTimeMillis();

                    // A quick tap without moving the text recenters it for editing
                    if(clickTime - touchDownTime <= 300 && Math.abs(lastY - textParams.topMargin) <= 25) centerTextLayout();

                    break;

                case MotionEvent.ACTION_MOVE:    // vertical dragging of the text layer
                    eX = (int) event.getX();
                    eY = (int) event.getY();

                    int x = (int) event.getX()-offset_x;
                    int y = (int) event.getY()-offset_y;
                    RelativeLayout.LayoutParams lp;

                    // The RelativeLayout.LayoutParams copy constructor exists only from KitKat on,
                    // so older versions rebuild the params from width and height alone.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                        lp = new RelativeLayout.LayoutParams(textParams.width, textParams.height);
                    }else{
                        lp = new RelativeLayout.LayoutParams(textParams);
                    }

                    // Keeps the text inside the picture vertically. For example, with a 1000 px
                    // drawer and a 120 px text layer, a target of 950 is clamped to 880, and a
                    // negative target to 0.
                    if(y < 0) y = 0;

                    if (y + mTextLayer.getMeasuredHeight() > drawerImageView.getMeasuredHeight()){
                        y = drawerImageView.getMeasuredHeight() - mTextLayer.getMeasuredHeight();
                    }


                    // Only the top margin is set, so the text moves vertically and stays at the
                    // left edge.
                    lp.setMargins(0, y, 0, 0);

                    selected_item.setLayoutParams(lp);

                    break;

            }
            result = true;
        }else if(drawMode == DrawMode.TEXT){
            if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                boolean saved = false;
                // A hidden text layer is brought back through setDrawMode(TEXT). Because the mode
                // is already TEXT, that re-runs showHideInterfaceElements, which centers and opens
                // the editor. An open editor is committed, and a shown caption is re-centered for
                // editing.
                if(mTextLayer.getVisibility() == View.GONE)    setDrawMode(DrawMode.TEXT);
                else if(mEditText.getVisibility() == View.VISIBLE) {
                    saveEnteredText();
                    saved = true;
                }else                                           centerTextLayout();

                // Reopens the editor when it is still hidden and nothing was committed on this
                // tap, clearing the placeholder hint text so the user starts typing on an empty
                // field.
                if(mEditText.getVisibility() == View.GONE && !saved){
                    if(getString(R.string.tap_text).equals(mEditText.getText().toString())) mEditText.setText("");
                    mTextView.setVisibility(View.GONE);
                    mEditText.setVisibility(View.VISIBLE);
                    KeyboardHelper.showKeyboard(getActivity(), mEditText);
                    mEditText.requestFocus();
                    mEditText.setSelection(mEditText.getText().length());
                }
            }
        }

        return result;
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        if (drawMode != DrawMode.DRAWING) {
            setDrawMode(DrawMode.DRAWING);
        } else {
            getActivity().setResult(Activity.RESULT_FIRST_USER);
            handled = false;
        }
        return handled;
    }

    /**
     * Ends text editing: the typed text moves to the display view, the keyboard and editor are
     * hidden, and an empty entry hides the whole text layer. The resulting visibility is
     * remembered for the next return to DRAWING.
     */
    private void saveEnteredText(){
        mTextView.setText(mEditText.getText().toString());
        mTextView.setVisibility(View.VISIBLE);
        KeyboardHelper.hideKeyboard(getActivity(), mEditText);
        mEditText.setVisibility(View.GONE);
        if(mEditText.length() == 0) mTextLayer.setVisibility(View.GONE);

        lastTextVisibility = mTextLayer.getVisibility();
    }

    /**
     * Choosing the mode already active only re-applies the per-mode element visibility, which in
     * TEXT mode re-centers and opens the editor. A real change swaps the visible image view,
     * starts LoadFilters when entering filter mode, hides the undo button and floating menu during
     * filtering, allows drawing only in DRAWING, and stores the old mode so a failed filter load
     * can return to it.
     */
    private void setDrawMode(DrawMode mode) {
        if (drawMode == mode) showHideInterfaceElements(mode);
        else {
            switch (mode) {
            case DRAWING:
                drawerImageView.setVisibility(View.VISIBLE);
                gpuImageView.setVisibility(View.GONE);
                swipeView.setVisibility(View.GONE);
                break;

            case TEXT:
                drawerImageView.setVisibility(View.VISIBLE);
                gpuImageView.setVisibility(View.GONE);
                swipeView.setVisibility(View.GONE);
                break;

            case FILTERS:
                new LoadFilters().executeEx();
                drawerImageView.setVisibility(View.GONE);
                gpuImageView.setVisibility(View.VISIBLE);
                swipeView.setVisibility(View.VISIBLE);
                break;
            }

            if (mode == DrawMode.FILTERS) {
                hideInterface();
                filterText.setVisibility(View.VISIBLE);
            } else {
                left.setVisibility(View.GONE);
                right.setVisibility(View.GONE);
                filterText.setVisibility(View.GONE);
                showInterface();
            }

            showHideInterfaceElements(mode);

            // Text and filter modes block drawing, so touches on the drawer in those modes cannot
            // add strokes.
            drawerImageView.setCanDraw(mode == DrawMode.DRAWING);

            // previousMode is what the LoadFilters error dialog returns to when the filters or
            // bitmap cannot be prepared.
            previousMode = drawMode;
            drawMode = mode;

            // Refreshes the menu, since onCreateOptionsMenu picks the menu from drawMode.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void hideInterface() {
        btnUndo.setVisibility(View.GONE);
        floatingMenu.setVisibility(View.GONE);
    }

    private void showInterface() {
        btnUndo.setVisibility(View.VISIBLE);
        floatingMenu.setVisibility(View.VISIBLE);
    }

    /**
     * DRAWING restores the text layer's remembered visibility. FILTERS records that visibility and
     * then hides the layer so it does not cover the preview. TEXT centers the editor. The filter
     * arrows are shown only in FILTERS.
     */
    private void showHideInterfaceElements(DrawMode mode) {
        switch (mode) {
        case DRAWING:
            mTextLayer.setVisibility(lastTextVisibility);
            left.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
            break;

        case FILTERS:
            lastTextVisibility = mTextLayer.getVisibility();
            mTextLayer.setVisibility(View.GONE);
            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);
            break;

        case TEXT:
            centerTextLayout();
            left.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
            break;
        }
    }
    /**
     * Places the text layer one third of the way down the screen (action bar excluded), raised by
     * a padding dimension, and opens it for editing. For example, a 1800 px height and 16 px
     * padding give a top margin of 584. The placeholder hint is cleared so typing starts on an
     * empty field.
     */
    private void centerTextLayout(){
        Point point = Helper.getDisplaySizeNoActionBar(getActivity());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextLayer.getLayoutParams();
        params.setMargins(0, (point.y/3) - (getResources().getDimensionPixelSize(R.dimen.edit_text_lollipop_padding)), 0, 0);
        mTextLayer.requestLayout();
        mTextLayer.setLayoutParams(params);
        mTextLayer.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);
        mEditText.setVisibility(View.VISIBLE);
        KeyboardHelper.showKeyboard(getActivity(), mEditText);
        if(getString(R.string.tap_text).equals(mEditText.getText().toString())) mEditText.setText("");
        mEditText.requestFocus();
        mEditText.setSelection(mEditText.getText().length());
    }

    @Override
    public void onCanUndo(final boolean canDoUndo) {
        if(drawMode != DrawMode.FILTERS){
            ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
                @Override public void run() {
                    if (canDoUndo) btnUndo.setVisibility(View.VISIBLE);
                    else           btnUndo.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Burns the caption into the drawer bitmap unless the text layer is hidden or still shows the
     * placeholder. The text is drawn white at 24 sp, at the layer's current top margin, across the
     * full display width. The drawing is posted to the drawer view. saveToFile and LoadFilters
     * call this so the caption becomes part of the pixels they read.
     */
    void saveText() {
        if(mTextLayer.getVisibility() != View.GONE && !getString(R.string.tap_text).equals(mTextView.getText().toString())) {
            final Point size = Helper.getDisplaySize(getActivity());
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextLayer.getLayoutParams();
            drawerImageView.post(new Runnable() {
                @Override
                public void run() {
                    drawerImageView.drawText(mTextView.getText().toString(), 0, params.topMargin, size.x, (int) Helper.spToPixels(getActivity(), 24), Color.WHITE, false);
                }
            });
        }
    }

    /**
     * Builds the ordered list the arrows and swipes cycle through, and resets the index to its
     * first entry. When the fragment is not attached, the application instance supplies resources,
     * because this can run in a background task after detaching.
     */
    private void setupFilters() {

        Context context;
        if(isAdded()) {
            context = getActivity();
        }else {
            context = AnsaApplication.getInstance();
        }

        filterIndex = 0;
        filters = new ArrayList<GPUImageFilter>();
        // Contrast at 1.0 is GPUImage's neutral level, so the first preview shows the picture
        // effectively unchanged.
        filters.add(new GPUImageContrastFilter(1.0f));
        GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
        amatorka.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
        filters.add(amatorka);
        filters.add(new GPUImageGrayscaleFilter());
        filters.add(new GPUImageSepiaFilter());
        GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
        sharpness.setSharpness(2.0f);
        filters.add(sharpness);
        filters.add(new GPUImageSobelEdgeDetection());
        filters.add(new GPUImageEmbossFilter());
        // The vignette darkens toward black from its centre at the middle of the image, starting
        // at 0.3 and reaching full strength at 0.75 of the way out.
        PointF centerPoint = new PointF();
        centerPoint.x = 0.5f;
        centerPoint.y = 0.5f;
        filters.add(new GPUImageVignetteFilter(centerPoint, new float[] { 0.0f, 0.0f, 0.0f }, 0.3f, 0.75f));
        // Each tone curve filter reads its curve from a raw resource file; the order of the adds
        // fixes the order in which the curves appear while cycling.
        GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
        toneCurveFilter.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv1));
        filters.add(toneCurveFilter);
        GPUImageToneCurveFilter toneCurveFilter1 = new GPUImageToneCurveFilter();
        toneCurveFilter1.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv13));
        filters.add(toneCurveFilter1);
        GPUImageToneCurveFilter toneCurveFilter2 = new GPUImageToneCurveFilter();
        toneCurveFilter2.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv11));
        filters.add(toneCurveFilter2);
        GPUImageToneCurveFilter toneCurveFilter3 = new GPUImageToneCurveFilter();
        toneCurveFilter3.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv12));
        filters.add(toneCurveFilter3);
        GPUImageToneCurveFilter toneCurveFilter4 = new GPUImageToneCurveFilter();
        toneCurveFilter4.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv14));
        filters.add(toneCurveFilter4);
        GPUImageToneCurveFilter toneCurveFilter5 = new GPUImageToneCurveFilter();
        toneCurveFilter5.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv16));
        filters.add(toneCurveFilter5);
        GPUImageToneCurveFilter toneCurveFilter6 = new GPUImageToneCurveFilter();
        toneCurveFilter6.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv17));
        filters.add(toneCurveFilter6);
        GPUImageToneCurveFilter toneCurveFilter7 = new GPUImageToneCurveFilter();
        toneCurveFilter7.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv18));
        filters.add(toneCurveFilter7);
        GPUImageToneCurveFilter toneCurveFilter8 = new GPUImageToneCurveFilter();
        toneCurveFilter8.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv19));
        filters.add(toneCurveFilter8);
        GPUImageToneCurveFilter toneCurveFilter9 = new GPUImageToneCurveFilter();
        toneCurveFilter9.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv2));
        filters.add(toneCurveFilter9);
        GPUImageToneCurveFilter toneCurveFilter10 = new GPUImageToneCurveFilter();
        toneCurveFilter10.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv20));
        filters.add(toneCurveFilter10);
        GPUImageToneCurveFilter toneCurveFilter11 = new GPUImageToneCurveFilter();
        toneCurveFilter11.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.acv22));
        filters.add(toneCurveFilter11);
        filters.add(new GPUImageSketchFilter());
        filters.add(new GPUImageToonFilter());
    }

    /**
     * Shared by gallery saves and sends. It creates missing parent folders, opens the image stream
     * and an optional thumbnail stream, burns the caption in, and lets the drawer write both. The
     * burned text is then removed from the drawer. Success is whatever the drawer reports through
     * isSaved. Both streams are always closed. A failed save deletes the image file, so callers
     * can test for the file's existence.
     */
    private void saveToFile(File image, File thumbnail, boolean showToast) {
        boolean success = false;
        if(!image.getParentFile().exists()) image.getParentFile().mkdirs();
        if(thumbnail != null && !thumbnail.getParentFile().exists()) thumbnail.getParentFile().mkdirs();

        FileOutputStream fos = null;
        FileOutputStream thumbnailStream = null;
        try {
            fos = new FileOutputStream(image);
            if(thumbnail != null) thumbnailStream = new FileOutputStream(thumbnail);
            saveText();
            drawerImageView.saveToFile(fos, thumbnailStream);
            // Removing the burned caption afterwards keeps it from being stacked again by a later
            // save, since the text layer still shows it.
            drawerImageView.post(new Runnable() {
                @Override
                public void run() {
                    drawerImageView.clearText();
                }
            });
            success = drawerImageView.isSaved();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (thumbnailStream != null) {
                try {
                    thumbnailStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (showToast) {
                if (success) {
                    ThreadSafeHelper.broadcastToast(getString(R.string.img_saved), Toast.LENGTH_LONG);


                    // The first successful gallery save in a session registers the file with the
                    // media store as a JPEG. Later saves overwrite the same file without adding
                    // another row.
                    if(!inserted) {
                        ContentValues values = new ContentValues(7);
                        values.put(MediaStore.Images.Media.TITLE, image.getName());
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, image.getName());
                        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                        values.put(MediaStore.MediaColumns.DATA, image.getPath());
                        values.put(MediaStore.MediaColumns.SIZE, image.length());

                        getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        inserted = true;
                    }
                } else {
                    ThreadSafeHelper.broadcastToast(R.string.img_fail, Toast.LENGTH_SHORT);
                }
            }

            if (!success && image.exists()) {
                image.delete();
            }
        }
    }

    /**
     * Decodes the picture named by filename with EXIF handling. A missing file gives a blank
     * canvas. If decoding at full size runs out of memory, the failure is logged, garbage
     * collection is requested, and a second decode is tried at 75% of the screen size; for
     * example, 1080×1920 becomes 810×1440. Any remaining failure returns null.
     */
    private class LoadData extends AsyncTaskEx<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... nothing) {
            Bitmap bitmap = null;

            if (getActivity() != null && filename != null) {
                Uri uri = Uri.parse(filename);
                File file = new File(uri.getPath());

                if (!file.exists()) bitmap = getEmptyBitmap();
                else {
                    try {
                        bitmap = ImageUtils.decodeFromFileWitExif(getActivity(), file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        System.gc();

                        Point point = Helper.getDisplaySize(getActivity());
                        try {
                            bitmap = ImageUtils.decodeFromFileWitExif(file,
                                    (int) (point.x * 0.75),
                                    (int) (point.y * 0.75));
                        } catch (OutOfMemoryError ooe) {
                            Crashlytics.logException(ooe);
                            ooe.printStackTrace();
                        } catch (FileNotFoundException fnfe) {
                            fnfe.printStackTrace();
                        }
                    }
                }
            }

            return bitmap;
        }

        /**
         * A null result leaves the drawer's current image in place; either way the editor enters
         * DRAWING mode and the progress dialog is dismissed.
         */
        @Override protected void onPostExecute(Bitmap result) {
            if (result != null) {
                drawerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                drawerImageView.setImageBitmap(result);
            }

            setDrawMode(DrawMode.DRAWING);
            hideProgressDialog();
        }

        /**
         * A transparent screen-sized ARGB_8888 canvas uses 4 bytes per pixel; for example,
         * 1080×1700 takes 7,344,000 bytes.
         */
        private Bitmap getEmptyBitmap() {
            Point point = Helper.getDisplaySizeNoActionBar(getActivity());
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            return Bitmap.createBitmap(point.x, point.y, conf);
        }
    }

    /**
     * Moves the current drawer picture into the GPU preview. Before the background step, it shows
     * a progress dialog and burns the caption in so the filters act on it. The background step
     * reads the drawer bitmap and builds the filter list on first use; any exception there turns
     * the result into null.
     */
    private class LoadFilters extends AsyncTaskEx<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.loading_filters);
            saveText();
        }

        @Override
        protected Bitmap doInBackground(Void... nothing) {
            Bitmap bitmap = drawerImageView.getBitmap();
            try {
                if (filters == null) setupFilters();
            }catch (Exception e){
                bitmap = null;
            }
            return bitmap;
        }

        /**
         * After the snapshot, the burned text is removed from the drawer and the text layer is
         * hidden. A null bitmap shows an error dialog whose dismissal returns to previousMode.
         * Otherwise the bitmap size is stored for ApplyFilter and the filter at the current index
         * is shown. The progress dialog is dismissed on every path.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                drawerImageView.clearText();
                mTextLayer.setVisibility(View.GONE);

                if (bitmap == null) {
                    new AlertDialogPro.Builder(getActivity())
                            .setTitle(R.string.sorry)
                            .setMessage(R.string.filters_error)
                            .setPositiveButton(getString(R.string.btn_ok), null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override public void onDismiss(DialogInterface dialogInterface) {
                                    setDrawMode(previousMode);
                                }
                            })
                            .show();
                    return;
                }

                imWidth = bitmap.getWidth();
                imHeight = bitmap.getHeight();
                gpuImageView.setImage(bitmap);
                gpuImageView.setFilter(filters.get(filterIndex));
            } finally { hideProgressDialog(); }
        }
    }

    /**
     * Renders the current filter into a bitmap of the stored input size and puts it back into the
     * drawer, replacing the image and its strokes. onSendPressed also calls doInBackground
     * directly to capture without this task's dialog.
     */
    private class ApplyFilter extends AsyncTaskEx<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.please_wait));
        }

        @Override
        protected Bitmap doInBackground(Void... nothing) {
            Bitmap bitmap = null;
            try {
                bitmap = gpuImageView.capture(imWidth, imHeight);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        /**
         * The drawer is fully cleared before the null check. Resetting lastTextVisibility keeps
         * the text layer hidden after returning to drawing.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            drawerImageView.fullClear();
            if (bitmap != null){
                drawerImageView.setImageBitmap(bitmap);
            }
            lastTextVisibility = View.GONE;
            setDrawMode(DrawMode.DRAWING);
            hideProgressDialog();
        }
    }

    public enum DrawMode {
        DRAWING,
        FILTERS,
        TEXT
    }

    /**
     * Writes the edited picture and a thumbnail into temp storage, named after the new message's
     * packet id, and hands the message on for delivery with the chosen self-destruct time. A
     * contact whose stored groups include "has_blocked_me" gets nothing, but the task still
     * reports success, so the screen closes as after a send.
     */
    private class SendImageTask extends AsyncTaskEx<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.sending_image);
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            String shortJid = Helper.getShortJid(conversationId);
            UsersDAO usersDAO = new UsersDAO();
            org.jivesoftware.smackx.packet.VCard userVcard = usersDAO.getUser(Helper.getLongJid(conversationId));

            // A contact without a stored VCard is treated as able to receive.
            boolean canReceive = userVcard == null || !userVcard.getUserGroups().contains("has_blocked_me");

            if(canReceive) {
                Message msg = Message.getMediaMessage(Helper.getLongJid(shortJid), shortJid, "");
                msg.setFrom(Helper.getCurrentUserJid());
                msg.setExpire(autodestruction);
                msg.setType(Message.Type.chat);

                // the image and its thumbnail are saved in the temporary folder
                File directory = StorageHelper.getTempDir();

                // The packet id gives both files unique names. The thumbnail uses the same id with
                // a "thumb_" prefix, so the two stay paired.
                File file = new File(directory, msg.getPacketID());
                File thumbFile = new File(directory, "thumb_"+msg.getPacketID()); //filename that will store the thumbnail of the image.
                saveToFile(file, thumbFile, false);
                // saveToFile deletes the image when the drawer reports a failed save, so a missing
                // file means the save failed and the send stops with a toast.
                if (!file.exists()) {
                    ThreadSafeHelper.broadcastToast(R.string.img_fail, Toast.LENGTH_SHORT);
                    return false;
                }

                msg.setMessageType("image_message");
                msg.setThumbFile(thumbFile);
                msg.setFile(file);

                // Delivery is requested only when a conversation id exists; the message and its
                // attached files are passed along with the code 37.
                if (!TextUtils.isEmpty(conversationId)) AnsaService.notifyClients(37, msg);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            isSending = false;
            hideProgressDialog();

            if (success && getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Runs saveToFile in the background behind a progress dialog. The action bar save uses it with
     * the gallery file, no thumbnail and a toast.
     */
    private class SaveFileTask extends AsyncTaskEx<Void, Void, Void> {
        private File image, thumbnail;
        private boolean showToast;

        public SaveFileTask(File image, File thumbnail, boolean showToast) {
            this.image = image;
            this.thumbnail = thumbnail;
            this.showToast = showToast;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.saving_image);
        }

        @Override
        protected Void doInBackground(Void... params) {
            saveToFile(image, thumbnail, showToast);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgressDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1100 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    /**
     * Offers the full timer labels. A position inside the values array takes that value, and any
     * later position means no timer; for example, with five values, position 5 gives -1. The short
     * label is then found at the value's index, and the menu is refreshed to show it.
     */
    private void onTimerClick() {
        new AlertDialogPro.Builder(getActivity())
                .setTitle(R.string.photo_timer)
                .setItems(R.array.autodestruction_texts,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int position) {
                                int autodestruction;
                                if (position < autodestructionValues.length)
                                    autodestruction = autodestructionValues[position];
                                else autodestruction = -1;

                                PhotoEditorFragment.this.autodestruction = autodestruction;

                                if (autodestruction == -1) timerText = null;
                                else {
                                    int index = ArrayUtils.indexOf(autodestructionValues, autodestruction);
                                    timerText = autodestructionTextsShort[index];
                                }
                                getActivity().supportInvalidateOptionsMenu();
                            }
                        })
                .show();
    }
}
