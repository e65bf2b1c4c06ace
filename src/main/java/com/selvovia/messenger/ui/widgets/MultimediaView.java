/*
 * Displays a message attachment as either a generic panel or an audio player, and forwards play,
 * pause and seek gestures to a pluggable AudioPlayback. setWidgetSide inflates the left or right
 * layout into the frame and caches each inflated root. initWidgetLayout then rebinds the panel and
 * control references to the active root. multimediaMode picks which of the two panels is visible.
 * The seek bar and play checkbox hold the playback state, which the owner updates through
 * setMaxProgress, onProgressChanged, setIsPlaying and seekTo.
 */
package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvovia.messenger.R;

import org.jivesoftware.smack.packet.Message;

public class MultimediaView extends FrameLayout {
    /**
     * Callbacks the owner implements to drive real audio; every progress value passed comes from
     * the seek bar, from seekTo, or is zero.
     */
    public interface AudioPlayback {
        void play(MultimediaView mmw, Message m, long progress);
        void pause(MultimediaView mmw);
        void seekTo(MultimediaView mmw, Message m, long progress);
    }
    /**
     * No-op playback used until an owner is set, so the listeners can call audioPlayback without
     * null checks.
     */
    private static final AudioPlayback AUDIO_PLAYBACK_STUB = new AudioPlayback() {
        @Override
        public void play(MultimediaView mmw, Message m, long progress) {
        }

        @Override
        public void pause(MultimediaView mmw) {
        }

        @Override
        public void seekTo(MultimediaView mmw, Message m, long progress) {
        }
    };

    /**
     * Passed back with every AudioPlayback call; null until setMessage is called.
     */
    private Message message;
    private AudioPlayback audioPlayback = AUDIO_PLAYBACK_STUB;
    /**
     * Index 0 holds the generic panel and index 1 the audio panel; multimediaMode indexes this
     * array.
     */
    private final View[] multimediaPanels = new View[2];
    /**
     * 0 selects the left layout and 1 the right; the value also indexes widgetRoot.
     */
    private int widgetSide;
    private int multimediaMode;
    private IconView icon;
    private TextView panelOtherTitle;
    private CheckBox panelAudioPlayback;
    private SeekBar panelAudioSeek;
    /**
     * The checkbox has already toggled when the click arrives, so checked means the user asked to
     * play; play is always sent position 0, not the seek bar's position.
     */
    private final OnClickListener playbackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (panelAudioPlayback.isChecked()) {
                audioPlayback.play(MultimediaView.this, message, 0);
            } else {
                audioPlayback.pause(MultimediaView.this);
            }
        }
    };

    /**
     * One inflated root per side, kept so that switching back to a side reuses its views instead
     * of inflating again.
     */
    private final View[] widgetRoot = {null, null};

    public MultimediaView(Context context) {
        super(context);
        initWidget(context, null);
    }

    public MultimediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidget(context, attrs);
    }

    public MultimediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidget(context, attrs);
    }

    /**
     * The seek bar works in int, so the long is narrowed by the cast.
     */
    public void setMaxProgress(long max) {
        Log.i(MultimediaView.class.getSimpleName(), "max: " + max);
        panelAudioSeek.setMax((int)max);
    }
    public void onProgressChanged(long value) {
        Log.i(MultimediaView.class.getSimpleName(), "progress: " + value);
        panelAudioSeek.setProgress((int)value);
    }

    /**
     * setChecked does not fire the checkbox click listener, and seekTo with false skips play, so a
     * reset notifies AudioPlayback of nothing.
     */
    public void resetPlaybackState() {
        setIsPlaying(false);
        setMaxProgress(100);
        seekTo(0, false);
    }

    public long getMaxProgress() {
        return panelAudioSeek.getMax();
    }

    public long getCurrentProgress() {
        return panelAudioSeek.getProgress();
    }

    public Message getMessage() {
        return message;
    }

    public void setAudioPlayback(AudioPlayback audioPlayback) {
        // Passing null restores the no-op stub.
        this.audioPlayback = (audioPlayback == null) ? AUDIO_PLAYBACK_STUB : audioPlayback;
    }

    private void onWidgetLeaveMode(int mode) {
        multimediaPanels[mode].setVisibility(GONE);
    }

    private void onWidgetEnterMode(int mode) {
        multimediaPanels[mode].setVisibility(VISIBLE);
    }

    /**
     * Hides the old panel before recording the new mode and showing its panel.
     */
    private void switchMultimediaPanel(int panelMode) {
        onWidgetLeaveMode(multimediaMode);
        multimediaMode = panelMode;
        onWidgetEnterMode(panelMode);
    }

    public int getMultimediaMode() {
        return multimediaMode;
    }

    public void setMultimediaMode(int panelMode) {
        if (multimediaMode != panelMode)
            switchMultimediaPanel(panelMode);
    }

    public void setIcon(int resId) {
        icon.setBackgroundResource(resId);
    }

    /**
     * Runs after each layout swap because the controls live inside the inflated root, and the old
     * references still point at the removed one.
     */
    private void initWidgetLayout() {
        multimediaPanels[0] = findViewById(R.id.panel_other);
        multimediaPanels[1] = findViewById(R.id.panel_audio);

        icon = (IconView) findViewById(R.id.icon_image);
        panelOtherTitle = (TextView) findViewById(R.id.panel_other_title);
        panelAudioSeek = (SeekBar) findViewById(R.id.panel_audio_seek);
        panelAudioPlayback = (CheckBox) findViewById(R.id.panel_audio_playback);

        panelAudioPlayback.setOnClickListener(playbackListener);
        panelAudioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress from onProgressChanged and seekTo reports fromUser
                // false, so the owner's own updates do not echo back as seeks.
                if (fromUser) {
                    audioPlayback.seekTo(MultimediaView.this, message, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private static void setEnabledViewTree(ViewGroup viewGroup, boolean enabled) {
        final int imax = viewGroup.getChildCount();
        for (int i = 0; i < imax; i++) {
            View child = viewGroup.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setEnabledViewTree((ViewGroup)child, enabled);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the descendants change: super.setEnabled is not called, so the frame's own enabled
        // flag stays as it was.
        setEnabledViewTree(this, enabled);
    }

    public int getWidgetSide() {
        return widgetSide;
    }

    public void setWidgetSide(int widgetSide) {
        if (this.widgetSide != widgetSide) {
            // The current side's root is taken before widgetSide is overwritten, so it can be
            // removed below; only 0 and 1 are accepted.
            View widgetRoot = this.widgetRoot[this.widgetSide];
            int layoutResId;
            this.widgetSide = widgetSide;
            switch (widgetSide) {
                case 0:
                    layoutResId = R.layout.widget_multimedia_left;
                    break;
                case 1:
                    layoutResId = R.layout.widget_multimedia_right;
                    break;
                default:
                    throw new Error("Didn't You see the magic constant up there?!");
            }

            if (widgetRoot != null) {
                removeView(widgetRoot);
            }

            // Reuses the cached root or inflates with attachToRoot false, so the addView below
            // attaches it exactly once.
            if ((widgetRoot = this.widgetRoot[this.widgetSide]) == null) {
                widgetRoot = (this.widgetRoot[widgetSide] =
                        LayoutInflater.from(getContext()).inflate(layoutResId, MultimediaView.this, false));
            }

            addView(widgetRoot);
            initWidgetLayout();
        }
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    private void initWidget(Context context, AttributeSet attrs) {
        int widgetSide = 0;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultimediaView);
            widgetSide = typedArray.getInt(R.styleable.MultimediaView_widget_side, widgetSide);
            typedArray.recycle();
        }

        // Seeds widgetSide with the opposite side so setWidgetSide sees a change and does the
        // first inflation: for side 0, 2 - 0 - 1 = 1, and setWidgetSide(0) then inflates the left
        // layout with nothing to remove.
        this.widgetSide = widgetRoot.length - widgetSide - 1;

        setWidgetSide(widgetSide);

        // Same trick for the panels: mode 0 becomes 1, so setMultimediaMode(0) hides panel 1 and
        // shows panel 0.
        multimediaMode = multimediaPanels.length - multimediaMode - 1;
        setMultimediaMode(0);
    }

    public void setIsPlaying(boolean isPlaying) {
        panelAudioPlayback.setChecked(isPlaying);
    }

    public void seekTo(long seekTo, boolean playAfter) {
        // This change reports fromUser false, so it never reaches AudioPlayback.seekTo; only
        // playAfter calls play, with the position narrowed to int.
        panelAudioSeek.setProgress((int)seekTo);
        if (playAfter) {
            audioPlayback.play(this, message, (int)seekTo);
        }
    }
}
