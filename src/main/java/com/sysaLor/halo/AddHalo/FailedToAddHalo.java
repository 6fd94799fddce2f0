/*
 * Shows the failure screen for adding a device. It records failure status 3 in preferences and,
 * 200 ms later, through ApiClient.updateStatus, then stops the application's keep-alive timer. It
 * picks a message from the saved failure code and reports the attempt's duration and reason to
 * Analytics. From here the user can try again through TroubleshootingActivity, open a support
 * sheet, or close to the home screen; the back button does nothing.
 */
package com.sysaLor.halo.AddHalo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysaLor.halo.HomeActivity;
import com.sysaLor.halo.R;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.util.Analytics;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.DialogFactory;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.pushnotifications.CustomApplication;

public class FailedToAddHalo extends AppCompatActivity {

    private PreferenceStore sharedPrefs;
    private HaloUtils activityHelper;
    private BottomSheetDialogFragment supportDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper = new HaloUtils(this);
        activityHelper.initLanguage();
        setContentView(R.layout.failed_to_add_halo);

        sharedPrefs = new PreferenceStore(FailedToAddHalo.this);
        // 3 is the same value later sent by ApiClient.updateStatus.
        sharedPrefs.putInt("is_skk_initialized", 3);

        CustomApplication customApplication = (CustomApplication) getApplicationContext();
        customApplication.stopKeepAliveTimer();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiClient.updateStatus(3);
            }
        }, 200);

        showFailureReason();
        setupToolbar();
    }

    public void setupToolbar() {
        ImageView rightIcon = (ImageView) findViewById(R.id.right_icon);
        rightIcon.setImageResource(R.drawable.top_cross);
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no homeParentId extra the cross only closes this screen; with one,
                // HomeActivity is opened with CLEAR_TOP and the id passed as "id".
                if (getIntent().hasExtra("homeParentId")) {
                    Intent activityChangeIntent = new Intent(FailedToAddHalo.this, HomeActivity.class);
                    activityChangeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityChangeIntent.putExtra("id", getIntent().getStringExtra("homeParentId"));
                    startActivity(activityChangeIntent);
                }
                finish();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);

        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setPadding(0, activityHelper.getStatusBarHeight(this), 0, 0);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        getSupportActionBar().setTitle(getResources().getString(R.string.failed_to_add_halo));

    }

    private void showFailureReason() {
        TextView add_halo_status = (TextView) findViewById(R.id.adding_halo_text);
        add_halo_status.setText(getResources().getString(R.string.try_adding_again));
        // Codes 302 and 301 get specific messages; any other stored value falls to the default
        // text.
        switch (sharedPrefs.getInt(getString(R.string.pref_add_halo_failed_status_code))) {

            case 302: {

                add_halo_status.setText(getResources().getString(R.string.msg_wifi_comm_failed_with_halo));
                break;
            }
            case 301: {

                add_halo_status.setText(getResources().getString(R.string.msg_double_check_wifi));
                break;
            }
            default: {

                add_halo_status.setText(getResources().getString(R.string.try_adding_again));
                break;
            }
        }

        TextView try_again = (TextView) findViewById(R.id.try_again);
        try_again.setText(getResources().getString(R.string.try_again_capital));
        try_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-progress flag is cleared before TroubleshootingActivity opens with type
                // "20sec"; this screen is not finished here.
                sharedPrefs.putBoolean("is_add_halo_inprogress", false);
                Intent intent = new Intent(FailedToAddHalo.this, TroubleshootingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (getIntent().hasExtra("homeParentId")) {
                  AppLog.warn("homeParentId result activity", getIntent().getStringExtra("homeParentId"));
                    intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                }
                intent.putExtra("type", "20sec");
                startActivity(intent);
            }
        });
        TextView contact_support = (TextView) findViewById(R.id.halo_support);
        contact_support.setText(getResources().getString(R.string.contact_support));
        contact_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The support sheet is built once and reused on later taps.
                if (supportDialog == null) {
                    supportDialog = DialogFactory.createSupportDialog();
                }
                supportDialog.show(getSupportFragmentManager(), supportDialog.getTag());
            }
        });
        ImageView halo_failed_icon = (ImageView) findViewById(R.id.halo_icon);
        halo_failed_icon.setImageResource(R.drawable.halo_failed);


        // Seconds between the start time saved under pref_add_halo_start_time and now, as computed
        // by HaloUtils.
        int time_taken = activityHelper.getElapsedSeconds(sharedPrefs.getString(getString(R.string.pref_add_halo_start_time)), HaloUtils.getCurrentTimestamp());

        // TextUtils.isEmpty treats both a missing and an empty reason as absent, and those are
        // reported as "Unknown"; DisconnectingHalo stores "No Internet Connection" here when its
        // wait times out.
        if (!TextUtils.isEmpty(sharedPrefs.getString("reason_of_fail"))) {
            Analytics.trackAddHaloFailure(time_taken+"", sharedPrefs.getString("reason_of_fail"));
        } else {

            Analytics.trackAddHaloFailure(time_taken+"", "Unknown");
        }

    }

    /**
     * Left empty so back cannot leave; the cross and the try-again button are the ways out.
     */
    @Override
    public void onBackPressed() {

    }
}
