/*
 * Lets the user pick a room for the device being set up, then starts StartSetup with that room and
 * the Wi-Fi details carried in from the launching intent. onCreate builds the list from
 * R.array.room_array and preselects any room saved under "try_again_params". A list click either
 * stores the choice in selectedRoom or opens CustomRoomActivity. The Next button reads
 * selectedRoom: bedroom and kids' bedroom choices go through a naming dialog first, and other
 * rooms go straight on. When a "homeParentId" extra is present, both routes first reject a room
 * name that already exists under that parent in the "room_list_pref" list.
 */
package com.sysaLor.halo.AddHalo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.R;
import com.sysaLor.halo.adapter.SelectableDeviceAdapter;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.DeviceSettings;
import com.sysaLor.halo.model.DisplayOption;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class AddRoomtoHalo extends AppCompatActivity implements View.OnClickListener {

    /**
     * Assigned by loadRooms, so loadRooms must run before onCreate attaches the click listener to
     * it.
     */
    private ListView roomListView;
    /**
     * loadRooms iterates this array, so it must be filled before loadRooms is called.
     */
    private String[] roomNames;
    /**
     * The choice that Next acts on. It stays null until a list click or a saved-room match in
     * loadRooms sets it, and Next shows an alert instead of continuing while it is null.
     */
    private String selectedRoom = null;
    private TextView nextButton;
    private HaloUtils appUtils;
    /**
     * Set by the duplicate check in onClick. It is reset to false on each list click and again
     * before each check, so an earlier match cannot block a later choice.
     */
    private boolean roomExists = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils = new HaloUtils(this);
        appUtils.initLanguage();

        setContentView(R.layout.add_roomto_halo);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupToolbar();
        // Must come before loadRooms, which builds one row per entry of this array.
        roomNames = getResources().getStringArray(R.array.room_array);
        loadRooms();
        roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                roomExists = false;
                ((SelectableDeviceAdapter) roomListView.getAdapter()).setSelectedPosition(i);
                final DisplayOption selectedItem = (DisplayOption) adapterView.getItemAtPosition(i);
                AppLog.warn("selectedroom", "selected room" + selectedItem.getName());

                // The custom entry is recognised by its display text, compared ignoring case with
                // R.string.customroom, so the array entry and that string must keep the same text.
                if (selectedItem.getName().equalsIgnoreCase(getResources().getString(R.string.customroom))) {
                    Intent customIntent = new Intent(AddRoomtoHalo.this, CustomRoomActivity.class);

                    // Each optional extra is copied only when this screen received it, so
                    // CustomRoomActivity sees the same subset of extras.
                    if (getIntent().hasExtra("homeParentId")) {
                        customIntent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                    }
                    if (getIntent().hasExtra("wifi_ssid")) {
                        customIntent.putExtra("wifi_ssid", getIntent().getStringExtra("wifi_ssid"));
                    }
                    if (getIntent().hasExtra("security_number")) {
                        customIntent.putExtra("security_number", getIntent().getStringExtra("security_number"));
                    }
                    if (getIntent().hasExtra("wifi_password")) {
                        customIntent.putExtra("wifi_password", getIntent().getStringExtra("wifi_password"));
                    }
                    startActivity(customIntent);

                } else {
                    // Any other row only records its name; setup waits for the Next button.
                    selectedRoom = selectedItem.getName();
                }
            }
        });

    }

    public void setupToolbar() {
        nextButton = (TextView) findViewById(R.id.right_title);
        nextButton.setText(getResources().getString(R.string.next_small));
        nextButton.setOnClickListener(this);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(mToolbar);

        // Top padding equal to the status bar height is added on Lollipop and later only; older
        // versions keep the toolbar unpadded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setPadding(0, appUtils.getStatusBarHeight(this), 0, 0);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow behaves exactly like the system Back key.
                AddRoomtoHalo.this.onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.select_room));
    }

    /**
     * Asks for a name for bedroom-type rooms, then runs the same duplicate check and StartSetup
     * launch as onClick, adding the custom-name extras. It is reached only from onClick, when
     * selectedRoom matches R.string.bedroom or R.string.kids_bedroom.
     */
    private void showCustomRoomDialog() {
        // Setup Dialog View
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_popup_layout);
        dialog.setCancelable(true);
        // Applies pan mode to the activity's window, not the dialog's, when the keyboard opens for
        // the name field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Get edit box
        final EditText customNameEdit = (EditText) dialog.findViewById(R.id.editText_whose_bedroom_name);
        customNameEdit.clearFocus();
        final TextView textViewOk = (TextView) dialog.findViewById(R.id.ok_edit_reason);
        textViewOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the check, so a duplicate alert appears over the room
                // list and the typed name is discarded.
                dialog.dismiss();
                // This local flag is separate from the roomExists field, so this path leaves the
                // field onClick uses untouched.
                boolean roomExists = false;
                // The duplicate check runs only when a parent id was passed in; without one, every
                // room is accepted.
                if (getIntent().hasExtra("homeParentId")) {
                    ArrayList<DeviceDetails> dd = new ArrayList<>(appUtils.parseHomeList("room_list_pref",
                            AddRoomtoHalo.this));
                    for (int i = 0; i < dd.size(); i++) {
                        DeviceDetails deviceDetails = dd.get(i);
                        // A match needs both the owner name equal to the parent id and the display
                        // name equal to selectedRoom, each compared ignoring case. The typed
                        // custom name plays no part in this comparison.
                        if (deviceDetails.getOwnerName().equalsIgnoreCase(getIntent().getStringExtra("homeParentId"))
                                && deviceDetails.getDisplayName().equalsIgnoreCase(selectedRoom)) {
                            appUtils.showAlertDialog(getResources().getString(R.string.room_exist), AddRoomtoHalo.this);
                            roomExists = true;
                            break;
                        }
                    }
                }
                if (!roomExists) {
                    Intent connectIntent = new Intent(AddRoomtoHalo.this, StartSetup.class);
                    connectIntent.putExtra("type", "3sec");
                    connectIntent.putExtra("room_type", selectedRoom);
                    // An empty or all-space name sends isCustom "0" and no custom_room_name, so
                    // StartSetup receives only the plain room type.
                    if (customNameEdit.getText().toString().trim().length() > 0) {
                        connectIntent.putExtra("isCustom", "1");
                        // A name that already contains a bedroom word (the localized
                        // R.string.bedroom, "Bedroom" or "Dormitorio", matched case-sensitively)
                        // is sent unchanged instead of being put into a template.
                        if (customNameEdit.getText().toString().trim().contains(getString(R.string.bedroom)) || customNameEdit.getText().toString().trim().contains("Bedroom") || customNameEdit.getText().toString().trim().contains("Dormitorio")) {
                            connectIntent.putExtra("custom_room_name", customNameEdit.getText().toString().trim());
                        } else {
                            String s = customNameEdit.getText().toString().trim();
                            // last two characters decide whether the name is already possessive
                            String suffix = s.length() > 2 ? s.substring(s.length() - 2) : s;
                            // "Anna's" has the suffix "'s" and uses R.string.custom_name1, while
                            // "Sam" has the suffix "am" and uses R.string.custom_name. A name of
                            // two characters or fewer is compared whole, so "'s" by itself also
                            // picks custom_name1.
                            if (suffix.equalsIgnoreCase("'s")) {
                                connectIntent.putExtra("custom_room_name", String.format(getString(R.string.custom_name1), customNameEdit.getText().toString().trim()));
                            } else {
                                connectIntent.putExtra("custom_room_name", String.format(getString(R.string.custom_name), customNameEdit.getText().toString().trim()));
                            }
                        }
                    } else {
                        connectIntent.putExtra("isCustom", "0");
                    }
                    if (getIntent().hasExtra("wifi_ssid")) {
                        connectIntent.putExtra("wifi_ssid", getIntent().getStringExtra("wifi_ssid"));
                    }
                    if (getIntent().hasExtra("security_number")) {
                        connectIntent.putExtra("security_number", getIntent().getStringExtra("security_number"));
                    }
                    if (getIntent().hasExtra("wifi_password")) {
                        connectIntent.putExtra("wifi_password", getIntent().getStringExtra("wifi_password"));
                    }
                    if (getIntent().hasExtra("homeParentId")) {
                        AppLog.warn("homeParentId Add room to halo", getIntent().getStringExtra("homeParentId"));
                        connectIntent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                    }
                    startActivity(connectIntent);
                }
            }
        });

        dialog.show();
    }

    /**
     * Builds one DisplayOption per entry of roomNames, in array order, and installs them in a
     * SelectableDeviceAdapter on the list.
     */
    private void loadRooms() {

        Gson gson = new Gson();
        PreferenceStore storePrefs = new PreferenceStore(this);
        // deviceSettings can be null here when nothing usable is stored, and the loop checks it
        // before each use.
        DeviceSettings deviceSettings = gson.fromJson(storePrefs.getString("try_again_params"), DeviceSettings.class);
        roomListView = (ListView) findViewById(R.id.rooms_list_view);
        List<DisplayOption> displayOptions = new ArrayList<DisplayOption>();
        for (int i = 0; i < roomNames.length; i++) {
            final DisplayOption dis = new DisplayOption();
            dis.setName(roomNames[i]);
            // Only the entry named "Custom" (ignoring case) is flagged visible; every other entry
            // is flagged not visible.
            if (roomNames[i].equalsIgnoreCase("Custom")) {
                dis.setVisible(true);
            } else {
                // A row whose name equals the saved room type, ignoring case, is enabled and
                // preselected through selectedRoom, so Next can proceed without a tap.
                if (deviceSettings != null && deviceSettings.getRoomType() != null && roomNames[i].equalsIgnoreCase(deviceSettings.getRoomType())) {
                    selectedRoom = roomNames[i];
                    dis.setEnabled(true);
                    dis.setVisible(false);
                } else {
                    dis.setVisible(false);
                }
            }
            displayOptions.add(dis);
        }
        SelectableDeviceAdapter adapter = new SelectableDeviceAdapter(this, R.layout.new_device_items, displayOptions);
        roomListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

        // Only the toolbar's Next text is handled here; the back arrow has its own listener.
        if (v == nextButton) {
            if (selectedRoom == null) {
                appUtils.showAlertDialog(getResources().getString(R.string.pease_select_room), this);
            } else if (selectedRoom.equalsIgnoreCase(getResources().getString(R.string.bedroom)) || selectedRoom.equalsIgnoreCase(getResources().getString(R.string.kids_bedroom))) {
                showCustomRoomDialog();

            } else {
                roomExists = false;
                // Same parent-scoped duplicate check as in showCustomRoomDialog, but it records
                // the result in the roomExists field.
                if (getIntent().hasExtra("homeParentId")) {
                    ArrayList<DeviceDetails> dd = new ArrayList<>(appUtils.parseHomeList("room_list_pref",
                            AddRoomtoHalo.this));
                    for (int i = 0; i < dd.size(); i++) {
                        DeviceDetails deviceDetails = dd.get(i);
                        if (deviceDetails.getOwnerName().equalsIgnoreCase(getIntent().getStringExtra("homeParentId"))
                                && deviceDetails.getDisplayName().equalsIgnoreCase(selectedRoom)) {
                            appUtils.showAlertDialog(getResources().getString(R.string.room_exist), AddRoomtoHalo.this);
                            roomExists = true;
                            break;
                        }
                    }
                }
                if (!roomExists) {
                    Intent connectIntent = new Intent(AddRoomtoHalo.this, StartSetup.class);
                    connectIntent.putExtra("type", "3sec");
                    connectIntent.putExtra("room_type", selectedRoom);
                    // Rooms reaching this branch never get a custom name, so isCustom is always
                    // "0" here.
                    connectIntent.putExtra("isCustom", "0");
                    if (getIntent().hasExtra("wifi_ssid")) {
                        connectIntent.putExtra("wifi_ssid", getIntent().getStringExtra("wifi_ssid"));
                    }
                    if (getIntent().hasExtra("security_number")) {
                        connectIntent.putExtra("security_number", getIntent().getStringExtra("security_number"));
                    }
                    if (getIntent().hasExtra("wifi_password")) {
                        connectIntent.putExtra("wifi_password", getIntent().getStringExtra("wifi_password"));
                    }
                    if (getIntent().hasExtra("homeParentId")) {
                        AppLog.warn("homeParentId Add room to halo", getIntent().getStringExtra("homeParentId"));
                        connectIntent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                    }
                    startActivity(connectIntent);
                }
            }
        }


    }

}
