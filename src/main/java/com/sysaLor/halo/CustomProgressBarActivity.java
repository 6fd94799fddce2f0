/*
 * Shows a fixed-length progress count while waiting for a device to report the outcome of a test
 * command over MQTT, then shows one dialog with that outcome. onCreate registers the activity as
 * the MQTT message listener and starts ProgressTask, which counts from 1 to 100 with a 200 ms
 * pause per step, about 20 seconds in all. If the count ends with no outcome, a second spinner
 * appears and timeoutRunnable is scheduled on the main-thread handler. Whichever comes first, a
 * matching device response or the timeout, calls showResultDialog, which sets resultShown so a
 * later timeout shows nothing; the dialog's OK button closes the activity.
 */
package com.sysaLor.halo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomProgressBarActivity extends AppCompatActivity implements MQTTManager.MessageListener {
    private ProgressBar primaryProgressBar;
    private TextView progressText;
    /**
     * Read from the "deviceId" intent extra; while it stays null, onMessage logs and ignores every
     * message.
     */
    public String deviceId;
    private ProgressBar timeoutProgressBar;
    private Handler handler;
    private String resultMessage = null;
    /**
     * Set by showResultDialog and never cleared, so once any outcome has been shown the timeout no
     * longer produces a dialog.
     */
    private boolean resultShown = false;
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!resultShown)
            {
                // Drops any other pending post of this runnable before showing the dialog, so the
                // handler holds no further timeout.
                handler.removeCallbacks(timeoutRunnable);
                timeoutProgressBar.setVisibility(View.GONE);
                resultMessage = getResources().getString(R.string.test_failed_unknown);
                showResultDialog(resultMessage, CustomProgressBarActivity.this);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HaloUtils haloUtils = new HaloUtils(this);
        haloUtils.init(this);
        haloUtils.initLanguage();
        setContentView(R.layout.custom_progress_bar);
        // Keeps the screen on for the whole wait, which can last about 50 seconds: 20 for the
        // count plus 30 for the timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getIntent().hasExtra("deviceId"))
        {
            deviceId = getIntent().getStringExtra("deviceId");
            AppLog.info("device id",deviceId+" ");
        }
        // Registered before the count starts, so a response that arrives during the count is still
        // handled.
        MQTTManager.getInstance().setMessageListener(this);
        handler = new Handler();
        primaryProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressText = (TextView) findViewById(R.id.txt_one);
        timeoutProgressBar = (ProgressBar) findViewById(R.id.progressBar2);
        new ProgressTask().execute();
    }

    @Override
    public void onMessage(final String message, final String topic) {
        AppLog.info("result","on message arrived custom progress activity ");
        // The MQTT callback may arrive off the main thread; the dialog, resultMessage and
        // resultShown are handled here on the main thread, the same thread the timeout Handler
        // runs on, so the two paths never run at the same time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceId!=null)
                {
                    // Only responses on the commandResponse topic for this deviceId count; the
                    // comparison ignores case, and any other topic, or text without "devCtrl", is
                    // dropped without a dialog.
                    if (message != null && topic.equalsIgnoreCase("xi/blue/v1/YOUR_XIVELY_ACCOUNT_ID/d/" + deviceId + "/" + "commandResponse")) {
                        if (message.contains("devCtrl")) {
                            try {
                                JSONObject jsonObj = new JSONObject(message);
                                JSONObject devCtrl = jsonObj.optJSONObject("devCtrl");
                                // optInt gives 0 when devActResult is missing or not numeric, and
                                // 0 matches no case; a message with no devCtrl object leaves
                                // devCtrl null, and the exception is caught by the generic handler
                                // below.
                                int devActResult = devCtrl.optInt("devActResult");
                                AppLog.info("result",devActResult+" ");
                                // Codes 3 to 9 each map to one result string; for example, 5 shows
                                // the photo failure text. Any other code shows nothing and leaves
                                // the outcome to the timeout.
                                switch(devActResult)
                                {
                                    case 3://success
                                        resultMessage = getResources().getString(R.string.test_success);
                                        showResultDialog(resultMessage, CustomProgressBarActivity.this);
                                        break;
                                    case 4://ion
                                        resultMessage = getResources().getString(R.string.test_failed_ion);
                                        showResultDialog(resultMessage, CustomProgressBarActivity.this);
                                        break;
                                    case 5://photo
                                        resultMessage = getResources().getString(R.string.test_failed_photo);
                                        showResultDialog(resultMessage, CustomProgressBarActivity.this);
                                        break;
                                    case 6://co
                                        resultMessage = getResources().getString(R.string.test_failed_co);
                                        showResultDialog(resultMessage, CustomProgressBarActivity.this);
                                        break;
                                    case 7://temperature
                                        resultMessage = getResources().getString(R.string.test_failed_temperature);
                                        showResultDialog(resultMessage, CustomProgressBarActivity.this);
                                        break;
                                    case 8://wx
                                        resultMessage = getResources().getString(R.string.test_failes_wx);
                                        showResultDialog(resultMessage, CustomProgressBarActivity.this);
                                        break;
                                    case 9://unknown
                                        resultMessage = getResources().getString(R.string.test_failed_unknown);
                                        showResultDialog(resultMessage, CustomProgressBarActivity.this);
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
                else
                {
                    AppLog.info("result","device id null room detail ");
                }

            }
        });

    }

    public void showResultDialog(final String resultString, final Context context) {
        try {
            // Set first, so timeoutRunnable does nothing if it runs after this dialog has
            // appeared.
            resultShown = true;
            if (timeoutProgressBar.getVisibility() == View.VISIBLE)
                timeoutProgressBar.setVisibility(View.GONE);
            ContextThemeWrapper ctw = new ContextThemeWrapper(context,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
            // With cancelling turned off and back disabled, the OK button is the only way to
            // dismiss the dialog.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setInverseBackgroundForced(true);
            alertDialogBuilder
                    .setMessage(resultString)
                    .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.cancel();
                        // onBackPressed is overridden below to do nothing, so finish is what
                        // actually closes the activity.
                        onBackPressed();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Back is ignored so the user cannot leave while the test runs; the only exit is the result
     * dialog's OK button.
     */
    @Override
    public void onBackPressed() {
        // Do nothing!
    }

    /**
     * Animates the count on the main thread while the sleeping happens in the background thread;
     * when the count ends, the timeout starts unless an outcome has already been shown.
     */
    public class ProgressTask extends AsyncTask<Void, Integer, Void> {

        int progress;

        protected void onPreExecute() {
            progress = 0;
            primaryProgressBar.setSecondaryProgress(0);
        }

        /**
         * Runs on the main thread for each published value; both progress layers and the label
         * follow it, so 42 shows as "42%".
         */
        protected void onProgressUpdate(Integer... values) {
            primaryProgressBar.setProgress(values[0]);
            primaryProgressBar.setSecondaryProgress(values[0]);
            progressText.setText(String.format("%d%%", values[0]));
        }

        protected Void doInBackground(Void... nothing) {
            // 100 steps at 200 ms each take about 20 seconds before onPostExecute runs.
            while(progress < 100) {
                progress++;
                publishProgress(progress);
                SystemClock.sleep(200);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Without a result yet, wait up to 30 seconds before reporting a failure
            if (!resultShown) {
                timeoutProgressBar.setVisibility(View.VISIBLE);
                // The delay is in milliseconds, so the unknown-failure dialog appears about 30
                // seconds after the count ends.
                handler.postDelayed(timeoutRunnable, 30 * 1000);
            }
        }
    }
}
