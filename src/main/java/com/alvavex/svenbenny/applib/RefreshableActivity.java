package com.alvavex.svenbenny.applib;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;

/**
 * The pull-to-refresh of the issue activity as a getter/setter pair, so Kotlin screens can say
 * both setRefreshEnabled(false) and isRefreshEnabled = true. BaseIssueActivity builds on it.
 */
public abstract class RefreshableActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /** The layout around the content frame; set by BaseIssueActivity.onCreate. */
    protected SwipeRefreshLayout swipeRefreshLayout;

    public boolean isRefreshEnabled() {
        return swipeRefreshLayout.isEnabled();
    }

    public void setRefreshEnabled(boolean enabled) {
        swipeRefreshLayout.setEnabled(enabled);
    }
}
