/*
 * Teaches deleting a message. A long press on the sample message slides it down and shows a delete
 * button with a bouncing hint. Tapping that button fades the message out, changes its text, and
 * slides it back up while it fades in. otrHolder and btnSyncDelete come from the base class's
 * onCreateView, which runs before onViewCreated binds the rest.
 */
package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.utils.misc.AnimationHelper;
import com.selvovia.messenger.utils.misc.Helper;

public class TutorialPage3Fragment extends TutorialPageFragment {
  private View tapMe;
  private Animation bounce;

  private TextView message;
  private View messageHolder;
  private View tapMeDelete;
  private float messageSlideOffset;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bounce = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
    // A pixel value used both for the downward slide and as the start of the return slide, so the
    // two moves mirror each other.
    messageSlideOffset = getResources().getDimension(R.dimen.message_slide);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.tutorial_page_3;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    LetterImageView avatar = (LetterImageView) v.findViewById(R.id.message_avatar);
    TextView date = (TextView) v.findViewById(R.id.message_date);
    tapMe = v.findViewById(R.id.tap_me);
    tapMeDelete = v.findViewById(R.id.tap_me_delete);
    messageHolder = v.findViewById(R.id.message_holder);
    message = (TextView) v.findViewById(R.id.message_text);

    // The delete hint stays hidden until the long press, while the first tap hint bounces right
    // away.
    tapMeDelete.setVisibility(View.GONE);

    avatar.setLetter('M');
    avatar.setShapeColor(getResources().getColor(R.color.ANSA_GREEN_1));
    date.setText(Helper.getTime(getActivity(), System.currentTimeMillis()));
    tapMe.startAnimation(bounce);

    // The click puts the OTR holder back and hides the delete button, undoing the swap made by the
    // long press. It then starts hiding the message.
    btnSyncDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        otrHolder.setVisibility(View.VISIBLE);
        btnSyncDelete.setVisibility(View.GONE);
        hideMessage();
      }
    });
    messageHolder.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        AnimationHelper.fadeOut(getActivity(), tapMe, 200);
        otrHolder.setVisibility(View.GONE);
        btnSyncDelete.setVisibility(View.VISIBLE);
        showTapMe();
        return true;
      }
    });
  }

  private void showTapMe() {
    // fillAfter keeps the message at the slide offset after 200 ms. The long-click listener is
    // dropped so the slide happens only once.
    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, messageSlideOffset);
    translateAnimation.setDuration(200);
    translateAnimation.setFillAfter(true);
    messageHolder.startAnimation(translateAnimation);
    messageHolder.setOnLongClickListener(null);
    // The delete hint fades in over 200 ms and only then starts bouncing.
    AnimationHelper.fadeIn(getActivity(), tapMeDelete, 200, new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        tapMeDelete.startAnimation(bounce);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  private void hideMessage() {
    AnimationHelper.fadeOut(getActivity(), messageHolder, 200, new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The text is changed while the holder is faded out, so the change is not seen until the
        // holder returns.
        message.setText(R.string.conference_stage_6);
        showMessage();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  private void showMessage() {
    // The delete hint fades out as the message returns, since the button it points to is already
    // hidden.
    AnimationHelper.fadeOut(getActivity(), tapMeDelete, 200);


    // Both parts share a 200 ms duration and one interpolator: the message slides from the slide
    // offset back to 0 while its opacity goes from 0 to 1, and fillAfter keeps the end state.
    AnimationSet animation = new AnimationSet(true);
    // Starts at messageSlideOffset, where the fillAfter in showTapMe left the holder, and ends at
    // 0, its laid-out position.
    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, messageSlideOffset, 0);
    AlphaAnimation alphaInAnimation = new AlphaAnimation(0, 1);
    animation.addAnimation(alphaInAnimation);
    animation.addAnimation(translateAnimation);
    animation.setDuration(200);
    animation.setFillAfter(true);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // Sets the holder VISIBLE as the animation begins, so it is drawn during the fade-in.
        messageHolder.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    messageHolder.startAnimation(animation);
  }
}
