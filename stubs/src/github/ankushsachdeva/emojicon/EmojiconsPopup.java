// Stand-in for github.ankushsachdeva.emojicon.EmojiconsPopup (the emojicon library, served by no
// registry). Written from the app's caller SendPanelView: a popup at the bottom of the activity's
// window, in the place of the soft keyboard, with a grid of a few emoji and a backspace key. It
// watches the window's visible frame to tell when the soft keyboard opens or closes and takes the
// keyboard's height.
package github.ankushsachdeva.emojicon;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

    public interface OnEmojiconListener {
        void onEmojiconsClosed();

        void onEmojiconClicked(Emojicon emojicon);

        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    private static final int[] EMOJI = {
            0x1F600, 0x1F602, 0x1F609, 0x1F60A, 0x1F60D, 0x1F618, 0x1F60E, 0x1F62E,
            0x1F622, 0x1F621, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x2764, 0x1F525};
    private static final int COLUMNS = 8;
    private static final int DEFAULT_HEIGHT_DP = 220;
    /** A visible frame this much shorter than the window means the soft keyboard is open. */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;
    /** How long showAtBottomPending waits for the soft keyboard before showing anyway. */
    private static final long KEYBOARD_WAIT_MS = 500;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnEmojiconListener mOnEmojiconListener;
    private OnSoftKeyboardOpenCloseListener mOnSoftKeyboardOpenCloseListener;
    private boolean mKeyboardOpen;
    private boolean mPendingOpen;

    public EmojiconsPopup(Context context) {
        super(context);
        mContext = context;
        setContentView(createView());
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(dp(DEFAULT_HEIGHT_DP));
        setBackgroundDrawable(new ColorDrawable(Color.rgb(236, 239, 241)));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mOnEmojiconListener != null) {
                    mOnEmojiconListener.onEmojiconsClosed();
                }
            }
        });
    }

    private View createView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView backspace = new TextView(mContext);
        backspace.setText("\u232B");
        backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        backspace.setPadding(dp(16), dp(8), dp(16), dp(8));
        backspace.setGravity(Gravity.END);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEmojiconListener != null) {
                    mOnEmojiconListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        layout.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        GridLayout grid = new GridLayout(mContext);
        grid.setColumnCount(COLUMNS);
        for (int codePoint : EMOJI) {
            final Emojicon emojicon = Emojicon.fromCodePoint(codePoint);
            TextView cell = new TextView(mContext);
            cell.setText(emojicon.getEmoji());
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(4), dp(4), dp(4), dp(4));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnEmojiconListener != null) {
                        mOnEmojiconListener.onEmojiconClicked(emojicon);
                    }
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.width = 0;
            grid.addView(cell, params);
        }
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private int dp(int value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The root view of the activity window this popup is shown over.
     */
    private View getRootView() {
        Context context = mContext;
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            throw new IllegalStateException("EmojiconsPopup needs an activity's context");
        }
        return ((Activity) context).getWindow().getDecorView().getRootView();
    }

    /**
     * Follows the soft keyboard from now on: the popup takes the keyboard's height, a pending show
     * happens when the keyboard opens, and the open/close listener hears of each change.
     */
    public void setSizeForSoftKeyboard() {
        final View rootView = getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int keyboardHeight = rootView.getHeight() - r.bottom;
                if (keyboardHeight > dp(KEYBOARD_MIN_HEIGHT_DP)) {
                    setHeight(keyboardHeight);
                    if (!mKeyboardOpen) {
                        mKeyboardOpen = true;
                        if (mOnSoftKeyboardOpenCloseListener != null) {
                            mOnSoftKeyboardOpenCloseListener.onKeyboardOpen(keyboardHeight);
                        }
                    }
                    if (mPendingOpen) {
                        showAtBottom();
                    }
                } else if (mKeyboardOpen) {
                    mKeyboardOpen = false;
                    if (mOnSoftKeyboardOpenCloseListener != null) {
                        mOnSoftKeyboardOpenCloseListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    public void setOnEmojiconListener(OnEmojiconListener listener) {
        mOnEmojiconListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        mOnSoftKeyboardOpenCloseListener = listener;
    }

    /**
     * Shows the popup over the soft keyboard once it is open. If no soft keyboard opens soon (a
     * device without one), the popup shows anyway with its own height.
     */
    public void showAtBottomPending() {
        if (mKeyboardOpen) {
            showAtBottom();
            return;
        }
        mPendingOpen = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPendingOpen) {
                    showAtBottom();
                }
            }
        }, KEYBOARD_WAIT_MS);
    }

    private void showAtBottom() {
        mPendingOpen = false;
        View rootView = getRootView();
        // The window may have gone while the show was pending.
        if (!isShowing() && rootView.getWindowToken() != null) {
            showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }
}
