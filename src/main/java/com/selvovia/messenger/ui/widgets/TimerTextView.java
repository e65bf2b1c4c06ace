package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.services.OTRService;

import org.jivesoftware.smack.packet.Message;

/**
 * Shows the seconds left before a self-destructing message is deleted. setMessage registers the
 * view with OTRService under the message's packet ID hash; every tick then rewrites the text,
 * and the view unregisters itself when it leaves the window.
 */
public class TimerTextView extends TextView implements OTRService.ITimerChangedListener {

    private Message message;

    public TimerTextView(Context context) {
        super(context);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binds the view to the message's countdown. OTRService does not add the same listener twice,
     * so callers that register the view themselves as well are fine.
     */
    public void setMessage(Message message) {
        this.message = message;
        if (message != null) {
            OTRService.putTimerListener(message.getPacketID().hashCode(), this, message);
        }
    }

    /**
     * Called by OTRService, also from its timer thread. Ticks of any other message are ignored.
     */
    @Override
    public void onTimerChanged(final int hash, final int timer) {
        final Message current = message;
        if (current == null || current.getPacketID().hashCode() != hash) {
            return;
        }
        // Text messages show the bare seconds, as in the chat list; media screens show the
        // timer text.
        final String text = current.isImage() || current.isLocation()
                ? getContext().getString(R.string.timer_text, timer)
                : String.valueOf(timer);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setText(text);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    // The view may have been bound to another message meanwhile.
                    if (message == current) {
                        setText(text);
                    }
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        OTRService.deleteTimerListener(this);
        super.onDetachedFromWindow();
    }
}
