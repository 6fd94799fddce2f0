/*
 * Entry screen of the add-device flow. On creation it clears preference keys left from an earlier
 * attempt, marks the add flow as in progress and stores the start timestamp. Tapping the toolbar's
 * right-hand text first requires a Wi-Fi connection, then runs ConnectivityCheckTask, which probes
 * a connectivity-check endpoint off the UI thread. Only an HTTP 204 answer moves on to StartSetup,
 * forwarding the homeParentId extra and type "5sec"; anything else dismisses the progress dialog
 * and shows the Wi-Fi alert. The task hands its outcome back through the shared responseCode field
 * rather than its return value.
 */
package com.sysaLor.halo.AddHalo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.net.HttpURLConnection;
import java.net.URL;

public class GetStarted extends AppCompatActivity implements View.OnClickListener {

    private HaloUtils haloUtils;

    /**
     * Reset to false before each probe and set true once a result has been handled, so the failure
     * alert is shown at most once per probe.
     */
    private boolean connected;
    private TextView rightTitle;
    /**
     * Written by the background task and read on the UI thread in onPostExecute; 0 means the
     * request threw or timed out.
     */
    private int responseCode = 0;
    /**
     * Created in onPreExecute and dismissed by the result handler on both the success and failure
     * paths.
     */
    private ProgressDialog progressDialog;
    private PreferenceStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        haloUtils = new HaloUtils(this);
        haloUtils.initLanguage();
        setContentView(R.layout.get_started);

        // Keeps the display awake while the user follows the setup steps.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initToolbar();
        prefs = new PreferenceStore(this);

        // temp_device_version is read by InstallationInstructionActivity to pick its labels and
        // icons, so a value from an earlier attempt must not carry over.
        prefs.remove("is_wifi_refreshing");
        prefs.remove("temp_device_version");
        // Set false again by onBackPressed here and by InstallationInstructionActivity.onCreate
        // when the flow reaches that screen.
        prefs.putBoolean("is_add_halo_inprogress", true);

        prefs.putString(getString(R.string.pref_add_halo_start_time), HaloUtils.getCurrentTimestamp());

        // Earlier retry parameters survive only when this screen is launched with a try_again
        // extra.
        if (!getIntent().hasExtra("try_again"))
            prefs.remove("try_again_params");

        if (getIntent().hasExtra("homeParentId"))
            AppLog.warn("homeParentId get started", getIntent().getStringExtra("homeParentId"));

        else
            AppLog.warn("homeParentId getintent null", "get started homeParentId getintent null");
    }

    /**
     * Must run after setContentView because it looks up views; it also assigns rightTitle, which
     * onClick compares against.
     */
    public void initToolbar() {

        rightTitle = (TextView) findViewById(R.id.right_title);
        rightTitle.setText(getResources().getString(R.string.next_small));
        rightTitle.setOnClickListener(this);
        Toolbar appBar = (Toolbar) findViewById(R.id.app_bar);
        appBar.setTitleTextColor(Color.WHITE);
        appBar.setNavigationIcon(R.drawable.top_back_arrow);

        setSupportActionBar(appBar);
        // From Lollipop on, the toolbar is padded by the status bar height so its content sits
        // below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarHeight = haloUtils.getStatusBarHeight(this);
            appBar.setPadding(0, statusBarHeight, 0, 0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.lets_get_start_small));
    }

    @Override
    public void onClick(View view) {

        // Identity comparison, so only the toolbar's right-hand text starts the check.
        if (view == rightTitle) {

            // Only tells whether Wi-Fi is the active connection; whether the internet is reachable
            // is left to the background probe.
            if (HaloUtils.isConnectedToWifi(this)) {
                // Cleared so the failure branch of onConnectivityResult can show its alert for
                // this probe.
                connected = false;
                new ConnectivityCheckTask().execute();
            } else {

                try {
                    String message = getResources().getString(R.string.unable_to_get_wifi);
                    haloUtils.showAlertDialog(message, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * onPreExecute shows a progress dialog, doInBackground stores the HTTP status in responseCode,
     * and onPostExecute branches on that field on the UI thread.
     */
    private class ConnectivityCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = HaloUtils.createProgressDialog(GetStarted.this);
        }


        @Override
        protected String doInBackground(String... params) {

            URL url;
            try {
                // This endpoint answers 204 with an empty body when the internet is reachable; a
                // login page or proxy usually answers with another code.
                url = new URL("http://clients3.google.com/generate_204");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "Android");
                urlConnection.setRequestProperty("Connection", "close");
                // Both waits are capped at 5 seconds; a timeout throws, and the catch sets
                // responseCode to 0 so the alert path runs.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);

                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
                responseCode = 0;
            }
            // The return value carries nothing; the outcome travels in responseCode.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            onConnectivityResult(s);
        }

        protected void onConnectivityResult(String result) {

            // Example: 204 opens StartSetup; 200 from a login page, or 0 after a timeout, shows
            // the Wi-Fi alert instead.
            if (responseCode == 204) {
                connected = true;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The catch builds the same intent and launches StartSetup again, so both branches
                // lead to the same screen.
                try {
                    Intent intent = new Intent(GetStarted.this, StartSetup.class);
                    if (getIntent().hasExtra("homeParentId")) {
                        AppLog.info("homeParentId get started", getIntent().getStringExtra("homeParentId"));
                        intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                    }
                    intent.putExtra("type", "5sec");
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(GetStarted.this, StartSetup.class);
                    if (getIntent().hasExtra("homeParentId")) {
                        AppLog.info("homeParentId get started", getIntent().getStringExtra("homeParentId"));
                        intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                    }
                    intent.putExtra("type", "5sec");
                    startActivity(intent);
                }
            } else

            {
                try {
                    if (!connected) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        connected = true;
                        String message = getResources().getString(R.string.unable_to_get_wifi);
                        haloUtils.showAlertDialog(message, GetStarted.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Also reached from the toolbar's back arrow, so either way of leaving clears the in-progress
     * flag.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        prefs.putBoolean("is_add_halo_inprogress", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the screen started with request code 9003 returns and mobile data is off, the flow
        // continues to StartSetup with the same extras as a successful probe.
        if (requestCode == 9003) {
            if (!haloUtils.isMobileDataEnabled(this)) {
                Intent intent = new Intent(this, com.sysaLor.halo.AddHalo.StartSetup.class);
                if (getIntent().hasExtra("homeParentId")) {
                    AppLog.info("homeParentId get started", getIntent().getStringExtra("homeParentId"));
                    intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                }
                intent.putExtra("type", "5sec");
                startActivity(intent);
            }
        }
    }

}
