/*
 * Provides a compose bar whose right button either sends the typed text on click or, while the
 * text is empty, records audio while it is held. The text watcher picks the button mode through
 * setRightButtonState, which swaps the click and touch listeners. A press switches to the
 * recording panel and plays a start sound. Only when that sound completes does recordTask start
 * the AudioRecorder and the elapsed-time timer. Dragging out of bounds cancels, releasing finishes
 * and hands the Uri to SenderCallback, and either way the panel returns to text.
 */
package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.utils.misc.KeyboardHelper;

import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.IOException;
import java.util.HashMap;

public class SendPanelView extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = SendPanelView.class.getSimpleName();

    /**
     * Set once a drag or a system cancel has ended the gesture, so later events of that gesture
     * are ignored.
     */
    private boolean cancelRecord;
    /**
     * Converts horizontal drag distance into the status bias; recomputed on each press.
     */
    float biasCoeff;
    /**
     * Offset for the left drag limit; zero unless changed.
     */
    float thresholdX = 0;
    /**
     * [0] is the left drag limit and [1] the button's right edge, both in the button's own
     * coordinates; limitsY spans minus to plus the button height.
     */
    final float[] limitsX = new float[2];
    final float[] limitsY = new float[2];

    private enum SendPanelState {
        TEXT,
        RECORDING_SOUND
    }

    public interface SenderCallback {
        void sendTextMessage(Editable messageText);
        void sendAudioMessage(Uri messageUri);
        void onMediaButtonClick();
    }

    public interface AudioRecorder {

        void startRecord();

        Uri finishRecord();

        void cancelRecord();

        boolean isRecording();
    }

    /**
     * Only logs; used when no callback is set or when null is passed.
     */
    private static final SenderCallback SENDER_CALLBACK_STUB = new SenderCallback() {
        @Override
        public void sendTextMessage(Editable messageText) {
            Log.d(TAG, "SenderCallback.sendTextMessage:" + messageText.toString());
        }

        @Override
        public void sendAudioMessage(Uri audioUri) {
            Log.d(TAG, "SenderCallback.sendAudioMessage:" + audioUri);
        }

        @Override
        public void onMediaButtonClick() {
            Log.d(TAG, "SenderCallback.onMediaButtonClick");
        }
    };

    private EmojiconsPopup popup;

    // Formats elapsed milliseconds, so it must not apply a local time zone offset
    private static final Time TIMER_TEXT_FORMATTER = new Time(Time.TIMEZONE_UTC);
    private SenderCallback senderCallback = SENDER_CALLBACK_STUB;
    private AudioRecorder recorder;
    private Runnable recordTask;
    /**
     * Used as an elapsed-time ticker with an effectively endless duration: elapsed =
     * Long.MAX_VALUE - millisUntilFinished, so after 75000 ms the label reads 01:15.
     */
    private CountDownTimer recordTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            TIMER_TEXT_FORMATTER.set(Long.MAX_VALUE - millisUntilFinished);
            recorderTime.setText(TIMER_TEXT_FORMATTER.format("%M:%S"));
        }

        @Override
        public void onFinish() {
        }
    };

    private ImageButton sendRecord;
    private TextView recorderTime;
    private EditText message;
    private ImageButton buttonEmoji;
    private ImageButton media;
    private BiasLayout recorderStatusBias;
    private TextView recorderStatus;

    /**
     * Panels keyed by state; switchPanelState never hides the TEXT panel.
     */
    private final HashMap<SendPanelState, View> panelsMap = new HashMap<SendPanelState, View>();

    private SendPanelState curState = SendPanelState.TEXT;

    public SendPanelView(Context context) {
        super(context);
        initWidget(context, null, 0);
    }

    public SendPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidget(context, attrs, 0);
    }

    public SendPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidget(context, attrs, defStyle);
    }

    public void setSenderCallback(SenderCallback senderCallback) {
        this.senderCallback = (senderCallback != null) ? senderCallback : SENDER_CALLBACK_STUB;
    }

    public void setRecorder(AudioRecorder recorder) {
        // An active recording is cancelled before the old recorder is replaced, so it does not
        // keep running after this view stops referring to it.
        if (this.recorder != null && this.recorder.isRecording()) {
            dispatchStopRecord(true);
        }
        this.recorder = recorder;
    }

    private AudioRecorder getRecorder() {
        // Throws an Error rather than returning null, so a press with no recorder set fails at
        // once.
        if (recorder == null)
            throw new Error(AudioRecorder.class.getSimpleName() + " was not specified!");
        return recorder;
    }

    private void dispatchStartRecord() {
        final AudioRecorder recorder = getRecorder();
        // The start is deferred: recordTask runs from the start sound's completion callback, so
        // releasing before the sound ends, which nulls recordTask, means recording never begins.
        if (!recorder.isRecording()) {
            recordTask = new Runnable() {
                @Override
                public void run() {
                    // The recorder is fetched again here because it can be replaced before the
                    // sound finishes.
                    getRecorder().startRecord();
                    recordTimer.start();
                }
            };
            playAudio("recorder_start.wav");
        }
    }

    private void playAudio(String audioAsset) {
        // Each call creates its own MediaPlayer and releases it on completion, and completion also
        // runs any pending recordTask. If the asset cannot be opened, the IOException is
        // swallowed, no completion fires, and a pending recordTask never runs.
        final MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
        try {
            AssetFileDescriptor afd = getContext().getAssets().openFd(audioAsset);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        if (recordTask != null) {
                            recordTask.run();
                        }
                    }
                });
                // Preparation is asynchronous, so this returns before any sound plays; playback
                // begins in onPrepared.
                player.prepareAsync();
            } finally {
                afd.close();
            }
        } catch (IOException ignore) {}
    }

    private void initLayout(LayoutInflater inflater) {
        // Attaching to this frame makes the layout's views children here, so the findViewById
        // calls below find them directly.
        inflater.inflate(R.layout.widget_send_panel_view, this, true);
        sendRecord = (ImageButton) findViewById(R.id.send_record);
        sendRecord.setHapticFeedbackEnabled(true);
        sendRecord.setSoundEffectsEnabled(true);
        panelsMap.put(SendPanelState.TEXT, findViewById(R.id.layout_send_message));
        media = (ImageButton) findViewById(R.id.text_media);
        message = (EditText) findViewById(R.id.message);
        buttonEmoji = (ImageButton) findViewById(R.id.button_emoji);
        // Labels the keyboard's action key with the send string for IME_ACTION_GO.
        message.setImeActionLabel(getContext().getString(R.string.chat_send), EditorInfo.IME_ACTION_GO);
        panelsMap.put(SendPanelState.RECORDING_SOUND, findViewById(R.id.layout_record_sound));
        recorderTime = (TextView) findViewById(R.id.recorder_audio_time);
        recorderStatus = (TextView) findViewById(R.id.recorder_status);
        recorderStatusBias = (BiasLayout) findViewById(R.id.recorder_status_bias);

        buttonEmoji.setOnClickListener(this);
        // The emoji popup is not created in the layout editor's edit mode.
        if (!isInEditMode()) {
            popup = new EmojiconsPopup(getContext());
            popup.setSizeForSoftKeyboard();
            popup.setOnEmojiconListener(new EmojiconsPopup.OnEmojiconListener() {
                @Override
                public void onEmojiconsClosed() {
                    buttonEmoji.setSelected(false);
                }

                @Override
                public void onEmojiconClicked(Emojicon emojicon) {
                    message.append(emojicon.getEmoji());
                }

                @Override
                public void onEmojiconBackspaceClicked(View v) {
                    // Synthesizes a soft-keyboard DEL press so the field deletes as it would from
                    // the keyboard's own backspace.
                    KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    message.dispatchKeyEvent(event);
                }
            });

            popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
                @Override
                public void onKeyboardOpen(int keyBoardHeight) {

                }

                @Override
                public void onKeyboardClose() {
                    // Closing the keyboard also dismisses the popup and deselects the emoji
                    // button.
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                    buttonEmoji.setSelected(false);
                }
            });
        }
        message.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i("SendPanel", "focus: " + hasFocus);
                // Reopens the popup on a focus change while the emoji button is still selected but
                // the popup is hidden.
                if (buttonEmoji.isSelected() && !popup.isShowing()) {
                    popup.showAtBottomPending();
                }
            }
        });
    }

    private void sendRecordButtonInteractivityFeedback() {
        sendRecord.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        sendRecord.playSoundEffect(SoundEffectConstants.CLICK);
    }

    /**
     * Whether the text field had focus when the TEXT panel was left, so that returning to TEXT can
     * restore it.
     */
    private boolean wasFocused;

    private void onPanelEnterState(SendPanelState state) {
        switch (state) {
            case TEXT:
                if (wasFocused) {
                    message.requestFocus();
                }
                break;
            case RECORDING_SOUND:
                break;
        }
    }

    private void onPanelLeaveState(SendPanelState state) {
        switch (state) {
            case TEXT:
                // The assignment records the focus; the empty body means nothing else happens.
                if (wasFocused = message.isFocused()) {
                }
                break;
            case RECORDING_SOUND:
                // Shows whatever the shared formatter holds; in the touch flow dispatchStopRecord
                // has already set it to zero, so the label reads 00:00.
                recorderTime.setText(TIMER_TEXT_FORMATTER.format("%M:%S"));
                recorderStatusBias.setBiasX(0);
                // The text watcher leaves the button alone while recording, so any text present is
                // applied here by switching back to send mode.
                if (!TextUtils.isEmpty(message.getText())) {
                    setRightButtonState(SendPanelState.TEXT);
                }
                break;
        }
    }

    private boolean switchPanelState(SendPanelState state) {
        // Only non-TEXT panels are hidden, and the leave hook runs before curState changes so it
        // still sees the old state; returns whether a switch happened.
        if (!curState.equals(state)) {
            if (curState != SendPanelState.TEXT) {
                panelsMap.get(curState).setVisibility(INVISIBLE);
            }
            panelsMap.get(state).setVisibility(VISIBLE);

            onPanelLeaveState(curState);
            onPanelEnterState(state);
            curState = state;

            return true;
        }
        return false;
    }

    /**
     * [0] keeps the press point, and [1] is refilled on every move.
     */
    private final MotionEvent.PointerCoords[] touchCoords = {
            new MotionEvent.PointerCoords(),
            new MotionEvent.PointerCoords(),
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                sendRecordButtonInteractivityFeedback();

                switchPanelState(SendPanelState.RECORDING_SOUND);
                v.setPressed(true);

                event.getPointerCoords(0, touchCoords[0]);
                limitsX[0] = thresholdX - recorderStatusBias.getMeasuredWidth();
                limitsX[1] = sendRecord.getMeasuredWidth();
                limitsY[0] = -sendRecord.getMeasuredHeight();
                limitsY[1] = sendRecord.getMeasuredHeight();
                // For example, with the status right edge at 240 (left 40, width 200), a press at
                // x 60, a bias layout 300 wide and thresholdX 0, limitsX[0] is -300 and biasCoeff
                // = 240 / (60 + 300) ≈ 0.67, so a 90 px drag left shifts the status by about -60.
                biasCoeff = (recorderStatus.getWidth() + recorderStatus.getLeft()) / (touchCoords[0].x - limitsX[0]);
                Log.d(TAG, String.format("Bias coefficient: %f", biasCoeff));
                dispatchStartRecord();
                cancelRecord = false;

                // Returning true keeps the rest of the gesture coming to this listener.
                return true;
            case MotionEvent.ACTION_UP: {
                // A release goes to the shared finish with cancelRecord as it stands, normally
                // false, so the recording is sent.
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (cancelRecord) {
                    return false;
                }
                MotionEvent.PointerCoords coords = touchCoords[1];
                event.getPointerCoords(0, coords);
                // Leaving the button area cancels the recording
                if (limitsY[0] <= coords.y && coords.y <= limitsY[1]) {
                    final float dx = coords.x - touchCoords[0].x;
                    // Only leftward drags move the status; a rightward drag inside the limits
                    // changes nothing.
                    if (dx < 0) {
                        recorderStatusBias.setBiasX(biasCoeff * dx);
                    }
                    if (limitsX[0] < coords.x && coords.x < limitsX[1]) {
                        return true;
                    }
                }
                // Reached when the pointer leaves the vertical band or the horizontal limits.
                cancelRecord = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture cancelled by the system discards the recording.
                if (cancelRecord) {
                    return false;
                }
                cancelRecord = true;
                break;
            default:
                return false;
        }

        // Shared finish for release, out-of-bounds drag and system cancel: stop (sending unless
        // cancelled), unpress, return to the text panel, and repeat the press feedback.
        dispatchStopRecord(cancelRecord);
        v.setPressed(false);
        switchPanelState(SendPanelState.TEXT);
        sendRecordButtonInteractivityFeedback();

        return false;
    }

    private void dispatchStopRecord(boolean cancel) {
        // Cleared first, so a press released before the start sound ends never starts recording,
        // and the cancel sound's completion runs nothing.
        recordTask = null;
        try {
            final AudioRecorder recorder = getRecorder();
            // When nothing is recording, nothing is sent, but the finally block still stops the
            // timer and resets the label.
            if (!recorder.isRecording()) return;
            if (cancel) {
                recorder.cancelRecord();
                playAudio("recorder_cancel.wav");
                return;
            }
            senderCallback.sendAudioMessage(recorder.finishRecord());
        } finally {
            recordTimer.cancel();
            // Resets the shared formatter to zero elapsed so the label reads 00:00.
            TIMER_TEXT_FORMATTER.set(0);
            recorderTime.setText(TIMER_TEXT_FORMATTER.format("%M:%S"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_record: {
                Editable messageEditable = message.getText();
                if (messageEditable != null) {
                    // The field's Editable is handed to the callback as is, and the field is not
                    // cleared here.
                    senderCallback.sendTextMessage(messageEditable);
                }
                break;
            }
            case R.id.button_emoji:
                // Toggles the popup: it opens together with the soft keyboard on the focused
                // field, and a second tap closes it.
                if (!popup.isShowing()) {
                    buttonEmoji.setSelected(true);
                    message.requestFocus();
                    KeyboardHelper.showKeyboard(getContext(), message);
                    popup.showAtBottomPending();
                } else {
                    popup.dismiss();
                    buttonEmoji.setSelected(false);
                }
                break;
            case R.id.text_media:
                senderCallback.onMediaButtonClick();
                break;
        }
    }

    /**
     * Icon per button mode: the TEXT icon for send, the RECORDING_SOUND icon for hold-to-record.
     */
    final HashMap<SendPanelState, Drawable> sendRecordIcons = new HashMap<SendPanelState, Drawable>();

    private void initWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = LayoutInflater.from(context);

        initLayout(inflater);
        sendRecordIcons.put(SendPanelState.RECORDING_SOUND, getResources().getDrawable(R.drawable.ic_send_record_pressed));
        sendRecordIcons.put(SendPanelState.TEXT, getResources().getDrawable(R.drawable.ic_send_record_unpressed));

        TextWatcher messageTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final int length = ((s != null) ? s.length() : 0);
                // forceText keeps send mode even for empty text. While recording, the switch to
                // send mode is left to onPanelLeaveState, but an empty field switches to record
                // mode at once.
                if (length > 0 || forceText) {
                    if (curState != SendPanelState.RECORDING_SOUND) {
                        setRightButtonState(SendPanelState.TEXT);
                    }
                } else {
                    setRightButtonState(SendPanelState.RECORDING_SOUND);
                }
            }
        };
        message.addTextChangedListener(messageTextWatcher);
        media.setOnClickListener(SendPanelView.this);

        // Runs the TEXT hooks once, so wasFocused starts from the field's actual focus.
        onPanelLeaveState(curState);
        onPanelEnterState(curState);

        // Applies the watcher to the initial text so the button starts in the right mode with the
        // right listener.
        messageTextWatcher.afterTextChanged(message.getText());
    }

    /**
     * Exactly one of the click and touch listeners is set, so the button either sends on click or
     * records while held, never both.
     */
    public void setRightButtonState(SendPanelState btnState) {
        switch (btnState) {
            case TEXT:
                sendRecord.setImageDrawable(sendRecordIcons.get(SendPanelState.TEXT));
                sendRecord.setOnClickListener(SendPanelView.this);
                sendRecord.setOnTouchListener(null);
                break;
            case RECORDING_SOUND:
                sendRecord.setImageDrawable(sendRecordIcons.get(SendPanelState.RECORDING_SOUND));
                sendRecord.setOnTouchListener(SendPanelView.this);
                sendRecord.setOnClickListener(null);
                break;
        }
    }

    public EditText getMessageEditText() {
        return message;
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    public void forceCancelRecording() {
        // Cancels without sending, and plays the cancel sound only if a recording was active.
        dispatchStopRecord(true);
    }

    private boolean forceText;
    public void setForceText(boolean forceText) {
        this.forceText = forceText;
        // This can only turn media off: if media is already disabled it stays disabled even when
        // forceText becomes false, while invalidate re-applies media from forceText.
        if (media.isEnabled()) {
            media.setEnabled(!forceText);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        media.setEnabled(!forceText);
        int selection = message.getSelectionStart();
        // Reassigning the same text fires the watcher, so the button mode follows the current
        // forceText; setText resets the cursor, so the saved selection start is restored unless it
        // is -1.
        message.setText(message.getText());
        if (selection > -1) {
            message.setSelection(selection);
        }
    }
}
