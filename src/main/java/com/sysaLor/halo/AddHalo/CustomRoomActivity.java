/*
 * Screen for naming a custom room. It hosts RoomNameFragment and, when Next is tapped in the
 * toolbar, asks the fragment to submit. The chosen name and type come back through
 * RoomTypeListener.onRoomTypeSelected. When the screen was opened for an existing home, the name
 * is checked against the rooms saved under "room_list_pref" for that home. A duplicate shows an
 * alert; otherwise StartSetup is launched with the room details and the Wi-Fi extras this activity
 * received.
 */
package com.sysaLor.halo.AddHalo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.RoomRelated.RoomNameFragment;
import com.sysaLor.halo.RoomRelated.RoomTypeListener;

import java.util.ArrayList;
import java.util.List;

public class CustomRoomActivity extends AppCompatActivity implements View.OnClickListener, RoomTypeListener {
    private RoomNameFragment roomFragment;
    private HaloUtils setupHelper;
    private TextView rightTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupHelper = new HaloUtils(this);
        setupHelper.initLanguage();
        setContentView(R.layout.activity_custom_room);
        setupToolbar();
        // After recreation the fragment manager restores the fragment on its own, so the existing
        // one is looked up instead of adding a second copy.
        if (savedInstanceState != null) {
            roomFragment = (RoomNameFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
            return;
        }
        roomFragment = new RoomNameFragment();
        Bundle bundle = new Bundle();
        // The room_type extra, when present, is passed to the fragment as its argument.
        if (getIntent().hasExtra("room_type"))
            bundle.putString("room_type", getIntent().getStringExtra("room_type"));
        roomFragment.setArguments(bundle);
        showFragment(roomFragment);
    }

    /**
     * The fragment is added rather than replaced and put on the back stack, so the first fragment
     * is back-stack entry number one.
     */
    public void showFragment(Fragment fragment) {
        FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
        fts.add(R.id.fragmentLayout, fragment);
        fts.addToBackStack(null);
        fts.commit();
    }

    public void setupToolbar() {
        rightTitleView = (TextView) findViewById(R.id.right_title);
        rightTitleView.setText(getResources().getString(R.string.next_small));
        rightTitleView.setOnClickListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        // pad the toolbar below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setPadding(0, setupHelper.getStatusBarHeight(this), 0, 0);
        }
        //add back arrow to toolbar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.custom_room_name));
    }

    @Override
    public void onClick(View v) {
        if (v == rightTitleView) {
            // Hides the keyboard before the fragment handles the submit.
            setupHelper.hideKeyboard(this);
            roomFragment.submitRoom();
        }
    }

    @Override
    public void onBackPressed() {
        // With only the first fragment on the stack, popping it would leave an empty container, so
        // the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRoomTypeSelected(String roomName, String roomType) {
        AppLog.warn("roomName: ", roomName + " roomType: " + roomType);
        boolean roomExists = false;
        if (getIntent().hasExtra("homeParentId")) {
            List roomList = new ArrayList<>
                    (setupHelper.parseHomeList("room_list_pref", this));
            for (int i = 0; i < roomList.size(); i++) {
                DeviceDetails roomDetails = (DeviceDetails) roomList.get(i);
                // A room counts as a duplicate when its owner name equals homeParentId and its
                // display name equals the new name, both ignoring case. The first match shows the
                // alert and stops the loop.
                if (roomDetails.getOwnerName().
                        equalsIgnoreCase(getIntent().getStringExtra("homeParentId"))
                        && roomDetails.getDisplayName().equalsIgnoreCase(roomName)) {
                    setupHelper.showAlertDialog(getResources().getString(R.string.room_exist), this);
                    roomExists = true;
                    break;
                }
            }
        }
        // When no duplicate is found, or there is no homeParentId to check against, setup moves on
        // to StartSetup.
        if (!roomExists) {
            Intent tempIntent = new Intent(this, StartSetup.class);
            tempIntent.putExtra("type", "3sec");
            tempIntent.putExtra("room_type", roomType);
            // isCustom is fixed to "1" here. ConfirmSelections reads extras under these same
            // names, and there a missing isCustom means "0".
            tempIntent.putExtra("isCustom", "1");
            tempIntent.putExtra("custom_room_name", roomName);
            // The Wi-Fi name, security number and password are passed on only if this activity
            // received them.
            if (getIntent().hasExtra("wifi_ssid"))
                tempIntent.putExtra("wifi_ssid", getIntent().getStringExtra("wifi_ssid"));
            if (getIntent().hasExtra("security_number"))
                tempIntent.putExtra("security_number", getIntent().getStringExtra("security_number"));
            if (getIntent().hasExtra("wifi_password"))
                tempIntent.putExtra("wifi_password", getIntent().getStringExtra("wifi_password"));
            if (getIntent().hasExtra("homeParentId")) {
                tempIntent.putExtra("homeParentId Add room to halo"
                        , getIntent().getStringExtra("homeParentId"));
                tempIntent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
            }
            // This activity is not finished, so pressing back from StartSetup returns to the room
            // name screen.
            startActivity(tempIntent);
        }
    }
}
