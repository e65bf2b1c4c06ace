/*
 * Variant used in the tutorial that does not start a sync when its view is created and shows
 * loading state only by changing the empty text, without swapping views.
 */
package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.selvovia.messenger.R;

public class ConnectAddressBookTutorialFragment extends ConnectAddressBookFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // no manual sync here
    }

    @Override
    protected void showLoadingProgressBar()
    {
        emptyView.setText(R.string.refreshing);
    }

    @Override
    protected void hideLoadingProgressBar()
    {
        emptyView.setText(R.string.no_connections);
    }
}
