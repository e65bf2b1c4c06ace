/*
 * Base for the app's fragments. On attach it uses the host activity as fragment loader,
 * progress-dialog manager and toolbar source when the host provides them, and forwards its own
 * loader and dialog calls there. It does nothing when the host lacks them. From onCreate to
 * onDestroy it is registered with AnsaService. Each incoming message reaches the overridable
 * handleMessageFromServiceImpl only while isReady holds; otherwise it waits in a queue that
 * onStart replays. Subclasses supply initActionBar, which runs once the view exists, and also get
 * screen tracking on resume and a resource refresh when the locale changes.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.interfaces.IDialogManager;
import com.selvovia.messenger.interfaces.IFragmentLoader;
import com.selvovia.messenger.interfaces.IServiceListener;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used as base fragment of all project fragments.
 * Contains :
 * <ol>
 * <li>Handling Service requests</li>
 * <li>access container activity</li>
 * <li>Loading additional fragments</li>
 * <li>Setting and updating Action bar.</li>
 * </ol>
 */
public abstract class BaseFragment extends Fragment implements IDialogManager, IFragmentLoader, IServiceListener {
    /**
     * Messages received while not ready, kept in arrival order. handleMessageFromService appends
     * to it and onStart drains it.
     */
    private final List<ObjectHolder> lingeredMessagesFromService = new ArrayList<>();
    /**
     * Set in onAttach only when the host implements the interface. Otherwise it stays null and the
     * replace and add methods below do nothing.
     */
    protected IFragmentLoader mFragmentLoader;
    /**
     * Same rule as mFragmentLoader: null for hosts without IDialogManager, which turns the
     * progress-dialog methods into no-ops.
     */
    protected IDialogManager mProgressDialogListener;
    /**
     * Taken from the host only when it is a BaseActivity. It stays null otherwise, so subclasses
     * null-check it before setting insets.
     */
    protected Toolbar toolbar;
    protected View shadow;
    /**
     * True from onActivityCreated until onDetach. Together with isAdded it decides whether a
     * service message is handled now or queued.
     */
    private boolean activityCreated = false;

    /**
     * Method put into class and called for
     * filling the corresponding actionBar
     */
    protected abstract void initActionBar();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IFragmentLoader) {
            mFragmentLoader = (IFragmentLoader) activity;
        }

        if (activity instanceof IDialogManager) {
            mProgressDialogListener = (IDialogManager) activity;
        }

        if (activity instanceof BaseActivity) {
            toolbar = ((BaseActivity) activity).getToolbar();
            shadow = ((BaseActivity) activity).getShadow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance the object survives activity recreation, and onCreate and
        // onDestroy are not called again. The listener registration and queued messages therefore
        // carry over, while onDetach and onActivityCreated toggle readiness.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Paired with removeListener in onDestroy, so the fragment receives service messages for
        // its whole life, including while detached.
        AnsaService.addListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Replays queued messages in arrival order. For example, a queue of (3, a) then (5, b)
        // calls the handler with 3 and then 5.
        for (ObjectHolder holder : lingeredMessagesFromService) {

            // A command of -1 stops delivery and keeps the queued messages
            if (holder.command == -1) {
                return;
            }

            handleMessageFromServiceImpl(holder.command, holder.object);
        }

        // Reached only when the loop found no -1 entry, so the queue is emptied only after a full
        // replay.
        lingeredMessagesFromService.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is the runtime subclass's simple name, so each concrete fragment is
        // reported separately.
        GoogleAnalyticsHelper.trackOnScreenOpen(getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses whose onViewCreated calls super first get initActionBar before the rest of
        // their own setup runs.
        initActionBar();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super ensures no message arrives during or after destruction.
        AnsaService.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the saved state bundle non-empty
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        // Pure delegation to the host. The call is dropped silently when the host is not an
        // IFragmentLoader.
        if (mFragmentLoader != null) {
            mFragmentLoader.replaceFragment(fragment);
        }
    }

    @Override
    public void replaceFragment(Fragment fragment, String tag) {
        if (mFragmentLoader != null) {
            mFragmentLoader.replaceFragment(fragment, tag);
        }
    }

    @Override
    public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        if (mFragmentLoader != null) {
            mFragmentLoader.replaceFragment(fragment, tag, addToBackStack);
        }
    }

    @Override
    public void addFragment(Fragment fragment, String tag, boolean addToBackStack) {
        if (mFragmentLoader != null) {
            mFragmentLoader.addFragment(fragment, tag, addToBackStack);
        }
    }

    @Override
    public void showProgressDialog(String message) {
        // Delegates to the host's dialog manager. The call is ignored when the host does not
        // provide one.
        if (mProgressDialogListener != null) {
            mProgressDialogListener.showProgressDialog(message);
        }
    }

    @Override
    public void showProgressDialog(int resMessage) {
        if (mProgressDialogListener != null) {
            mProgressDialogListener.showProgressDialog(resMessage);
        }
    }

    @Override
    public void hideProgressDialog() {
        if (mProgressDialogListener != null) {
            mProgressDialogListener.hideProgressDialog();
        }
    }

    /**
     * Default implementation of handling messages from service.
     *
     * @param command Command message from {@link AnsaService}
     * @param object  Object attached to message
     * @param <T>     Type of object
     */
    protected <T> void handleMessageFromServiceImpl(int command, T object) {

    }

    protected boolean isReady() {
        // Being added alone is not enough; the host's onActivityCreated must also have passed,
        // which is why both flags are needed.
        return isAdded() && activityCreated;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set after super, so once this returns, messages arriving later are handled directly
        // rather than queued.
        activityCreated = true;
    }

    @Override
    public final <T> void handleMessageFromService(int command, T object) {
        // Declared final so every subclass keeps the queuing rule and overrides only
        // handleMessageFromServiceImpl.
        if (isReady()) {
            handleMessageFromServiceImpl(command, object);
        } else {
            lingeredMessagesFromService.add(new ObjectHolder(command, object));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so messages that arrive while a retained fragment has no activity are queued
        // until the next onActivityCreated.
        activityCreated = false;
    }

    public ActionBar getSupportActionBar() {
        // Returns null before attach or after detach. Otherwise the host must be an
        // ActionBarActivity or the cast throws.
        return getActivity() != null ? ((ActionBarActivity) getActivity()).getSupportActionBar() : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The locales are compared by reference, so an equal Locale held in a different object
        // still triggers the refresh. The new locale is stored, fragment resources are updated,
        // and the options menu is rebuilt to show text in that locale.
        if (AnsaApplication.getCurrentLocale() != newConfig.locale) {
            AnsaApplication.setCurrentLocale(newConfig.locale);

            getResources().updateConfiguration(newConfig, null);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Pairs a command code with its payload so handleMessageFromService can queue both and onStart
     * can replay them.
     */
    public class ObjectHolder<T> {
        private T object;
        private int command;

        public ObjectHolder(int command, T object) {
            this.object = object;
            this.command = command;
        }

    }

}
