/*
 * Holds typed references to the views of the activity_main layout, so callers skip repeated
 * lookups. inflate builds the view tree once, finds the four child views by id and passes them
 * with the root to the private constructor. getRoot returns the inflated FrameLayout for the
 * caller to attach.
 */
package com.punchh.graeters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.punchh.graeters.R;

/**
 * View binding of res/layout/activity_main.xml, in the form the view binding generator gives.
 */
public final class ActivityMainBinding {
  private final FrameLayout rootView;

  public final Button alertErrorTryAgain;

  public final LinearLayout connectionErrorView;

  public final ProgressBar loaderView;

  public final WebView webView;

  private ActivityMainBinding(FrameLayout rootView, Button alertErrorTryAgain,
      LinearLayout connectionErrorView, ProgressBar loaderView,
      WebView webView) {
    this.rootView = rootView;
    this.alertErrorTryAgain = alertErrorTryAgain;
    this.connectionErrorView = connectionErrorView;
    this.loaderView = loaderView;
    this.webView = webView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // A null parent with attachToRoot false gives a detached tree. The cast below needs the
    // layout's root element to be a FrameLayout, and findViewById gives null for any id the tree
    // lacks.
    View root = inflater.inflate(R.layout.activity_main, null, false);
    return new ActivityMainBinding((FrameLayout) root, root.findViewById(R.id.alertErrorTryAgain),
        root.findViewById(R.id.connectionErrorView), root.findViewById(R.id.loaderView),
        root.findViewById(R.id.webView));
  }
}
