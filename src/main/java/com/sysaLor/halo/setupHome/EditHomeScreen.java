/*
 * Validates the home form, builds the update and sends it through ApiClient.updateHome in mode 3,
 * then stores the returned home and closes the screen. The form starts from intent extras in
 * fillForm. The country dialog can change countryCode, and the 412 path can change etag. saveHome
 * builds the update into the home field, which every retry in onResult sends again. So a retry
 * always carries the same data, with only the JWT or version refreshed. onResult tells its three
 * requests apart by the service type that ApiClient passes back as the url argument.
 */
package com.sysaLor.halo.setupHome;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.Gallery.HomeGalleryActivity;
import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Edits a home's name, address and gallery picture (the form of AboutYourHomeFragment) and saves
 * them with ApiClient.updateHome. It is started with the form extras (home_name, country,
 * country_code, state, city, street, zipCode, etag, id, imageId) by HomeInfo, and again by
 * HomeGalleryActivity after a picture was chosen.
 */
public class EditHomeScreen extends AppCompatActivity implements View.OnClickListener, ResponseListener {

    private EditText homeNameEdit, streetEdit, cityEdit, zipEdit, countryEdit, stateEdit;
    private TextView saveButton;
    private View homeImageLayout;
    private ImageView homeImage;
    /**
     * Each entry holds comma-separated parts that the dialogs split, so every entry needs at least
     * one comma.
     */
    private String[] countryCodes, stateCodes;
    /**
     * etag is the home's version, sent as the Etag header. countryCode decides whether the state
     * field shows, is checked and is sent.
     */
    private String homeId, etag, countryCode;
    /**
     * imageId is -1 when no picture extra came in, and then no drawable is loaded.
     */
    private int imageId;
    /**
     * Set only by saveHome, and the renew and 412 paths only run after an edit_home reply, so home
     * is built before any retry reads it.
     */
    private DeviceDetails home;
    private ApiClient homeService;
    private PreferenceStore prefsHelper;
    private HaloUtils appUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils = new HaloUtils(this);
        // Runs before setContentView, so whatever it sets is in place when the layout inflates.
        appUtils.initLanguage();
        setContentView(R.layout.edit_home_screen);
        homeService = new ApiClient(this);
        prefsHelper = new PreferenceStore(this);
        countryCodes = getResources().getStringArray(R.array.country_codes);
        stateCodes = getResources().getStringArray(R.array.us_state_codes);
        initViews();
        setupToolbar();
        // fillForm writes into the views, so initViews must run first.
        fillForm();
    }

    //A.1 To find the views
    private void initViews() {
        homeImageLayout = findViewById(R.id.home_image_layout);
        homeImageLayout.setOnClickListener(this);
        homeImage = (ImageView) findViewById(R.id.home_image);
        homeNameEdit = (EditText) findViewById(R.id.home_nickname);
        countryEdit = (EditText) findViewById(R.id.country);
        countryEdit.setOnClickListener(this);
        streetEdit = (EditText) findViewById(R.id.street_address);
        cityEdit = (EditText) findViewById(R.id.city_name);
        stateEdit = (EditText) findViewById(R.id.state);
        stateEdit.setOnClickListener(this);
        zipEdit = (EditText) findViewById(R.id.zip_code);
    }

    //B.1 To setup toolbar
    public void setupToolbar() {
        saveButton = (TextView) findViewById(R.id.right_title);
        saveButton.setText(getResources().getString(R.string.save));
        saveButton.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setPadding(0, appUtils.getStatusBarHeight(this), 0, 0);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.edit_home));
    }

    //C.1 To fill the form from the extras; the state is only used for the United States
    private void fillForm() {
        homeId = getIntent().getStringExtra("id");
        etag = getIntent().getStringExtra("etag");
        countryCode = getIntent().getStringExtra("country_code");
        // A missing extra gives -1, the same value as "no picture".
        imageId = getIntent().getIntExtra("imageId", -1);
        setField(homeNameEdit, "home_name");
        setField(countryEdit, "country");
        setField(stateEdit, "state");
        setField(cityEdit, "city");
        setField(streetEdit, "street");
        setField(zipEdit, "zipCode");
        // Only visibility is set here; a state text from the extras stays, but saveHome sends ""
        // for a non-US home anyway.
        stateEdit.setVisibility("US".equalsIgnoreCase(countryCode) ? View.VISIBLE : View.GONE);
        if (imageId != -1) {
            // The name is built from the number, e.g. imageId 4 gives "drawable/home_4".
            // getIdentifier returns 0 when no such drawable exists.
            homeImage.setImageResource(getResources().getIdentifier("drawable/home_" + imageId, null, getPackageName()));
        }
    }

    private void setField(EditText field, String extra) {
        String value = getIntent().getStringExtra(extra);
        // A null or empty extra becomes "", so a field never shows "null".
        field.setText(appUtils.isEmptyOrNull(value) ? "" : value);
    }

    @Override
    public void onClick(View v) {
        // One listener serves four views, so the clicked view is found by reference.
        if (v == saveButton) {
            saveHome();
        } else if (v == homeImageLayout) {
            openGallery();
        } else if (v == countryEdit) {
            showCountryDialog();
        } else if (v == stateEdit) {
            showStateDialog();
        }
    }

    //D.1 Country codes are "dialing code,country code"; picking one shows the state only for the US
    private void showCountryDialog() {
        final String[] names = new String[countryCodes.length];
        for (int i = 0; i < countryCodes.length; i++) {
            // Takes the part after the first comma, e.g. "44,GB" gives GB, and Locale turns it
            // into a country name in the device language.
            names[i] = new Locale("", countryCodes[i].split(",")[1]).getDisplayCountry().trim();
        }
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.select_country))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which indexes both arrays, because names was built in the order of
                        // countryCodes.
                        countryCode = countryCodes[which].split(",")[1];
                        countryEdit.setText(names[which]);
                        if (countryCode.equalsIgnoreCase("US")) {
                            stateEdit.setVisibility(View.VISIBLE);
                        } else {
                            stateEdit.setVisibility(View.GONE);
                            // Clearing the field means a switch back to the US starts with an
                            // empty state that must be picked again.
                            stateEdit.setText("");
                        }
                    }
                }).create().show();
    }

    //D.2 State codes are "name,code"; the form keeps the name as AboutYourHomeFragment does
    private void showStateDialog() {
        final String[] names = new String[stateCodes.length];
        for (int i = 0; i < stateCodes.length; i++) {
            // Only the part before the first comma is shown and stored, so the state goes out as a
            // name, not a code.
            names[i] = stateCodes[i].split(",")[0];
        }
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.select_state))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        stateEdit.setText(names[which]);
                    }
                }).create().show();
    }

    //E.1 HomeGalleryActivity starts this screen again with the form as it stands and the picture
    private void openGallery() {
        Intent intent = new Intent(this, HomeGalleryActivity.class);
        intent.putExtra("class", "EditHomeScreen");
        intent.putExtra("home_name", homeNameEdit.getText().toString());
        intent.putExtra("country", countryEdit.getText().toString());
        intent.putExtra("country_code", countryCode);
        intent.putExtra("state", stateEdit.getText().toString());
        intent.putExtra("city", cityEdit.getText().toString());
        intent.putExtra("street", streetEdit.getText().toString());
        intent.putExtra("zipCode", zipEdit.getText().toString());
        intent.putExtra("etag", etag);
        intent.putExtra("id", homeId);
        // No result is awaited; the whole form travels in these extras and comes back in the
        // intent that starts this screen again.
        startActivity(intent);
    }

    //F.1 The checks of AboutYourHomeFragment.saveHome, then the update
    private void saveHome() {
        boolean isUS = "US".equalsIgnoreCase(countryCode);
        // The checks run in order and only the first failure shows an alert. With a blank name and
        // a blank city, only home_name_blank appears.
        if (homeNameEdit.getText().toString().trim().length() <= 0) {
            appUtils.showAlertDialog(getResources().getString(R.string.home_name_blank), this);
        } else if (countryEdit.getText().toString().trim().length() <= 0) {
            appUtils.showAlertDialog(getResources().getString(R.string.please_select_country), this);
        } else if (cityEdit.getText().toString().trim().length() <= 0) {
            appUtils.showAlertDialog(getResources().getString(R.string.please_select_city), this);
        } else if (isUS && stateEdit.getText().toString().trim().length() <= 0) {
            appUtils.showAlertDialog(getResources().getString(R.string.please_select_state), this);
        } else if (isUS && zipEdit.getText().toString().trim().length() <= 0) {
            appUtils.showAlertDialog(getResources().getString(R.string.please_enter_zipcode), this);
        } else {
            home = new DeviceDetails();
            home.setDisplayName(homeNameEdit.getText().toString().trim());
            // These setters feed the mode 3 keys of updateHome. Notes is countryCode, protocol is
            // address, category is city, statusText is state, locationName is postalCode and
            // sortOrder is homeImageID.
            home.setNotes(countryCode);
            home.setProtocol(streetEdit.getText().toString().trim());
            home.setCategory(cityEdit.getText().toString().trim());
            home.setStatusText(isUS ? stateEdit.getText().toString().trim() : "");
            home.setLocationName(zipEdit.getText().toString().trim());
            home.setSortOrder(imageId);
            // If no etag extra arrived, etag is null and sendMethod adds no Etag header.
            homeService.updateHome(this, etag, homeId, this, true, home, "edit_home", 3);
        }
    }

    //G.1 To store the home the cloud returned in home_list_pref
    private void storeHome(JSONObject homeObj) {
        List<DeviceDetails> list = new ArrayList<>(appUtils.parseHomeList("home_list_pref", this));
        for (int i = 0; i < list.size(); i++) {
            // Homes are matched by getRoomName against the id, ignoring case, as ApiClient matches
            // them.
            if (list.get(i).getRoomName().equalsIgnoreCase(homeObj.optString("id"))) {
                list.set(i, appUtils.populateHome(list.get(i), homeObj));
                break;
            }
        }
        // The list is written back even when no home matched, and is then unchanged.
        prefsHelper.putString("home_list_pref", new Gson().toJson(list));
    }

    //H.1 To handle responses of the APIs: a 401 renews the session and a 412 (the home changed
    // meanwhile) reads the home's version, each followed by the update again
    @Override
    public void onResult(String response, String url, int statusCode) {
        try {
            // url holds the service type given with each request, not an address.
            if (url.equalsIgnoreCase("edit_home")) {
                if (response != null && statusCode == 200) {
                    JSONObject homeObj = new JSONObject(response).optJSONObject("organization");
                    AppLog.warn("edit_home response", "" + homeObj);
                    storeHome(homeObj);
                    // The broadcast asks the open screens to fetch again before this one closes.
                    homeService.refreshAll(this);
                    finish();
                } else if (statusCode == 401) {
                    // The renewal answers this same listener as renew_session, which sends the
                    // update again.
                    homeService.renewSession(this, this, true, "renew_session");
                } else if (statusCode == 412) {
                    // A 412 means the sent version is stale. The current organization is fetched,
                    // its version replaces etag and the update goes out again.
                    homeService.getOrganizationDetails(homeId, this, this, true);
                } else {
                    appUtils.showErrorDialog(statusCode, this);
                }
            } else if (url.equalsIgnoreCase("renew_session")) {
                if (response != null && statusCode == 200) {
                    // The JWT must be stored before the retry, because the request headers read it
                    // from the preferences when the request is built.
                    prefsHelper.putString("jwt", new JSONObject(response).optString("jwt"));
                    homeService.updateHome(this, etag, homeId, this, true, home, "edit_home", 3);
                } else {
                    appUtils.showErrorDialog(statusCode, this);
                }
            } else if (url.equalsIgnoreCase("getOrganizationDetails")) {
                if (response != null && statusCode == 200) {
                    JSONObject homeObj = new JSONObject(response).optJSONObject("organization");
                    storeHome(homeObj);
                    // The retry's Etag header now matches the server's current version.
                    etag = homeObj.optString("version");
                    homeService.updateHome(this, etag, homeId, this, true, home, "edit_home", 3);
                } else {
                    appUtils.showErrorDialog(statusCode, this);
                }
            }
        } catch (JSONException e) {
            // A reply that could not be parsed is reported with its status code, which may be 200.
            e.printStackTrace();
            appUtils.showErrorDialog(statusCode, this);
        }
    }
}
