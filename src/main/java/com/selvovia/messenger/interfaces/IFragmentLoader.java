/*
 * Replaces or adds fragments, optionally under a tag and with a choice about the back stack.
 */
package com.selvovia.messenger.interfaces;

import android.support.v4.app.Fragment;

/**
 * Shorter replaceFragment overloads leave out the tag or the back-stack flag.
 */
public interface IFragmentLoader {
    void replaceFragment(Fragment fragment);

    void replaceFragment(Fragment fragment, String tag);

    void replaceFragment(Fragment fragment, String tag, boolean addToBackStack);

    void addFragment(Fragment fragment, String tag, boolean addToBackStack);
}
