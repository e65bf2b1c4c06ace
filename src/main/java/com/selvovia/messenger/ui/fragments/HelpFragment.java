/*
 * Shows either the bundled terms page or the bundled privacy page in a WebView. The arguments
 * built by instance pick the page when the view is created, and an options menu item switches
 * between the two.
 */
package com.selvovia.messenger.ui.fragments;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selvovia.messenger.R;

public class HelpFragment extends BaseFragment {

    private WebView mWebView;
    private int mode;

    /**
     * Packs the mode and URL under the keys that onViewCreated reads back.
     */
    public static HelpFragment instance(int mode, String url) {
        HelpFragment helpFragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putInt("mode_key", mode);
        args.putString("url_key", url);
        helpFragment.setArguments(args);
        return helpFragment;
    }

    @Override
    protected void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.login_helper);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_help, parent, false);
        mWebView = (WebView) rootView.findViewById(R.id.helperWebView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 6 shows the terms, 7 the privacy policy
        mode = 6;
        // Without arguments, or without "mode_key", the terms mode stays in place.
        if (getArguments() != null) {
            mode = getArguments().getInt("mode_key", 6);
            String url = getArguments().getString("url_key");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(getArguments().getString("url_key"));
                // Only a URL containing the app's login scheme string is used. That text is
                // replaced with the file scheme, and the file-name ending picks the mode. Any
                // other URL is ignored and the argument mode stands.
                if (uri.toString().contains(getString(R.string.login_with_uri_scheme))) {
                    uri = Uri.parse(uri.toString().replace(getString(R.string.login_with_uri_scheme),
                            ContentResolver.SCHEME_FILE));
                    if (uri.toString().endsWith("terms.html")) {
                        mode = 6;
                    } else if (uri.toString().endsWith("privacy.html")) {
                        mode = 7;
                    }
                }
            }
        }

        // The loaded page is always one of these two asset paths; the converted URI only chose the
        // mode. Any other mode value loads nothing.
        if (mode == 6) {
            mWebView.loadUrl("file:///android_asset/terms.html");
        } else if (mode == 7) {
            mWebView.loadUrl("file:///android_asset/privacy.html");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_help_switch:
                // Any mode other than 7, including an unknown one, switches to the privacy page.
                if (mode == 7) {
                    mWebView.loadUrl("file:///android_asset/terms.html");
                    mode = 6;
                } else {
                    mWebView.loadUrl("file:///android_asset/privacy.html");
                    mode = 7;
                }
                // Asks the activity to rebuild its options menu after the page changes.
                getActivity().supportInvalidateOptionsMenu();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }
}
