/*
 * Teaches turning OTR off. The sample message starts hidden under a bouncing tap hint. When the
 * user switches OTR off, the hint fades away and the timestamped message and system notice fade
 * in.
 */
package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.utils.misc.AnimationHelper;
import com.selvovia.messenger.utils.misc.Helper;

public class TutorialPage2Fragment extends TutorialPageFragment {
  private View tapMe;
  private Animation bounce;
  private TextView date;
  private View messageHolder;

  private TextView system;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bounce = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.tutorial_page_2;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    LetterImageView avatar = (LetterImageView) v.findViewById(R.id.message_avatar);
    date = (TextView) v.findViewById(R.id.message_date);
    tapMe = v.findViewById(R.id.tap_me);

    messageHolder = v.findViewById(R.id.message_holder);
    system = (TextView) v.findViewById(R.id.message_system);

    system.setVisibility(View.GONE);
    // Both stay GONE until the switch is turned off; the fade-ins in onAnimationEnd reveal them.
    messageHolder.setVisibility(View.GONE);
    avatar.setLetter('M');
    avatar.setShapeColor(getResources().getColor(R.color.ANSA_GREEN_1));
    // The hint starts bouncing as soon as the view is built, before the page is activated.
    tapMe.startAnimation(bounce);
  }

  @Override
  public void activate() {
    super.activate();
    // Set after super.activate has turned the switch on and enabled it. Each activation replaces
    // the previous listener.
    if(otrSwitch != null) {
      otrSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          // React only when the user switches OTR off
          if (!b) {
            // Clearing the flag and disabling the switch make the reveal run only once.
            if (otrSwitch.isUserTriggered()) {
              otrSwitch.setUserTriggered(false);
              otrSwitch.setEnabled(false);

              AnimationHelper.fadeOut(getActivity(), tapMe, 200, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                  // The date is stamped when the message appears, not when the view was built.
                  date.setText(Helper.getTime(getActivity(), System.currentTimeMillis()));
                  AnimationHelper.fadeIn(getActivity(), system, 200);
                  AnimationHelper.fadeIn(getActivity(), messageHolder, 200);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
              });


            }
          }
        }
      });
    }
  }
}
