// Stand-in for com.kyleduo.switchbutton.AnimationController of the SwitchButton library's 1.x API
// (the only release served, 2.1.0, has no AnimationController). Written from the app's
// AnsaSwitchPreference and the SwitchButton stand-in: moves a position frame by frame on the main
// thread, reporting each frame to its OnAnimateListener, until the position is reached or the
// listener stops it.
package com.kyleduo.switchbutton;

import android.os.Handler;
import android.os.Looper;

public class AnimationController {

    public interface OnAnimateListener {
        void onAnimationStart();

        boolean continueAnimating();

        void onFrameUpdate(int frame);

        void onAnimateComplete();
    }

    private static final long FRAME_INTERVAL_MS = 16;
    private static final int FRAMES = 8;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnAnimateListener mOnAnimateListener;
    private boolean mAnimating;
    private int mPosition;
    private int mTo;
    private int mStep;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            if (!mAnimating) {
                return;
            }
            mPosition = mStep > 0 ? Math.min(mPosition + mStep, mTo) : Math.max(mPosition + mStep, mTo);
            mOnAnimateListener.onFrameUpdate(mPosition);
            if (mPosition != mTo && mOnAnimateListener.continueAnimating()) {
                mHandler.postDelayed(this, FRAME_INTERVAL_MS);
            } else {
                mAnimating = false;
                mOnAnimateListener.onAnimateComplete();
            }
        }
    };

    void init(OnAnimateListener onAnimateListener) {
        stopAnimation();
        mOnAnimateListener = onAnimateListener;
    }

    void startAnimation(int from, int to) {
        stopAnimation();
        mPosition = from;
        mTo = to;
        int step = Math.max(1, Math.abs(to - from) / FRAMES);
        mStep = to >= from ? step : -step;
        mAnimating = true;
        mOnAnimateListener.onAnimationStart();
        mHandler.post(mNextFrame);
    }

    void stopAnimation() {
        mAnimating = false;
        mHandler.removeCallbacks(mNextFrame);
    }

    boolean isAnimating() {
        return mAnimating;
    }
}
