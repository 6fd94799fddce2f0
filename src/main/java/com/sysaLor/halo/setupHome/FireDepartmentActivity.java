/*
 * Lets the user edit a home's fire-department settings in two steps. FireDepartmentFragment is
 * shown first. Result code 6 stacks a FireDepartmentContactFragment on top, and other codes copy
 * the own-department flag and the contact into the held home and send an update tagged
 * "edit_fire_info". The toolbar Save button submits whichever of the two fragments is on top.
 * onResult handles replies as the emergency-contact screen does: on success it rewrites the stored
 * home list, saves the fire contact when the home uses its own department, and finishes with the
 * new values. A 401 logs in again and a 412 re-reads the organization, and each then resends the
 * update.
 */
package com.sysaLor.halo.setupHome;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.network.SessionAwareTask;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FireDepartmentActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, ResponseListener, FireDepartmentContactFragment.ContactCallback, FireDepartmentFragment.Callback {

    /**
     * The home being edited, read from the intent. The favorite flag carries whether the home uses
     * its own fire department. createdDate and modifiedDate carry the fire contact name and
     * number, as onResult maps them from "fireContactName" and "fireContactNumber".
     */
    private DeviceDetails home;
    private ApiClient homeService;
    private PreferenceStore prefsHelper;
    private HaloUtils appUtils;

    private TextView saveButton;
    /**
     * Filled only when the update succeeds, then returned through setResult.
     */
    private Intent resultIntent;
    /**
     * Points at this activity and is handed to network calls, so their replies reach onResult.
     */
    private ResponseListener apiCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils = new HaloUtils(this);
        appUtils.initLanguage();
        setContentView(R.layout.activity_fire_department);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Runs before the first fragment is added, so back-stack counting starts from the
        // selection fragment.
        appUtils.clearBackStack(fragmentManager);

        setupFragment();
        setupToolbar();
    }

    //A.1 To setup Fragment
    private void setupFragment() {
        // Creates the service, store, home and result intent before any fragment callback or reply
        // can use them.
        apiCallback = this;
        homeService = new ApiClient(this);
        prefsHelper = new PreferenceStore(this);
        // getSerializableExtra returns null without "about_home", and the update and retry paths
        // dereference home.
        home = (DeviceDetails) getIntent().getSerializableExtra("about_home");
        appUtils = new HaloUtils(this);
        FireDepartmentFragment fragment = new FireDepartmentFragment();
        Bundle bundle = new Bundle();
        // Both fragments receive the same home under "about_home".
        bundle.putSerializable("about_home", home);
        fragment.setArguments(bundle);
        showFragment(fragment);
        // commit only schedules the transaction, so the listener is set before the fragment is
        // created.
        fragment.setListener(this);
        resultIntent = new Intent();
    }

    //B.1 to setup toolbar
    public void setupToolbar() {
        saveButton = (TextView) findViewById(R.id.right_title);
        saveButton.setText(getResources().getString(R.string.save));
        saveButton.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);

        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);

        // From API 21 the toolbar is padded down by the status bar height.
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setPadding(0, appUtils.getStatusBarHeight(this), 0, 0);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the arrow pops the contact step before it leaves
                // the screen.
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.fire_dept_contact));
    }

    //C.1 to show fragment
    public void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Each call adds a fragment over the previous one and pushes one back-stack entry. After
        // the contact step the count is 2.
        fragmentTransaction.add(R.id.fireDeptFragment, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fireDeptFragment);
                if (fragment != null) {
                }
            }
        });
    }

    //D.1 Callback implementation for change department fragment
    @Override
    public void onHomeSetupResult(int result_code, DeviceDetails deviceDetails) {
        // Code 6 means the user chose to enter a contact, so the contact fragment is pushed and
        // nothing is sent yet.
        if (result_code == 6) {
            FireDepartmentContactFragment contactFragment = new FireDepartmentContactFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("about_home", home);
            contactFragment.setArguments(bundle);
            contactFragment.setListener(this);
            showFragment(contactFragment);
        } else {
            // Code 2 clears the own-department flag, and code 7 takes it from the fragment's
            // details. Any other code leaves the flag unchanged.
            if (result_code == 2) {
                home.setFavorite(false);
            } else if (result_code == 7) {
                home.setFavorite(deviceDetails.isFavorite());
            }
            // Null values keep the stored contact. For example, a code-2 result with no contact
            // still sends the previous name and number.
            if (deviceDetails.getCreatedDate() != null)
                home.setCreatedDate(deviceDetails.getCreatedDate());
            if (deviceDetails.getModifiedDate() != null)
                home.setModifiedDate(deviceDetails.getModifiedDate());
            // The deviceName goes in as the version. "edit_fire_info" is the tag onResult matches
            // on.
            homeService.updateHome(this, home.getDeviceName(), home.getRoomName(), apiCallback, true, home, "edit_fire_info", 1);
        }
    }

    //E.1 Callback from the fragments, nothing to do here
    @Override
    public void setButtonEnabled(boolean isEnabled) {

    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            // findFragmentById returns the fragment most recently added to the container, so after
            // code 6 Save submits the contact fragment and otherwise the selection.
            Fragment fragment = getSupportFragmentManager().findFragmentById((R.id.fireDeptFragment));
            if (fragment != null) {
                if (fragment instanceof FireDepartmentFragment) {
                    ((FireDepartmentFragment) fragment).submitSelection();
                } else if (fragment instanceof FireDepartmentContactFragment) {
                    ((FireDepartmentContactFragment) fragment).submitContact();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means only the selection fragment remains, so the screen finishes. With 2
        // entries, back pops the contact fragment and returns to the selection.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    //F.1 To handle responses from APIs
    @Override
    public void onResult(String response, String url, int statusCode) {
        // Replies carry the tag given with the request; other tags are ignored.
        if (url.equalsIgnoreCase("edit_fire_info")) {
            if (response != null) {
                if (statusCode == 200) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        AppLog.warn("edit_home response", "" + jsonObj.toString());
                        JSONObject homeObj = jsonObj.optJSONObject("organization");

                        Gson gson = new Gson();
                        List<DeviceDetails> list = new ArrayList<>(appUtils.parseHomeList("home_list_pref", this));
                        for (int i = 0; i < list.size(); i++) {
                            DeviceDetails home_details = list.get(i);
                            // The stored home whose roomName matches the organization "id"
                            // (ignoring case) is the one refreshed, and its deviceName takes the
                            // new "version".
                            if (home_details.getRoomName().equalsIgnoreCase(homeObj.optString("id"))) {
                                AppLog.info("if edit home", "if edit home");
                                home_details.setFirmwareUrl(homeObj.optString("createdById"));
                                home_details.setDeviceName(homeObj.optString("version"));
                                home_details.setRoomName(homeObj.optString("id"));
                                home_details.setModelNumber(homeObj.optString("accountId"));
                                home_details.setOwnerName(homeObj.optString("parentId"));
                                home_details.setGroupName(homeObj.optString("organizationTemplateId"));
                                home_details.setDescription(homeObj.optString("name"));
                                // optInt yields 0 when "homeImageID" is missing or not numeric.
                                home_details.setSortOrder(homeObj.optInt("homeImageID"));
                                home_details.setMacAddress(homeObj.optString("homeNames"));
                                // A JSON null arrives from optString as the text "null" and is
                                // stored as a real null.
                                if (homeObj.optString("sameNumber").equalsIgnoreCase("null"))
                                    home_details.setIconName(null);
                                else
                                    home_details.setIconName(homeObj.optString("sameNumber"));
                                home_details.setImageUrl(homeObj.optString("emergencyContactNumber"));
                                home_details.setThumbnail(homeObj.optString("emergencyContactName"));
                                home_details.setDisplayName(homeObj.optString("organizationName"));

                                AppLog.warnFor(this, "image id: " + homeObj.optInt("homeImageID"));

                                home_details.setProtocol(homeObj.optString("address"));
                                home_details.setVersion(homeObj.optString("address-2"));
                                home_details.setCategory(homeObj.optString("city"));
                                home_details.setStatusText(homeObj.optString("state"));
                                home_details.setLocationName(homeObj.optString("postalCode"));
                                home_details.setNotes(homeObj.optString("countryCode"));
                                home_details.setLastUpdate(homeObj.optString("customimage"));
                                home_details.setCreatedDate(homeObj.optString("fireContactName"));
                                home_details.setModifiedDate(homeObj.optString("fireContactNumber"));

                                // The flag is true only for the text "true" in any case. For
                                // example "TRUE" gives true, while "null" or "1" gives false.
                                if (homeObj.optString("isOwnFireDept").equalsIgnoreCase("null"))
                                    home_details.setFavorite(false);
                                else
                                    home_details.setFavorite(homeObj.optString("isOwnFireDept").equalsIgnoreCase("true"));

                                AppLog.warn("lat long : ", homeObj.optString("latitude") + " " + homeObj.optString("Longitude"));

                                // Coordinates are set only when present and numeric; otherwise the
                                // old values stay.
                                if (!homeObj.optString("latitude").equalsIgnoreCase("null") && HaloUtils.isNumeric(homeObj.optString("latitude"))) {
                                    home_details.setLatitude(Double.valueOf(homeObj.optString("latitude")));
                                }

                                if (!homeObj.optString("Longitude").equalsIgnoreCase("null") && HaloUtils.isNumeric(homeObj.optString("Longitude"))) {
                                    home_details.setLongitude(Double.valueOf(homeObj.optString("Longitude")));
                                }
                                home_details.setSerialNumber(homeObj.optString("roomType"));
                                home_details.setOwnerName(homeObj.optString("parentId"));
                                home_details.setDeviceName(homeObj.optString("version"));
                                // Replaces the entry at the same index, and break stops after the
                                // first match.
                                list.remove(i);
                                list.add(i, home_details);
                                break;
                            }
                        }
                        // Writes the whole list back to "home_list_pref", unchanged if no home
                        // matched.
                        String jsonUser = gson.toJson(list);

                        prefsHelper.putString("home_list_pref", jsonUser);
                        // Reads the flag from the held home, not from the reply. When it is set,
                        // the contact name and number kept in createdDate and modifiedDate are
                        // saved.
                        if (home != null && home.isFavorite()) {
                            homeService.saveFireContact(home.getCreatedDate(), home.getModifiedDate(), this);
                        }

                        resultIntent.putExtra("FireContactName", homeObj.optString("fireContactName"));
                        resultIntent.putExtra("FireContactNumber", homeObj.optString("fireContactNumber"));

                        // Maps the flag the same way as at the stored entry, so the caller and the
                        // stored list agree.
                        if (homeObj.optString("isOwnFireDept").equalsIgnoreCase("null"))
                            resultIntent.putExtra("isOwnFireDept", false);
                        else
                            resultIntent.putExtra("isOwnFireDept", homeObj.optString("isOwnFireDept").equalsIgnoreCase("true"));
                        resultIntent.putExtra("eTag", homeObj.optString("version"));
                        // -1 is the value of RESULT_OK. The new version is returned as "eTag".
                        setResult(-1, resultIntent);
                        finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (statusCode == 401) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        JSONObject object = jsonObj.optJSONObject("error");
                        // Only an "Unauthorized" message starts a login; other 401 bodies show the
                        // error dialog.
                        if (object.optString("message").equalsIgnoreCase("Unauthorized")) {
                            AppLog.warn("call renew session", "call renew session");
                            if (appUtils.isNetworkAvailable()) {
                                // Logs in with the stored email and password, and the reply comes
                                // back tagged "renew_session". Without a network nothing is
                                // retried.
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("emailAddress", prefsHelper.getString("email"));
                                params.put("password", prefsHelper.getString("password"));
                                params.put("accountId", "YOUR_XIVELY_ACCOUNT_ID");
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/json");
                                new SessionAwareTask(this, apiCallback, "https://id.xively.com:443/api/v1/auth/login-user", "renew_session", params, headers, true).execute();
                            } else {
                                appUtils.showNoInternetDialog(this);
                            }
                        } else {
                            appUtils.showErrorDialog(statusCode, this);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (statusCode == 412) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        JSONObject object = jsonObj.optJSONObject("error");
                        // On "Precondition Failed" the current organization is fetched to get a
                        // fresh version, and the reply comes back tagged "getOrganizationDetails".
                        if (object.optString("message").equalsIgnoreCase("Precondition Failed")) {
                            AppLog.warn("call renew session", "call renew session");
                            homeService.getOrganizationDetails(home.getRoomName(), this, apiCallback, true);
                        } else {
                            appUtils.showErrorDialog(statusCode, this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    appUtils.showErrorDialog(statusCode, this);
                }
            } else {
                // A null response on the update tag shows the error dialog with the returned
                // status.
                appUtils.showErrorDialog(statusCode, this);
            }
        } else if (url.equalsIgnoreCase("renew_session")) {
            if (response != null && statusCode == 200) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    AppLog.warn("json response in get", "json response in get");
                    // Stores the new token and resends the same update with the home's existing
                    // deviceName.
                    prefsHelper.putString("jwt", jsonObj.optString("jwt"));
                    homeService.updateHome(this, home.getDeviceName(), home.getRoomName(), apiCallback, true, home, "edit_fire_info", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                appUtils.showErrorDialog(statusCode, this);
            }

        } else if (url.equalsIgnoreCase("getOrganizationDetails")) {
            if (response != null) {
                if (statusCode == 200) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        JSONObject homeObj = jsonObj.optJSONObject("organization");
                        AppLog.warn("organization home info ", "" + homeObj.toString() + " name " + homeObj.optString("organizationName"));
                        Gson gson = new Gson();
                        List<DeviceDetails> list = new ArrayList<>(appUtils.parseHomeList("home_list_pref", this));
                        for (int i = 0; i < list.size(); i++) {
                            DeviceDetails home_details = (DeviceDetails) list.get(i);
                            if (home_details.getRoomName().equalsIgnoreCase(homeObj.optString("id"))) {
                                AppLog.info("if home info", "if info home");
                                // populateHome builds the refreshed stored entry from the
                                // organization object.
                                DeviceDetails homeItem = appUtils.populateHome(home_details, homeObj);
                                list.remove(i);
                                list.add(i, homeItem);
                                break;
                            }
                        }
                        String jsonUser = gson.toJson(list);
                        prefsHelper.putString("home_list_pref", jsonUser);
                        // Retries with the version from this reply, since the server rejected the
                        // old one.
                        homeService.updateHome(this, homeObj.optString("version"), home.getRoomName(), apiCallback, true, home, "edit_fire_info", 1);
                    } catch (Exception e) {
                        // Any failure, including a missing "organization" object, shows the error
                        // dialog and stops the retry.
                        appUtils.showErrorDialog(statusCode, this);
                        e.printStackTrace();
                    }
                } else
                    appUtils.showErrorDialog(statusCode, this);
            }
        }
    }
}
