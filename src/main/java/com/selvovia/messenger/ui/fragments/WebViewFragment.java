/*
 * Shows a web page in a WebView that forms the fragment's whole view. The URL and the action bar
 * title come from the arguments set by instance.
 */
package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selvovia.messenger.R;

public class WebViewFragment extends BaseFragment {
  /**
   * Argument keys: instance writes them, and initActionBar and onViewCreated read them.
   */
  private static final String URL = "bundleURl";
  private static final String TITLE = "bundleTitle";

  private WebView webView;

  public static WebViewFragment instance(String url, String title) {
    WebViewFragment fragment = new WebViewFragment();
    Bundle args = new Bundle();
    args.putString(URL, url);
    args.putString(TITLE, title);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void initActionBar() {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(getArguments().getString(TITLE));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The inflated layout root is cast to WebView, so fragment_webview must have a WebView as its
    // root.
    webView = (WebView) inflater.inflate(R.layout.fragment_webview, container, false);
    return webView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // When the fragment is recreated, the URL is loaded again unless saved WebView state restores the page.
    if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
      webView.loadUrl(getArguments().getString(URL));
    }
  }
}
