/*
 * Runs a three-page tutorial that moves forward only through the menu's done item and then closes.
 * The adapter supplies the page fragments. The page-change listener records the index, rebuilds
 * the menu and activates the page now shown. Pressing done on the first page starts a contact
 * sync. If that sync is still running when the tutorial ends, a progress dialog stays up until the
 * synchronizer listener finishes the activity.
 */
package com.selvovia.messenger.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.widgets.NotSwipeableViewPager;
import com.selvovia.messenger.utils.misc.PhoneBookSynchronizer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smackx.packet.VCard;

public class TutorialFragment extends BaseFragment implements IBackPressable {
  private NotSwipeableViewPager pager;
  private TutorialAdapter adapter;
  private int currentPage;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
    getSupportActionBar().show();
    assert v != null;
    pager = (NotSwipeableViewPager) v.findViewById(R.id.pager);
    pager.setEnabled(false);
    adapter = new TutorialAdapter(getActivity().getSupportFragmentManager());

    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int i) {
        currentPage = i;
        // Rebuilds the menu so onCreateOptionsMenu can restyle the done item when the last page is
        // reached.
        getActivity().supportInvalidateOptionsMenu();
        // The list holds the instances the adapter actually attached (see instantiateItem), so
        // activate reaches the page on screen.
        adapter.fragments.get(i).activate();
      }
    });
    // onPageSelected does not fire for the starting page. So page 0 is flagged in its arguments
    // instead, and it activates itself when its view is built.
    adapter.fragments.get(0).setActivated(true);
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  protected void initActionBar() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(null);
    actionBar.setDisplayHomeAsUpEnabled(false);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.tutorial, menu);
    // adapter.getCount() - 1 is 2, so only the third page gets the done icon and title.
    if (currentPage == adapter.getCount() - 1) {
      menu.findItem(R.id.menu_item_done).setIcon(R.drawable.ic_done).setTitle(R.string.tutorial_done);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retval = true;
    if (item.getItemId() == R.id.menu_item_done) {
      if (pager.getCurrentItem() == 0) {
        // Starts the sync with no listener, so a later exit may find it still ongoing.
        AnsaApplication.getUserPreferences().edit().putBoolean("is_address_book_connected", false).apply();
        PhoneBookSynchronizer.getInstance().synchronizeContacts(getActivity(), null);
      }
      // Compares the index with pager.getChildCount(), the number of page views the pager holds.
      // Below it, the pager moves on one page; otherwise the tutorial ends.
      if (pager.getCurrentItem() < pager.getChildCount()) {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Log.d("PhoneSync", "Changed");
      } else {
        if (PhoneBookSynchronizer.getInstance().isOngoing()) {
          // Wait for the running contact sync before leaving the tutorial
          showProgressDialog(getResources().getString(R.string.contact_list_pulling));
          // Passing the synchronizer registers it, so onContactsSynchronized later hides the
          // dialog and finishes the activity.
          PhoneBookSynchronizer.getInstance().synchronizeContacts(getActivity(), synchronizer);
        } else {
          if (getActivity() instanceof LoginActivity) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("after_registration", true);
            startActivity(intent);
          }
          getActivity().finish();
        }
      }
    } else {
      retval = super.onOptionsItemSelected(item);
    }
    return retval;
  }

  @Override
  public boolean onBackPressed() {
    return true;
  }

  @Override
  public void onDestroy() {
    // Unregisters the listener, because its callback calls getActivity().finish() and would fail
    // once the fragment is gone.
    PhoneBookSynchronizer.getInstance().removeListener(synchronizer);
    super.onDestroy();
  }

  static class TutorialAdapter extends FragmentPagerAdapter {
    private final List<TutorialPageFragment> fragments = Arrays.asList(
      TutorialPageFragment.instance(0),
      TutorialPageFragment.instance(1),
      TutorialPageFragment.instance(2)
    );

    public TutorialAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int i) {
      return fragments.get(i);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // super.instantiateItem can return a fragment the FragmentManager already holds, for example
      // after recreation, instead of the one from getItem. Storing it keeps fragments pointing at
      // the attached page.
      TutorialPageFragment page = (TutorialPageFragment) super.instantiateItem(container, position);
      fragments.set(position, page);
      return page;
    }

    @Override
    public int getCount() {
      return fragments.size();
    }
  }

  /**
   * Follows the same exit path as the no-sync case, then unregisters itself so it runs only once.
   */
  private PhoneBookSynchronizer.ISynchronizeListener synchronizer = new PhoneBookSynchronizer.ISynchronizeListener() {
    @Override
    public void onContactsSynchronized(Collection<VCard> added, Collection<VCard> removed) {
      if (getActivity() instanceof LoginActivity) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("after_registration", true);
        startActivity(intent);
      }
      hideProgressDialog();
      getActivity().finish();
      PhoneBookSynchronizer.getInstance().removeListener(this);

    }
  };
}
