/*
 * Shows a short-lived banner for a contact, with an avatar and a composing or error text, inside
 * the host's root view. The constructor inflates the banner hidden and attaches it; show fills it,
 * cancels any pending auto-hide, animates it in and, once that animation ends, schedules hide
 * three seconds later on a shared executor. hide clears the jid and animates the banner out on the
 * view's thread. A click forwards the jid to the host and, if an auto-hide is still pending,
 * cancels it and hides at once.
 */
package com.selvovia.messenger.ui.misc;

import android.content.Context;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.utils.misc.AnimationHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LocalNotificationHelper {

    /**
     * Callbacks the banner needs from its owner; onShowing can stop a show by returning false, and
     * a null root view leaves the banner unattached.
     */
    public interface Host {
        boolean onShowing(String jid);
        void onLocalNotificationClicked(String jid);
        ViewGroup getRootView();
        ImageLoader getImageLoader();
    }

    private static final String TAG = LocalNotificationHelper.class.getSimpleName();

    private final Context context;
    /**
     * Held weakly so the banner does not keep its host alive; show and clicks do nothing once the
     * host has been collected.
     */
    private final WeakReference<Host> hostRef;

    /**
     * Pending auto-hide task; null when none is scheduled and again after the hide animation ends,
     * which makes later clicks skip the immediate hide.
     */
    private ScheduledFuture lastFuture;
    private View view;
    private LetterImageView avatar;
    private TextView text;

    private String jid;
    /**
     * True only while the hide animation runs, so clicks in that window are ignored.
     */
    private boolean isHiding = false;

    public LocalNotificationHelper(Context context, Host host, boolean addNotificationMargin) {
        ViewGroup rootView = host.getRootView();
        view = LayoutInflater.from(context).inflate(R.layout.other_error_message, rootView, false);
        assert view != null;

        if (addNotificationMargin) {
            // The cast relies on the layout params generated from rootView during inflation; the
            // banner is pushed down by the notification bar height dimension.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            assert params != null;
            params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.notification_bar_height), 0, 0);
        }

        view.setVisibility(View.GONE);
        avatar = (LetterImageView) view.findViewById(R.id.avatar);
        text = (TextView) view.findViewById(R.id.text);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Host host = hostRef.get();
                if (host != null && !isHiding) {
                    host.onLocalNotificationClicked(jid);
                    if (lastFuture != null) {
                        lastFuture.cancel(true);
                        lastFuture = null;
                        hide();
                    }
                }
            }
        });

        if (rootView != null) {
            rootView.addView(view);
        }

        this.hostRef = new WeakReference<>(host);
        this.context = context;
    }

    public void show(String jid, boolean errorMessage) {
        Host host = hostRef.get();
        if (host != null && host.onShowing(jid)) {
            this.jid = jid;
            String shortJid = Helper.getShortJid(jid);

            // Requires a non-empty short jid, since its first character, upper-cased, is set as
            // the avatar letter.
            avatar.setLetter(shortJid.toUpperCase().charAt(0));
            host.getImageLoader().displayImage(AnsaApplication.getAvatarUriFor(shortJid), avatar);

            if (errorMessage) {
                text.setText(context.getString(R.string.other_error_message, shortJid));
            } else {
                text.setText(context.getString(R.string.other_composing_message, shortJid));
            }

            // Cancelling the previous timer keeps an earlier show from hiding this newer banner
            // early.
            if (lastFuture != null) {
                lastFuture.cancel(true);
            }

            AnimationHelper.animate(context, view, R.anim.notification_bar_show, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // auto-hide the notification after it has been shown for a while
                    lastFuture = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new PriorityRunnable(Process.THREAD_PRIORITY_DISPLAY) {
                        @Override
                        public void runImpl() {
                            hide();
                        }
                    }, 3, TimeUnit.SECONDS);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    public void hide() {
        jid = null;
        // hide runs from the scheduled executor as well as from the click handler, so the
        // animation and visibility change are posted to the view's thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                AnimationHelper.animate(context, view, R.anim.notification_bar_hide, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isHiding = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                        lastFuture = null;
                        isHiding = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }
}
