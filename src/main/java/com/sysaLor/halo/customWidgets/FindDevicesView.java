/*
 * Builds, in code and without a layout file, a vertical centered column holding an indeterminate
 * spinner above a padded message line. The three public methods move it between its states only by
 * toggling the visibility of the two children and swapping the message text. init ends by calling
 * stopSearching, so a new view shows nothing until startSearching or showNoDevices is called.
 */
package com.sysaLor.halo.customWidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysaLor.halo.R;

/**
 * The empty state of the device list: a spinner with a "searching" text while a scan runs, or a
 * "no devices found" text when the scan found none.
 */
public class FindDevicesView extends LinearLayout {

    private ProgressBar progressBar;
    private TextView messageText;

    public FindDevicesView(Context context) {
        super(context);
        init(context);
    }

    public FindDevicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        // 16 dp converted to pixels and rounded; at density 2.0 this is 32 px on every side of the
        // message.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        messageText.setPadding(padding, padding, padding, padding);
        addView(messageText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        stopSearching();
    }

    public void startSearching() {
        progressBar.setVisibility(View.VISIBLE);
        messageText.setText(R.string.find_devices_searching);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * The last message text is kept while hidden; each of the other two methods sets its own text
     * before showing it, so a stale text never reappears.
     */
    public void stopSearching() {
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
    }

    /**
     * The spinner is hidden here even if a search was showing, so this call alone replaces the
     * searching state.
     */
    public void showNoDevices() {
        progressBar.setVisibility(View.GONE);
        messageText.setText(R.string.find_devices_none);
        messageText.setVisibility(View.VISIBLE);
    }
}
