package com.selvovia.messenger.utils.misc;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that first offers a tapped link to a listener. Links the listener does not take
 * are opened as usual.
 */
public class DispatchableLinkMovement extends LinkMovementMethod {

    public interface OnUrlSelectedListener {
        /**
         * @return true when the url was handled
         */
        boolean dispatchUrlSelected(String url);
    }

    private static DispatchableLinkMovement sInstance;

    private OnUrlSelectedListener onUrlSelectedListener;

    public static DispatchableLinkMovement getInstance() {
        if (sInstance == null) {
            sInstance = new DispatchableLinkMovement();
        }
        return sInstance;
    }

    public void setOnUrlSelectedListener(OnUrlSelectedListener onUrlSelectedListener) {
        this.onUrlSelectedListener = onUrlSelectedListener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onUrlSelectedListener != null) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                if (links.length != 0 && onUrlSelectedListener.dispatchUrlSelected(links[0].getURL())) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
