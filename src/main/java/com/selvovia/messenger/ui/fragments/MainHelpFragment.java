package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvovia.messenger.R;

/**
 * Help start page: opens the bundled terms or privacy page in HelpFragment. When the screen was
 * opened from a link, the link goes to HelpFragment at once, which picks the page it names.
 */
public class MainHelpFragment extends BaseFragment {

    private static final String URL_KEY = "url_key";

    /**
     * url is the link the help screen was opened with, or null.
     */
    public static MainHelpFragment instance(String url) {
        MainHelpFragment fragment = new MainHelpFragment();
        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.login_helper);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getArguments() != null ? getArguments().getString(URL_KEY) : null;
        if (savedInstanceState == null && !TextUtils.isEmpty(url)) {
            // The mode the screen was started with (6 terms, 7 privacy) applies unless the link
            // names a page.
            int mode = getActivity().getIntent().getIntExtra("mode_key", 6);
            replaceFragment(HelpFragment.instance(mode, url), null, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_help, container, false);

        view.findViewById(R.id.item_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(HelpFragment.instance(6, null), null, true);
            }
        });
        view.findViewById(R.id.item_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(HelpFragment.instance(7, null), null, true);
            }
        });
        return view;
    }
}
