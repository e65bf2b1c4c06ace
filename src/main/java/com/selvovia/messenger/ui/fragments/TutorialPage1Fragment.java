/*
 * Shows a sample message with a ten-second delete countdown. The first call to activate starts the
 * timer. When the count runs out, the message fades away and a system notice fades in and then
 * bounces.
 */
package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.utils.misc.AnimationHelper;
import com.selvovia.messenger.utils.misc.Helper;

public class TutorialPage1Fragment extends TutorialPageFragment {
  /**
   * Seconds left, decremented on each tick. It is never reset, so the countdown runs only once per
   * fragment instance.
   */
  private int countDownTime = 10;
  private TextView expire;
  private View messageHolder;
  private TextView system;
  private Animation bounce;
  private CountDownTimer deleteTimer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bounce = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.tutorial_page_1;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    LetterImageView avatar = (LetterImageView) v.findViewById(R.id.message_avatar);
    TextView date = (TextView) v.findViewById(R.id.message_date);

    // Resolves the same R.id.deleteTimer view that the base class fills in activate, so both write
    // to one label.
    expire = (TextView) v.findViewById(R.id.deleteTimer);
    messageHolder = v.findViewById(R.id.message_holder);
    system = (TextView) v.findViewById(R.id.message_system);

    system.setVisibility(View.GONE);
    avatar.setLetter('M');
    avatar.setShapeColor(getResources().getColor(R.color.ANSA_GREEN_1));
    expire.setText(getString(R.string.message_delete_timeout, 10));
    date.setText(Helper.getTime(getActivity(), System.currentTimeMillis()));
  }

  @Override
  public void activate() {
    super.activate();
    // Returns early so that selecting the page again does not start a second timer.
    if (deleteTimer != null) {
      return;
    }
    // Counts down once per second and removes the sample message when it expires
    deleteTimer = new CountDownTimer(2 * countDownTime * 1000, 1000) {
      @Override
      public void onTick(long l) {
        // Ticks that arrive while the fragment is detached are skipped and do not use up the
        // count.
        if (isAdded()) {
          countDownTime--;
          // Starting from 10, the ticks show 10, 9, ..., 1. The eleventh tick drives the count to
          // -1, which fades the message out and stops the timer.
          if (countDownTime == -1) {
            complete();
            cancel();
          } else {
            expire.setText(String.valueOf(countDownTime + 1));
          }
        }
      }

      @Override
      public void onFinish() {
      }
    };
    deleteTimer.start();
  }

  private void complete() {
    AnimationHelper.fadeOut(getActivity(), messageHolder, 200, new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        startBounce();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  private void startBounce() {
    AnimationHelper.fadeIn(getActivity(), system, 200, new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        system.startAnimation(bounce);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }
}
