/*
 * Stand-in for com.nostra13.universalimageloader.core.listener.PauseOnScrollListener, the package
 * later Universal Image Loader versions (and the customised copy the app was written against) keep
 * this listener in. UIL 1.8.6 has the same listener in core.assist; this class is that one under
 * the new name: it pauses the image loader while a list scrolls (and/or flings) and resumes it when
 * the list stops.
 */
package com.nostra13.universalimageloader.core.listener;

import android.widget.AbsListView.OnScrollListener;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PauseOnScrollListener extends com.nostra13.universalimageloader.core.assist.PauseOnScrollListener {

    public PauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        super(imageLoader, pauseOnScroll, pauseOnFling);
    }

    /**
     * customListener also gets the scroll events.
     */
    public PauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
                                 OnScrollListener customListener) {
        super(imageLoader, pauseOnScroll, pauseOnFling, customListener);
    }
}
