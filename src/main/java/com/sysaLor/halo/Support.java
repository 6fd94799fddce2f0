/*
 * Shows the support menu: a toolbar with a back arrow and a set of text rows, each handled by one
 * onClick. Rows open a contact bottom sheet, external web pages through ACTION_VIEW, the app's
 * store listing, or the tutorial. onClick tells the rows apart by comparing the clicked view with
 * the fields that bindViews fills, except the intro row, which it matches by id.
 */
package com.sysaLor.halo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysaLor.halo.util.DialogFactory;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.halotutorials.TutorialActivity;

public class Support extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to each new instance in onCreate; nothing in this class clears it.
     */
    public static Activity currentActivity = null;
    private HaloUtils appHelper;
    private TextView contactView, helpView, legalView, twitterView, websiteView, facebookView, rateUsView;
    /**
     * Created on the first contact tap and reused for later taps.
     */
    private BottomSheetDialogFragment contactDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appHelper = new HaloUtils(this);
        appHelper.init(Support.this);
        appHelper.initLanguage();
        setContentView(R.layout.support);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // setupToolbar and bindViews must run after setContentView, since both look up views in
        // the inflated layout.
        currentActivity = Support.this;
        setupToolbar();
        bindViews();
    }

    public void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(mToolbar);
        if (Build.VERSION.SDK_INT >= 21) {
            // Adds top padding equal to the status bar height, only on API 21 and later.
            mToolbar.setPadding(0, appHelper.getStatusBarHeight(Support.this), 0, 0);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.halo_support));

    }

    private void bindViews() {
        contactView = (TextView) findViewById(R.id.contact_layout);
        contactView.setOnClickListener(this);
        // This row is not kept in a field, so onClick recognises it by its id rather than by
        // identity.
        findViewById(R.id.intro_tv).setOnClickListener(this);

        helpView = (TextView) findViewById(R.id.help_layout);
        helpView.setOnClickListener(this);

        legalView = (TextView) findViewById(R.id.legal_layout);
        legalView.setOnClickListener(this);

        facebookView = (TextView) findViewById(R.id.facebook_layout);
        facebookView.setOnClickListener(this);

        rateUsView = (TextView) findViewById(R.id.rate_us);
        rateUsView.setOnClickListener(this);

        twitterView = (TextView) findViewById(R.id.twitter_layout);
        twitterView.setOnClickListener(this);

        websiteView = (TextView) findViewById(R.id.website_layout);
        websiteView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent i;
        if (v == contactView) {
            if (contactDialog == null)
                contactDialog = DialogFactory.newInstance();
            contactDialog.show(getSupportFragmentManager(), contactDialog.getTag());

        } else if (v == helpView) {
            i = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://support.vendor.example"));
            startActivity(i);
        } else if (v == legalView) {
            i = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://vendor.example/pages/legal"));
            startActivity(i);
        } else if (v == facebookView) {
            i = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://www.facebook.com/examplevendor"));
            startActivity(i);
        } else if (v == rateUsView) {
            openMarketListing();
        } else if (v == twitterView) {
            i = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://twitter.com/examplevendor"));
            startActivity(i);
        } else if (v == websiteView) {
            i = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://www.vendor.example"));
            startActivity(i);
        } else if (v.getId() == R.id.intro_tv) {
            Intent intent = new Intent(this, TutorialActivity.class);
            // Tells the tutorial it was opened from this screen through the class extra.
            intent.putExtra("class", "support");
            startActivity(intent);
        }


    }

    /**
     * Opens the store listing through the market scheme. NO_HISTORY keeps it out of the back
     * stack, and MULTIPLE_TASK with NEW_DOCUMENT opens it in its own task. If no app handles the
     * market scheme, it falls back to the web listing.
     */
    private void openMarketListing() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        goToMarket.addFlags(flags);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
}
