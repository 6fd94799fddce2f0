/*
 * Shows the activity_integrations layout under a toolbar that serves as the action bar. onCreate
 * creates helper and calls initLanguage before inflating the layout. setupToolbar needs helper for
 * the status bar height, so it must run after helper is set. Tapping the toolbar's back arrow
 * calls onBackPressed, so it closes the screen the same way the system back key does.
 */
package com.sysaLor.halo.integration;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.HaloUtils;

/**
 * Integrations screen, opened from the home drawer. Nothing in the app says what it lists, so it
 * shows only its toolbar.
 */
public class IntegrationsActivity extends AppCompatActivity {
    private HaloUtils helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new HaloUtils(this);
        helper.initLanguage();
        setContentView(R.layout.activity_integrations);
        setupToolbar();
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        // From API 21 on, the toolbar's top padding is set to the height helper reports for the
        // status bar, which pushes its content down by that amount.
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setPadding(0, helper.getStatusBarHeight(this), 0, 0);
        }

        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // calls must stay after it.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.integrations_title));
    }
}
