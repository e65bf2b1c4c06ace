/*
 * Base for the account edit screens. It puts a save item in the options menu that calls the
 * subclass's submit, and it provides helpers that show or hide an error label under a field.
 */
package com.selvovia.messenger.ui.fragments;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.utils.misc.AnimationHelper;

public abstract class ChangeFragment extends BaseFragment implements IBackPressable {
    /**
     * The text is always replaced, but the 200 ms fade-in runs only when the fragment is attached
     * and the label is not yet visible, so repeated errors just swap the text.
     */
    protected void showError(TextView errorField, String message) {
        errorField.setText(message);
        if (isAdded() && errorField.getVisibility() != View.VISIBLE)
            AnimationHelper.fadeIn(getActivity(), errorField, 200);
    }

    /**
     * Does nothing when detached or already gone. animate chooses a 200 ms fade-out over an
     * instant hide.
     */
    protected void hideError(TextView errorField, boolean animate) {
        if (isAdded() && errorField.getVisibility() != View.GONE) {
            if (animate)
                AnimationHelper.fadeOut(getActivity(), errorField, 200);
            else
                errorField.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_next, menu);
        MenuItem nextItem = menu.findItem(R.id.menu_next);
        nextItem.setIcon(R.drawable.ic_check);
        nextItem.setTitle(R.string.save);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the save item is handled here; any other item goes to the parent class.
        if (item.getItemId() == R.id.menu_next) {
            submit();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    protected abstract void submit();
}
