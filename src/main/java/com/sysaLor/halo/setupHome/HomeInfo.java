package com.sysaLor.halo.setupHome;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows a home's address, fire department and emergency contact (the stored record of the homeId
 * extra), with the entries that edit them: EditHomeScreen for the name, address and picture,
 * FireDepartmentActivity and EmergencyContactActivity for the two contacts. The goToEdit extra
 * opens EditHomeScreen at once.
 */
public class HomeInfo extends AppCompatActivity implements View.OnClickListener {

    private DeviceDetails home;
    private HaloUtils appUtils;
    private String homeId;

    private TextView editButton, nameText, addressText, fireNameText, fireNumberText, emergencyNameText, emergencyNumberText;
    private TextView editFireText, editEmergencyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils = new HaloUtils(this);
        appUtils.initLanguage();
        setContentView(R.layout.home_info);
        homeId = getIntent().getStringExtra("homeId");
        initViews();
        setupToolbar();
    }

    //A.1 To find the views
    private void initViews() {
        nameText = (TextView) findViewById(R.id.home_info_name);
        addressText = (TextView) findViewById(R.id.home_info_address);
        fireNameText = (TextView) findViewById(R.id.home_info_fire_name);
        fireNumberText = (TextView) findViewById(R.id.home_info_fire_number);
        emergencyNameText = (TextView) findViewById(R.id.home_info_emergency_name);
        emergencyNumberText = (TextView) findViewById(R.id.home_info_emergency_number);
        editFireText = (TextView) findViewById(R.id.edit_fire_dept_tv);
        editFireText.setOnClickListener(this);
        editEmergencyText = (TextView) findViewById(R.id.edit_emergency_contact_tv);
        editEmergencyText.setOnClickListener(this);
    }

    //B.1 To setup toolbar
    public void setupToolbar() {
        editButton = (TextView) findViewById(R.id.right_title);
        editButton.setText(getResources().getString(R.string.edit));
        editButton.setOnClickListener(this);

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
        getSupportActionBar().setTitle(getResources().getString(R.string.home_info));
    }

    /**
     * The edit screens store what the cloud answered in home_list_pref, so the home is read again
     * whenever this screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadHome();
        // goToEdit (deleting the only home) opens the edit screen once.
        if (home != null && getIntent().hasExtra("goToEdit")) {
            getIntent().removeExtra("goToEdit");
            openEditHome();
        }
    }

    //C.1 To read the home from the stored list
    private void loadHome() {
        List<DeviceDetails> list = new ArrayList<>(appUtils.parseHomeList("home_list_pref", this));
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getRoomName().equalsIgnoreCase(homeId)) {
                home = list.get(i);
                break;
            }
        }
        if (home == null) {
            AppLog.info("home info", "no stored home " + homeId);
            return;
        }
        showHome();
    }

    //D.1 To show the home; the record keeps the fire contact in createdDate/modifiedDate and the
    // emergency contact in thumbnail/imageUrl
    private void showHome() {
        nameText.setText(home.getDisplayName());
        addressText.setText(getAddress());
        fireNameText.setText(textOrNotAdded(home.getCreatedDate()));
        fireNumberText.setText(appUtils.isEmptyOrNull(home.getCreatedDate()) ? "" : textOrNotAdded(home.getModifiedDate()));
        emergencyNameText.setText(textOrNotAdded(home.getThumbnail()));
        emergencyNumberText.setText(appUtils.isEmptyOrNull(home.getThumbnail()) ? "" : textOrNotAdded(home.getImageUrl()));
    }

    private String textOrNotAdded(String text) {
        return appUtils.isEmptyOrNull(text) ? getResources().getString(R.string.not_added) : text;
    }

    /**
     * Street lines, city, state and zip, and the country, leaving out the parts that are not set.
     */
    private String getAddress() {
        StringBuilder address = new StringBuilder();
        String[] parts = {home.getProtocol(), home.getVersion(), home.getCategory(), home.getStatusText(),
                home.getLocationName(), getCountryName()};
        for (String part : parts) {
            if (!appUtils.isEmptyOrNull(part)) {
                if (address.length() > 0) {
                    address.append(", ");
                }
                address.append(part);
            }
        }
        return address.toString();
    }

    private String getCountryName() {
        if (appUtils.isEmptyOrNull(home.getNotes())) {
            return null;
        }
        return new Locale("", home.getNotes()).getDisplayCountry().trim();
    }

    //E.1 To open the edit screen with the form extras HomeGalleryActivity also passes on
    private void openEditHome() {
        Intent intent = new Intent(this, EditHomeScreen.class);
        intent.putExtra("home_name", home.getDisplayName());
        intent.putExtra("country", getCountryName());
        intent.putExtra("country_code", home.getNotes());
        intent.putExtra("state", home.getStatusText());
        intent.putExtra("city", home.getCategory());
        intent.putExtra("street", home.getProtocol());
        intent.putExtra("zipCode", home.getLocationName());
        intent.putExtra("etag", home.getDeviceName());
        intent.putExtra("id", home.getRoomName());
        intent.putExtra("imageId", home.getSortOrder());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (home == null) {
            return;
        }
        if (v == editButton) {
            openEditHome();
        } else if (v == editFireText) {
            Intent intent = new Intent(this, FireDepartmentActivity.class);
            intent.putExtra("about_home", home);
            startActivityForResult(intent, 1);
        } else if (v == editEmergencyText) {
            Intent intent = new Intent(this, EmergencyContactActivity.class);
            intent.putExtra("about_home", home);
            startActivityForResult(intent, 2);
        }
    }

    //F.1 The contact screens return what the cloud stored and the home's new version
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || home == null) {
            return;
        }
        if (requestCode == 1) {
            home.setCreatedDate(data.getStringExtra("FireContactName"));
            home.setModifiedDate(data.getStringExtra("FireContactNumber"));
            home.setFavorite(data.getBooleanExtra("isOwnFireDept", false));
        } else if (requestCode == 2) {
            home.setThumbnail(data.getStringExtra("EmergencyContactName"));
            home.setImageUrl(data.getStringExtra("EmergencyContactNumber"));
        }
        home.setDeviceName(data.getStringExtra("eTag"));
        showHome();
    }
}
