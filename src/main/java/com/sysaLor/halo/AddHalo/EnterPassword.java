/*
 * Collects the Wi-Fi name and password that the device should join and passes them on to
 * AddRoomtoHalo. On start it fills the SSID from the wifi_ssid extra and prefills the password
 * from JSON saved in preferences, preferring "try_again_params" over "remembered_ssid". On Next it
 * checks that the SSID is not blank, saves the entries as DeviceSettings JSON under
 * "remembered_ssid", and starts AddRoomtoHalo with the security number, home id, SSID and
 * password.
 */
package com.sysaLor.halo.AddHalo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceSettings;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

public class EnterPassword extends AppCompatActivity implements View.OnClickListener {

    private HaloUtils activityHelper;
    private PreferenceStore sharedPrefs;
    /**
     * The toggle's own text, show or hide, is the visibility state that onClick reads.
     */
    private TextView showPasswordToggle, nextButton;
    private EditText wifiNameField, passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper = new HaloUtils(this);
        activityHelper.setStatusBarColor(this);
        activityHelper.initLanguage();
        setContentView(R.layout.enter_password);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        setupToolbar();
        populateFields();
    }

    public void setupToolbar() {
        nextButton = (TextView) findViewById(R.id.right_title);
        nextButton.setText(getResources().getString(R.string.next_small));
        nextButton.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);

        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setPadding(0, activityHelper.getStatusBarHeight(this), 0, 0);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.enter_wifi_password));

    }

    /**
     * Must run after setContentView since every view is looked up here; sharedPrefs is also
     * created here, so onClick depends on this having run.
     */
    private void populateFields() {
        sharedPrefs = new PreferenceStore(EnterPassword.this);
        showPasswordToggle = (TextView) findViewById(R.id.show_password);
        showPasswordToggle.setOnClickListener(this);

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setTypeface(Typeface.DEFAULT);
        // The password starts visible: HideReturnsTransformationMethod shows the characters, so
        // the toggle begins labelled hide.
        passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Keeps the cursor at the end of any text already in the field.
        passwordField.setSelection(passwordField.getText().length());
        showPasswordToggle.setText(getResources().getString(R.string.hide_small));

        TextView roomName = (TextView) findViewById(R.id.room_name);
        if (getIntent().hasExtra("room_name")) {
            roomName.setText(getIntent().getStringExtra("room_name"));
        }
        wifiNameField = (EditText) findViewById(R.id.wifi_name);

        if (getIntent().hasExtra("wifi_ssid")) {
            wifiNameField.setText(getIntent().getStringExtra("wifi_ssid"));
        }
        Gson gson = new Gson();
        DeviceSettings deviceParseModel = null;

        // A non-empty "try_again_params" wins; "remembered_ssid" is used only when it is null or
        // empty, and with neither set no model is parsed.
        if (sharedPrefs.getString("try_again_params") == null || sharedPrefs.getString("try_again_params").equalsIgnoreCase("")) {
            if (sharedPrefs.getString("remembered_ssid") == null || sharedPrefs.getString("remembered_ssid").equalsIgnoreCase("")) {

            } else {
                deviceParseModel = gson.fromJson(sharedPrefs.getString("remembered_ssid"), DeviceSettings.class);
            }
        } else {
            deviceParseModel = gson.fromJson(sharedPrefs.getString("try_again_params"), DeviceSettings.class);
        }

        if(deviceParseModel!=null) {
            if (deviceParseModel.getWifiSsid() != null && deviceParseModel.getWifiPassword() != null) {
                // The saved password is used only when the trimmed SSID field equals the saved
                // SSID exactly, case included; for example, a field reading "HomeNet " matches a
                // saved "HomeNet", but "homenet" does not.
                if (wifiNameField.getText().toString().trim().equals(deviceParseModel.getWifiSsid())) {
                    passwordField.setText(deviceParseModel.getWifiPassword());
                }
            }
        }

        ImageView edit = (ImageView) findViewById(R.id.icon_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiNameField.setEnabled(true);
                wifiNameField.setSelection(wifiNameField.getText().length());
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {

            // Only the SSID is required; a blank or whitespace-only name shows an error dialog and
            // stays on this screen.
            if (wifiNameField.getText().toString().trim().length() <= 0) {
                String title = getResources().getString(R.string.error_ssid_blank);
                String detailedMessage = getResources().getString(R.string.please_try_again);
                String positiveButtonTitle = getResources().getString(R.string.ok);
                activityHelper.showOptionalDialog(title, EnterPassword.this, detailedMessage, positiveButtonTitle, null, null);

            } else {


                DeviceSettings wifiSSID = new DeviceSettings();

                if (getIntent().hasExtra("security_number")) {
                    wifiSSID.setSecurityNumber(getIntent().getStringExtra("security_number"));
                }
                wifiSSID.setWifiSsid(wifiNameField.getText().toString().trim());

                // An empty password is saved as a single space; for example, an entry of three
                // spaces trims to length 0 and is stored as " ", while the intent below still
                // carries the trimmed empty string.
                if (passwordField.getText().toString().trim().length() > 0)
                    wifiSSID.setWifiPassword(passwordField.getText().toString().trim());
                else wifiSSID.setWifiPassword(" ");

                Gson gson = new Gson();
                String json = gson.toJson(wifiSSID);
                // Overwrites the earlier saved entry, so the next visit prefills from these values
                // unless try_again_params is set.
                sharedPrefs.putString("remembered_ssid", json);

                Intent intent = new Intent(EnterPassword.this, AddRoomtoHalo.class);
                if (getIntent().hasExtra("security_number")) {
                    intent.putExtra("security_number", getIntent().getStringExtra("security_number"));
                }
                if (getIntent().hasExtra("homeParentId")) {
                  AppLog.warn("homeParentId successfully connected", getIntent().getStringExtra("homeParentId"));
                    intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                }
                intent.putExtra("wifi_ssid", wifiNameField.getText().toString().trim());
                intent.putExtra("wifi_password", passwordField.getText().toString().trim());
                // This activity is not finished here, so it stays on the back stack beneath
                // AddRoomtoHalo.
                startActivity(intent);
            }
        } else if (v == showPasswordToggle) {
            // The label decides the action: if it reads show, the text is revealed and the label
            // becomes hide; any other label masks the text and sets the label to show.
            if (showPasswordToggle.getText().toString().trim().equals(getResources().getString(R.string.show_small))) {
                passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordField.setSelection(passwordField.getText().length());
                showPasswordToggle.setText(getResources().getString(R.string.hide_small));

            } else {
                passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordField.setSelection(passwordField.getText().length());
                showPasswordToggle.setText(getResources().getString(R.string.show_small));

            }
        }
    }

}
