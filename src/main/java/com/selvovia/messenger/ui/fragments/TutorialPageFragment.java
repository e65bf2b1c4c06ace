/*
 * Base class for the three tutorial pages. instance picks the subclass and stores the page index
 * in its arguments. onCreateView inflates the subclass layout and binds the shared views. activate
 * sets the title, message, timer label and OTR switch for that index, and subclasses extend it
 * with their own animations.
 */
package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.widgets.TrickySwitchButton;

public abstract class TutorialPageFragment extends Fragment {
  protected TrickySwitchButton otrSwitch;
  protected View otrHolder;
  protected ImageButton btnSyncDelete;

  private TextView timerText;
  private TextView message;
  private int page;

  // Per page: action bar title and message text
  private static final int[][] TEXTS = new int[][]{
    {R.string.tutorial_page_1, R.string.conference_stage_1},
    {R.string.tutorial_page_2, R.string.conference_stage_2},
    {R.string.tutorial_page_3, R.string.conference_stage_3}
  };

  /**
   * Index 1 gives page two, 2 gives page three, and any other value gives page one. activate
   * indexes TEXTS with the stored index, so only 0 to 2 work.
   */
  public static TutorialPageFragment instance(int page) {
    TutorialPageFragment fragment;
    switch (page) {
      case 1:
        fragment = new TutorialPage2Fragment();
        break;
      case 2:
        fragment = new TutorialPage3Fragment();
        break;
      default:
        fragment = new TutorialPage1Fragment();
    }
    Bundle args = new Bundle();
    args.putInt("page_key", page);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Writes into the arguments bundle, so it must follow setArguments, as in instance. onCreateView
   * reads the flag.
   */
  public void setActivated(boolean isActivated) {
    getArguments().putBoolean("isActivated", isActivated);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      page = getArguments().getInt("page_key", 0);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(getLayoutId(), container, false);
    timerText = (TextView) v.findViewById(R.id.deleteTimer);
    otrSwitch = (TrickySwitchButton) v.findViewById(R.id.otrSwitch);
    message = (TextView) v.findViewById(R.id.message_text);
    otrHolder = v.findViewById(R.id.otr_holder);
    btnSyncDelete = ((ImageButton) v.findViewById(R.id.btnSyncDelete));
    // A page marked activated before its view existed runs activate here, once its views are
    // bound.
    if (getArguments().getBoolean("isActivated", false)) {
      activate();
    }
    return v;
  }

  public void activate() {
    // Skipped while detached. The host must be a BaseActivity for the cast below.
    if (isAdded()) {
      ((BaseActivity) getActivity()).getSupportActionBar().setTitle(TEXTS[page][0]);
      message.setText(TEXTS[page][1]);
      // Page 0 shows a 10 second timeout; pages 1 and 2 show 30.
      timerText.setText(getString(R.string.message_delete_timeout, page == 0 ? 10 : 30));
      // Pages 0 and 1 start with the switch on. Only page 1 lets the user change it; the other
      // pages lock it.
      if (page == 0 || page == 1) {
        otrSwitch.setChecked(true);
      }
      if (page == 1) {
        otrSwitch.setEnabled(true);
      } else {
        otrSwitch.setEnabled(false);
      }
    }
  }

  protected abstract int getLayoutId();
}
