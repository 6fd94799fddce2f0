/*
 * Lets the user choose which weather radio alert types a home's radio devices report, and keeps
 * that choice as two 32-character bit strings stored with bit 0 first. onCreate reads the home's
 * radio device values from stored preferences into binaryList, copies them into the two builders,
 * marks the matching alerts and builds the expandable groups. The screen opens in a collapsed view
 * of eight ranked groups. Child clicks and select-all flip both the item flags and their bits. The
 * non-weather group hands the bits to NonWeatherAlerts and takes back bits 2 onward of the second
 * string, and saving publishes both strings as longs to every device topic.
 */
package com.sysaLor.halo.WeatherRadio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.adapter.RadioListAdapter;
import com.sysaLor.halo.halotutorials.WeatherRadioNotiTutorial;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.model.ItemGroup;
import com.sysaLor.halo.model.ListItem;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The bit builders, the groups list and selectedCount are shared by the click listeners, the
 * confirm dialog and the view toggles. Any change to one path must keep item flags and bits in
 * step.
 */
public class WeatherRadioNotifications extends AppCompatActivity implements View.OnClickListener {

    private ExpandableListView settingsList;
    private TextView helpView, showMoreView, selectAllView, rightTitleView;
    private RadioListAdapter adapter;
    /**
     * True while the collapsed eight-group view is shown. Child clicks read it to choose how a
     * group position maps to the second bit string, and whether the label is recomputed from
     * alertIndexes or from selectedCount.
     */
    boolean showingLess = false;
    private HaloUtils utils;
    private PreferenceStore prefs;
    /**
     * Starts true and is cleared in onCreate once any built item is unselected; only onCreate
     * reads it, to pick the first select-all label.
     */
    private boolean allSelected = true;
    private ArrayList<ItemGroup> groups = new ArrayList();
    /**
     * Flat list of every alert parsed by loadAlerts. applyBinaryToAlerts marks entries through
     * each entry's description index. buildGroups then consumes the list from the front, one entry
     * per group item, so its order must match the items' order across all groups.
     */
    private ArrayList<ListItem> alerts = new ArrayList();
    /**
     * Rooms of the home named by the homeId extra, rebuilt on each loadHomeSettings call.
     */
    private List<DeviceDetails> rooms;
    private HaloCommandSender radioSender;
    /**
     * Set from the menu extra in initViews; decides the action label, back handling and where
     * saveSettings navigates.
     */
    private boolean editMode = false;
    /**
     * Snapshots of the two bit strings passed to NonWeatherAlerts and refreshed from its result.
     * They stay null unless applyBinaryList ran or a result came back.
     */
    private String sendBinary1, sendBinary2;
    /**
     * The working bit strings, index 0 holding bit 0. Every toggle writes here, and saveSettings
     * reverses copies of them before conversion.
     */
    private StringBuilder binaryStringRadioEvent1, binaryStringRadioEvent2;
    private ArrayList<Integer> alertIndexes;
    /**
     * Running count of selected items. buildGroups increments it, child clicks and select-all
     * change it, and the expanded view compares it with 34.
     */
    private int selectedCount = 0;
    private String radioEvent1, radioEvent2;
    /**
     * binaryList holds per-bit "0"/"1" strings from loadHomeSettings: normally 32 for the first
     * value followed by 32 for the second. topics holds one control topic per matching radio
     * device and is used both for publishing and to tell whether the home has any device.
     */
    private ArrayList<String> binaryList, topics;
    /**
     * Set to this instance in onCreate and never cleared in this class.
     */
    public static Activity currentActivity = null;
    /**
     * Set by any child click or confirmed select-all; the navigation arrow then asks about unsaved
     * changes instead of going back.
     */
    boolean hasChanges = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new HaloUtils(this);
        utils.initLanguage();
        setContentView(R.layout.weather_radio_notifications);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        currentActivity = this;
        // The order of these calls matters. setupToolbar finds rightTitleView, which initViews
        // relabels. initViews creates the zero-filled builders and the lists that loadHomeSettings
        // and applyBinaryList write into. loadAlerts must precede applyBinaryList and buildGroups,
        // which read and consume alerts.
        setupToolbar();
        initViews();
        loadHomeSettings();
        loadAlerts();
        applyBinaryList();
        groups = buildGroups();
        // The inner break only leaves the current group, but allSelected stays false once any item
        // in any group is unselected.
        for (int i = 0; i < groups.size(); i++) {
            for (int j = 0; j < groups.get(i).items.size(); j++) {
                if (!groups.get(i).items.get(j).selected) {
                    allSelected = false;
                    break;
                }
            }
        }
        if (allSelected) {
            selectAllView.setText(getResources().getString(R.string.deselect_all));
        } else {
            selectAllView.setText(getResources().getString(R.string.select_all));
        }
        settingsList = (ExpandableListView) findViewById(R.id.wether_radio_settings);
        adapter = new RadioListAdapter(this, settingsList, groups);
        settingsList.setAdapter(adapter);
        // showLess sorts groups in place and limits the adapter to eight, so the screen opens
        // collapsed. It needs the adapter already set.
        showLess();
        // Keeps at most one group open: expanding group 3 after group 1 collapses group 1.
        // lastExpandedGroup lives in this listener instance, so it restarts at -1 whenever
        // showMore installs a new one.
        settingsList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int lastExpandedGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (lastExpandedGroup != -1 && groupPosition != lastExpandedGroup) {
                    settingsList.collapseGroup(lastExpandedGroup);
                }
                lastExpandedGroup = groupPosition;
            }
        });
        // Returning false lets the list expand or collapse the group as usual. The non-weather
        // group additionally opens NonWeatherAlerts with the topics and both bit snapshots, under
        // request code 1, which onActivityResult checks.
        settingsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView listView, View v, int groupPosition, long id) {
                // The non-weather group is found by its title, compared ignoring case with the
                // non_weather_noti string, so the check does not depend on how the groups are
                // sorted.
                if (groups.get(groupPosition).title.equalsIgnoreCase(getString(R.string.non_weather_noti))) {
                    Intent intent = new Intent(WeatherRadioNotifications.this, NonWeatherAlerts.class);
                    intent.putStringArrayListExtra("topicList", topics);
                    intent.putExtra("weatherRadio1", sendBinary1);
                    intent.putExtra("weatherRadio2", sendBinary2);
                    AppLog.warn("sending binary", "weatherRadio1: " + sendBinary1 + "weatherRadio2: " + sendBinary2);
                    // The menu extra tells the next screen it was reached in edit mode.
                    if (editMode) {
                        intent.putExtra("menu", "menu");
                    }
                    startActivityForResult(intent, 1);
                } else {
                    AppLog.info("redirect null", "redirect null");
                }
                return false;
            }
        });

        // Toggles one alert. It flips the item's selected flag, adjusts selectedCount, updates the
        // group's enabled, visible or selectable flag from the title, and writes '0' or '1' at the
        // bit index parsed from the item's subtitle. A subtitle of "7" changes character 7.
        settingsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView exlv, View view, int groupPosition, int childPosition, long id) {
                AppLog.warn("Group position :: " + groupPosition, " &&   Child position :: " + childPosition);
                hasChanges = true;
                if (groups.get(groupPosition).items.get(childPosition).selected) {
                    groups.get(groupPosition).items.get(childPosition).selected = false;
                    selectedCount--;
                    AppLog.info("counter on click minus", selectedCount + " ");
                    // Title checks run in this order, so a title holding both the watch and
                    // warning strings changes only the enabled flag.
                    if (groups.get(groupPosition).items.get(childPosition).title.contains(getResources().getString(R.string.watch))) {
                        groups.get(groupPosition).setEnabled(false);
                    } else if (groups.get(groupPosition).items.get(childPosition).title.contains(getResources().getString(R.string.warning))) {
                        groups.get(groupPosition).setVisible(false);
                    } else if (groups.get(groupPosition).items.get(childPosition).title.contains(getResources().getString(R.string.statement))) {
                        groups.get(groupPosition).setSelectable(false);
                    }
                    if (showingLess) {
                        // In the collapsed view showLess has sorted groups by descending rank, so
                        // position 4 holds the group ranked 4, which was index 19 before sorting.
                        // It is the one collapsed position whose bits live in the second string,
                        // matching the expanded test groupPosition > 18.
                        if (groupPosition == 4) {
                            binaryStringRadioEvent2.setCharAt(Integer.parseInt(groups.get(groupPosition).items.get(childPosition).getSubtitle()), '0');
                            AppLog.warn("binaryStringRadioEvent2 groupPosition > 20", binaryStringRadioEvent2.toString() + " ");
                        } else {
                            binaryStringRadioEvent1.setCharAt(Integer.parseInt(groups.get(groupPosition).items.get(childPosition).getSubtitle()), '0');
                            AppLog.warn("binaryStringRadioEvent1 else", binaryStringRadioEvent1.toString() + " ");
                        }
                        // Collapsed-view label: Deselect all shows only when every bit listed in
                        // alertIndexes is '1' in the first string and bits 0 and 1 of the second
                        // are both '1'. With all fifteen listed bits set but the second string
                        // starting "10", the label stays Select all.
                        int counterBinary = 0;
                        for (int i = 0; i < alertIndexes.size(); i++) {
                            if (binaryStringRadioEvent1.charAt(alertIndexes.get(i)) == '1') {
                                counterBinary++;
                            }
                        }
                        if (counterBinary == alertIndexes.size() && binaryStringRadioEvent2.toString().substring(0, 2).equalsIgnoreCase("11")) {
                            selectAllView.setText(getResources().getString(R.string.deselect_all));
                        } else {
                            selectAllView.setText(getResources().getString(R.string.select_all));
                        }
                    } else {
                        // The expanded view keeps resource order, so every group from index 19 on
                        // writes its subtitle bit into the second string and every earlier group
                        // writes into the first.
                        if (groupPosition > 18) {
                            binaryStringRadioEvent2.setCharAt(Integer.parseInt(groups.get(groupPosition).items.get(childPosition).getSubtitle()), '0');
                            AppLog.warn("binaryStringRadioEvent2 groupPosition > 20", binaryStringRadioEvent2.toString() + " ");
                        } else {
                            binaryStringRadioEvent1.setCharAt(Integer.parseInt(groups.get(groupPosition).items.get(childPosition).getSubtitle()), '0');
                            AppLog.warn("binaryStringRadioEvent1 else", binaryStringRadioEvent1.toString() + " ");
                        }

                    }
                } else {
                    groups.get(groupPosition).items.get(childPosition).selected = true;
                    selectedCount++;
                    AppLog.info("counter on click plus", selectedCount + " ");
                    if (groups.get(groupPosition).items.get(childPosition).title.contains(getResources().getString(R.string.watch))) {
                        groups.get(groupPosition).setEnabled(true);

                    } else if (groups.get(groupPosition).items.get(childPosition).title.contains(getResources().getString(R.string.warning))) {
                        groups.get(groupPosition).setVisible(true);
                    } else if (groups.get(groupPosition).items.get(childPosition).title.contains(getResources().getString(R.string.statement))) {
                        groups.get(groupPosition).setSelectable(true);
                    }
                    if (showingLess) {
                        if (groupPosition == 4) {
                            // Same bit routing as the deselect branch above, writing '1' instead
                            // of '0'.
                            binaryStringRadioEvent2.setCharAt(Integer.parseInt(groups.get(groupPosition).items.get(childPosition).getSubtitle()), '1');
                            AppLog.warn("binaryStringRadioEvent2", binaryStringRadioEvent2.toString() + " ");
                        } else {
                            binaryStringRadioEvent1.setCharAt(Integer.parseInt(groups.get(groupPosition).items.get(childPosition).getSubtitle()), '1');
                            AppLog.warn("binaryStringRadioEvent1", binaryStringRadioEvent1.toString() + " ");
                        }
                        int counterBinary = 0;
                        for (int i = 0; i < alertIndexes.size(); i++) {
                            if (binaryStringRadioEvent1.charAt(alertIndexes.get(i)) == '1') {
                                counterBinary++;
                            }
                        }
                        if (counterBinary == alertIndexes.size() && binaryStringRadioEvent2.toString().substring(0, 2).equalsIgnoreCase("11")) {
                            selectAllView.setText(getResources().getString(R.string.deselect_all));
                        } else {
                            selectAllView.setText(getResources().getString(R.string.select_all));
                        }
                    } else {
                        if (groupPosition > 18) {
                            binaryStringRadioEvent2.setCharAt(Integer.parseInt(groups.get(groupPosition).items.get(childPosition).getSubtitle()), '1');
                            AppLog.warn("binaryStringRadioEvent2", binaryStringRadioEvent2.toString() + " ");
                        } else {
                            binaryStringRadioEvent1.setCharAt(Integer.parseInt(groups.get(groupPosition).items.get(childPosition).getSubtitle()), '1');
                            AppLog.warn("binaryStringRadioEvent1", binaryStringRadioEvent1.toString() + " ");
                        }

                    }
                }
                AppLog.verbose("childListSize: ", 34 + " ");
                if (!showingLess) {

                    // The expanded view uses the running count instead of the bits: the label
                    // shows Deselect all only when selectedCount is exactly 34.
                    if (selectedCount == 34) {
                        selectAllView.setText(getResources().getString(R.string.deselect_all));
                    } else {
                        selectAllView.setText(getResources().getString(R.string.select_all));
                    }
                }

                // The adapter redraws from the updated flags; returning true marks the click as
                // handled.
                adapter.notifyDataSetChanged();
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                sendBinary1 = data.getStringExtra("weatherRadio1");
                sendBinary2 = data.getStringExtra("weatherRadio2");
                AppLog.warn("on activity result", "on activity result binaryStringRadioEvent1ToSend : " + sendBinary1 + " binaryStringRadioEvent2ToSend :" + sendBinary2);
                // The first two bits of the second event belong to this screen; keep them
                for (int i = 0; i < sendBinary2.length(); i++) {
                    if (i >= 2) {
                        // Bits 2 onward are overwritten one by one. For a returned "1101…", the
                        // builder keeps its own bits 0 and 1, takes '0' at index 2 and '1' at
                        // index 3.
                        if (sendBinary2.charAt(i) == '1') {
                            binaryStringRadioEvent2.setCharAt(i, '1');
                        } else {
                            binaryStringRadioEvent2.setCharAt(i, '0');
                        }
                    }
                }
            }

        }
    }


    /**
     * Must run before initViews, which relabels rightTitleView. The navigation arrow goes through
     * showUnsavedDialog when hasChanges is set, otherwise through onBackPressed, which only leaves
     * in edit mode.
     */
    public void setupToolbar() {
        rightTitleView = (TextView) findViewById(R.id.right_title);
        rightTitleView.setText(getResources().getString(R.string.done));
        rightTitleView.setOnClickListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleSmall13);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        // From API 21 on, the toolbar's top padding is set to the status bar height that HaloUtils
        // reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setPadding(0, utils.getStatusBarHeight(this), 0, 0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasChanges) {
                    showUnsavedDialog();
                } else {
                    onBackPressed();
                }
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.weather_radio_notification));
    }

    /**
     * initViews passes editMode here, so the up arrow shows only in edit mode.
     */
    private void setActionBarOptions(boolean homeUp) {
        getSupportActionBar().setDisplayShowHomeEnabled(homeUp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(homeUp);
    }

    private void initViews() {
        // Both builders start as 32 '0' characters. append(0) adds the text "0", and the loop
        // stops once the length reaches the initial capacity of 32. Later setCharAt calls rely on
        // this length.
        binaryStringRadioEvent1 = new StringBuilder(32);
        binaryStringRadioEvent2 = new StringBuilder(32);
        for (int i = 0; i < binaryStringRadioEvent1.capacity(); i++) {
            binaryStringRadioEvent1.append(0);
        }
        for (int i = 0; i < binaryStringRadioEvent2.capacity(); i++) {
            binaryStringRadioEvent2.append(0);
        }
        rooms = new ArrayList();
        topics = new ArrayList<>();
        radioSender = new HaloCommandSender();
        binaryList = new ArrayList();
        prefs = new PreferenceStore(this);
        helpView = (TextView) findViewById(R.id.help);
        helpView.setOnClickListener(this);
        showMoreView = (TextView) findViewById(R.id.show_more);
        showMoreView.setOnClickListener(this);
        selectAllView = (TextView) findViewById(R.id.select_all);
        selectAllView.setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.textView);
        // A menu extra marks edit mode: the action then reads Save and back leaves the screen.
        // Without it the action reads Next and back is ignored.
        if (getIntent().hasExtra("menu")) {
            editMode = true;
            setActionBarOptions(true);
            rightTitleView.setText(getResources().getString(R.string.save));
            textView.setText(getResources().getString(R.string.edit_wether_radio_screen2));
        } else {
            editMode = false;
            setActionBarOptions(false);
            rightTitleView.setText(getResources().getString(R.string.next_small));
            textView.setText(getResources().getString(R.string.select_wether_radio_screen2));
        }
        // Bits of the first event that are shown in the collapsed view
        alertIndexes = new ArrayList<>();
        alertIndexes.add(25);
        alertIndexes.add(26);
        alertIndexes.add(6);
        alertIndexes.add(7);
        alertIndexes.add(8);
        alertIndexes.add(9);
        alertIndexes.add(16);
        alertIndexes.add(17);
        alertIndexes.add(18);
        alertIndexes.add(22);
        alertIndexes.add(23);
        alertIndexes.add(27);
        alertIndexes.add(28);
        alertIndexes.add(19);
        alertIndexes.add(20);
    }

    /**
     * Builds one group per header, pairing header_array and child_array by index, so the header
     * array must be at least as long. Each child string is split on commas into subtitle (the bit
     * index used by child clicks), title and description. Each item takes its selection from the
     * front of alerts, which is then removed, so items beyond the alerts list start unselected.
     */
    public ArrayList<ItemGroup> buildGroups() {
        String[] headerArray = getResources().getStringArray(R.array.header_array);
        ArrayList<ItemGroup> groups = new ArrayList();
        TypedArray array = getResources().obtainTypedArray(R.array.child_array);
        String[][] arr = new String[array.length()][];
        for (int i = 0; i < arr.length; i++) {
            ItemGroup group = new ItemGroup();
            group.setTitle(headerArray[i]);
            ArrayList<ListItem> itemList = new ArrayList();
            int id = array.getResourceId(i, 0);
            // A child entry with no resource id leaves its group with an empty item list.
            if (id > 0) {
                arr[i] = getResources().getStringArray(id);
                for (int j = 0; j < arr[i].length; j++) {
                    ListItem item = new ListItem();
                    String[] parts = arr[i][j].split(",");
                    item.setTitle(parts[1]);
                    item.setSubtitle(parts[0]);
                    item.setDescription(parts[2]);
                    if (alerts.size() > 0) {
                        if (alerts.get(0).selected) {
                            item.selected = true;
                            // selectedCount is only incremented here, never reset; showMore zeroes
                            // it before rebuilding.
                            selectedCount++;
                            // Each matching item overwrites the group's flag, so the flag ends up
                            // following the selection of the last item of that kind.
                            if (arr[i][j].contains(getResources().getString(R.string.watch))) {
                                group.setEnabled(true);
                            } else if (arr[i][j].contains(getResources().getString(R.string.warning))) {
                                group.setVisible(true);
                            } else if (arr[i][j].contains(getResources().getString(R.string.statement))) {
                                group.setSelectable(true);
                            }

                        } else {
                            item.selected = false;
                            if (arr[i][j].contains(getResources().getString(R.string.watch))) {
                                group.setEnabled(false);
                            } else if (arr[i][j].contains(getResources().getString(R.string.warning))) {
                                group.setVisible(false);
                            } else if (arr[i][j].contains(getResources().getString(R.string.statement))) {
                                group.setSelectable(false);
                            }
                        }
                        alerts.remove(0);
                    } else {
                        item.selected = false;
                    }
                    // The watch, warning and statement flags record which kinds of item a
                    // group holds; an item that is none of the three kinds clears all three flags,
                    // including ones set by earlier items.
                    if (arr[i][j].contains(getResources().getString(R.string.watch))) {
                        group.setHasWatch(true);
                    } else if (arr[i][j].contains(getResources().getString(R.string.warning))) {
                        group.setHasWarning(true);
                    } else if (arr[i][j].contains(getResources().getString(R.string.statement))) {
                        group.setHasStatement(true);
                    } else {
                        group.setHasWatch(false);
                        group.setHasWarning(false);
                        group.setHasStatement(false);
                    }
                    itemList.add(item);
                }
            }
            group.setItems(itemList);
            groups.add(group);
        }
        // The TypedArray is recycled once all resource ids have been read.
        array.recycle();
        return groups;
    }

    /**
     * Clears and refills alerts from strings in the same subtitle, title, description format.
     * showMore calls it again because buildGroups removes the entries it reads.
     */
    private void loadAlerts() {
        alerts.clear();
        String[] arr = getResources().getStringArray(R.array.temp_child_array_alerts);
        for (int j = 0; j < arr.length; j++) {
            ListItem item = new ListItem();
            String[] parts = arr[j].split(",");
            item.setTitle(parts[1]);
            item.setSubtitle(parts[0]);
            item.setDescription(parts[2]);
            alerts.add(item);
        }
    }

    /**
     * Copies binaryList into the builders: index i goes to bit i of the first string below 32 and
     * to bit i-32 of the second from 32, so entry 33 set to "1" sets bit 1 of the second. It runs
     * over as many indexes as alerts has entries, so binaryList must be at least that long. With
     * zero or one entries it does nothing, as happens when the home has no radio device.
     */
    public void applyBinaryList() {
        AppLog.info("binaryList size: ", binaryList.size() + " ");
        if (binaryList.size() > 0 && binaryList.size() != 1) {
            int checkedLength = alerts.size();
            for (int i = 0; i < checkedLength; i++) {
                // Alerts with a null description leave their bit at its current value.
                if (alerts.get(i).getDescription() != null) {
                    if (binaryList.get(i).equalsIgnoreCase("1")) {
                        if (i < 32) {
                            binaryStringRadioEvent1.setCharAt(i, '1');
                        } else {
                            binaryStringRadioEvent2.setCharAt(i - 32, '1');
                        }
                    } else {
                        if (i < 32) {
                            binaryStringRadioEvent1.setCharAt(i, '0');
                        } else {
                            binaryStringRadioEvent2.setCharAt(i - 32, '0');
                        }
                    }
                }

            }
            // Snapshots are taken before applyBinaryToAlerts, so NonWeatherAlerts receives exactly
            // the strings loaded from the device.
            sendBinary1 = binaryStringRadioEvent1.toString();
            sendBinary2 = binaryStringRadioEvent2.toString();
            applyBinaryToAlerts();
        }

    }

    /**
     * Marks alerts from the bits. For bit i of the first string, the description of alerts[i] is
     * parsed as an index, and the alert at that index takes the bit's value: if alerts[6] has
     * description "10", bit 6 decides alerts[10]. Only bits 0 and 1 of the second string are used,
     * through alerts[32] and alerts[33], so alerts needs at least 34 entries.
     */
    public void applyBinaryToAlerts() {


        AppLog.warn("binaryStringRadioEvent1: ", " showmore select: " + binaryStringRadioEvent1);
        // A builder of length 0 or 1 is skipped entirely.
        if (binaryStringRadioEvent1.length() > 0 && binaryStringRadioEvent1.length() != 1) {
            for (int i = 0; i < binaryStringRadioEvent1.length(); i++) {
                if (binaryStringRadioEvent1.charAt(i) == '1') {
                    AppLog.verbose("if 1 true: ", "i-6" + i + " ui position : " + Integer.parseInt(alerts.get(i).getDescription()) + " name at ui position: " + alerts.get(Integer.parseInt(alerts.get(i).getDescription())).getTitle());
                    AppLog.info("i - 32", i + " 1");
                    alerts.get(Integer.parseInt(alerts.get(i).getDescription())).selected = true;

                } else {
                    AppLog.verbose("if 0 true: ", "i-6" + i + " ui position : " + Integer.parseInt(alerts.get(i).getDescription()) + " name at ui position: " + alerts.get(Integer.parseInt(alerts.get(i).getDescription())).getTitle());
                    AppLog.info("i - 32", i + " 0");
                    alerts.get(Integer.parseInt(alerts.get(i).getDescription())).selected = false;

                }
            }
        }

        if (binaryStringRadioEvent2.length() > 0 && binaryStringRadioEvent2.length() != 1) {
            for (int i = 0; i < 2; i++) {
                if (binaryStringRadioEvent2.charAt(i) == '1') {
                    AppLog.verbose("if 1 true: ", "i-6" + i + " ui position : " + Integer.parseInt(alerts.get(i + 32).getDescription()) + " name at ui position: " + alerts.get(Integer.parseInt(alerts.get(i + 32).getDescription())).getTitle());
                    AppLog.info("i - 32", i + " 1");
                    alerts.get(Integer.parseInt(alerts.get(i + 32).getDescription())).selected = true;

                } else {
                    AppLog.verbose("if 0 true: ", "i-6" + i + " ui position : " + Integer.parseInt(alerts.get(i + 32).getDescription()) + " name at ui position: " + alerts.get(Integer.parseInt(alerts.get(i + 32).getDescription())).getTitle());
                    AppLog.info("i - 32", i + " 0");
                    alerts.get(Integer.parseInt(alerts.get(i + 32).getDescription())).selected = false;

                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (view == rightTitleView) {
            // Each builder is reversed twice within its log statement, which leaves it back in
            // bit-0-first order before saveSettings reads it.
            AppLog.info("binary string radio event 1", binaryStringRadioEvent1.reverse().toString() + "  size : " + binaryStringRadioEvent1.reverse().toString().length());
            AppLog.info("binary value radio event 2", binaryStringRadioEvent2.reverse().toString() + " integer : " + utils.binaryToLong(binaryStringRadioEvent2.reverse().toString()));
            saveSettings();
        } else if (view == helpView) {
            Intent intent = new Intent(WeatherRadioNotifications.this, WeatherRadioNotiTutorial.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else if (view == selectAllView) {
            // The current label picks the confirmation message. The dialog's Yes handler reads the
            // label again to decide whether to select or clear.
            if (selectAllView.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.select_all))) {
                showConfirmDialog(getResources().getString(R.string.sure_selectall), this);
            } else {
                showConfirmDialog(getResources().getString(R.string.sure_deselectall), this);
            }

        } else if (view == showMoreView) {
            // The link's own text tracks the view: Show more expands to all groups, and Show less
            // returns to the eight ranked ones.
            if (showMoreView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.show_more))) {
                showMoreView.setText(getResources().getString(R.string.show_less));
                showMore();
            } else {
                showMoreView.setText(getResources().getString(R.string.show_more));
                showLess();
            }
        }
    }


    /**
     * The dialog cannot be dismissed with back or an outside touch; only Yes changes anything, and
     * No just closes it.
     */
    public void showConfirmDialog(String message, Context context) {

        ContextThemeWrapper wrappedContext =
                new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);


        AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                try {
                    dialog.cancel();
        hasChanges = true;
        // Yes marks the screen as changed, then sets or clears the items and bits that belong to
        // the current view.
        if (showingLess) {
            // Collapsed view: only the first eight groups and the bits they own
            if (selectAllView.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.select_all))) {
                selectAllView.setText(getResources().getString(R.string.deselect_all));
                boolean checked = true;

                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < groups.get(i).items.size(); j++) {
                        groups.get(i).items.get(j).selected = checked;
                        selectedCount++;

                    }
                    groups.get(i).setEnabled(checked);
                    groups.get(i).setVisible(checked);
                    groups.get(i).setSelectable(checked);

                }
                // Only the fifteen bits listed in alertIndexes change in the first string; its
                // other bits keep their values.
                for (int bit = 0; bit < 32; bit++) {
                    if (alertIndexes.contains(bit)) {
                        binaryStringRadioEvent1.setCharAt(bit, '1');
                    }
                }
                // Bits 0 and 1 of the second string follow every select or clear, while bits from
                // 2 on stay as NonWeatherAlerts returned them.
                for (int bit = 0; bit < 2; bit++) {
                    binaryStringRadioEvent2.setCharAt(bit, '1');
                }
                AppLog.warn("select all", "select all show less: binaryStringRadioEvent1 : " + String.valueOf(binaryStringRadioEvent1) + " binaryStringRadioEvent2: " + String.valueOf(binaryStringRadioEvent2));

            } else {
                selectAllView.setText(getResources().getString(R.string.select_all));
                boolean checked = false;
                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < groups.get(i).items.size(); j++) {
                        groups.get(i).items.get(j).selected = checked;
                        selectedCount--;
                    }
                    groups.get(i).setEnabled(checked);
                    groups.get(i).setVisible(checked);
                    groups.get(i).setSelectable(checked);

                }
                for (int bit = 0; bit < 32; bit++) {
                    if (alertIndexes.contains(bit)) {
                        binaryStringRadioEvent1.setCharAt(bit, '0');
                    }
                }
                for (int bit = 0; bit < 2; bit++) {
                    binaryStringRadioEvent2.setCharAt(bit, '0');
                }
                AppLog.warn("select all", "select all show less: binaryStringRadioEvent1" + String.valueOf(binaryStringRadioEvent1) + " binaryStringRadioEvent2: " + String.valueOf(binaryStringRadioEvent2));

            }
        } else {
            if (selectAllView.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.select_all))) {
                selectAllView.setText(getResources().getString(R.string.deselect_all));
                boolean checked = true;


                for (int i = 0; i < groups.size(); i++) {
                    for (int j = 0; j < groups.get(i).items.size(); j++) {
                        groups.get(i).items.get(j).selected = checked;
                        selectedCount++;

                    }
                    groups.get(i).setEnabled(checked);
                    groups.get(i).setVisible(checked);
                    groups.get(i).setSelectable(checked);

                }
                // Expanded select sets all 32 bits of the first string, not only those in
                // alertIndexes.
                for (int bit = 0; bit < 32; bit++) {
                    binaryStringRadioEvent1.setCharAt(bit, '1');

                }
                AppLog.warn("binaryStringRadioEvent1", " after selectall: " + String.valueOf(binaryStringRadioEvent1));
                for (int bit = 0; bit < 2; bit++) {
                    binaryStringRadioEvent2.setCharAt(bit, '1');

                }

            } else {
                selectAllView.setText(getResources().getString(R.string.select_all));
                boolean checked = false;
                for (int i = 0; i < groups.size(); i++) {
                    for (int j = 0; j < groups.get(i).items.size(); j++) {
                        groups.get(i).items.get(j).selected = checked;
                        selectedCount--;
                    }
                    groups.get(i).setEnabled(checked);
                    groups.get(i).setVisible(checked);
                    groups.get(i).setSelectable(checked);

                }
                for (int bit = 0; bit < 32; bit++) {
                    binaryStringRadioEvent1.setCharAt(bit, '0');

                }
                AppLog.warn("binaryStringRadioEvent1", " after deselectall: " + String.valueOf(binaryStringRadioEvent1));
                for (int bit = 0; bit < 2; bit++) {
                    binaryStringRadioEvent2.setCharAt(bit, '0');

                }
            }

        }

        // One redraw covers all four branches; any exception thrown inside is printed, after the
        // dialog has already been cancelled.
        adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
});

        builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        try {
            dialog.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
});

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Publishes both values to every topic, then shows a progress dialog for a fixed 5000 ms
     * before returning (edit mode) or moving on to WeatherRadioStations. With no topics nothing is
     * published, but the delay and navigation still happen.
     */
    public void saveSettings() {
        // Both builders are stored with bit 0 first, so copies of them are reversed to put the
        // most significant bit first before conversion; the builders themselves keep their order.
        long value1 = utils.binaryToLong(new StringBuilder(binaryStringRadioEvent1).reverse().toString());
        long value2 = utils.binaryToLong(new StringBuilder(binaryStringRadioEvent2).reverse().toString());
        for (String topic : topics) {
            radioSender.publishWeatherEvents(topic, value1, value2);
        }
        final ProgressDialog progressDialog = HaloUtils.createProgressDialog(this);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                progressDialog.dismiss();
                if (editMode) {
                    onBackPressed();
                } else {
                    Intent intent = new Intent(WeatherRadioNotifications.this, WeatherRadioStations.class);
                    // homeParentId is passed on only when this screen received it; class is always
                    // set to AlmostDone.
                    if (getIntent().hasExtra("homeParentId")){
                        intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
                    }
                    intent.putExtra("class", "AlmostDone");
                           startActivity(intent);                }
            }
        }, 5000);
    }

    @Override
    public void onBackPressed() {
        if (editMode) {
            super.onBackPressed();
        }
    }

    /**
     * Finds the radio devices of the home named by the homeId extra, records a control topic for
     * each, and expands one device's two decimal values into binaryList. Without a homeId extra,
     * rooms stays empty, no topics are found and the no-devices dialog shows.
     */
    public void loadHomeSettings() {
        rooms.clear();
        topics.clear();
        if (getIntent().hasExtra("homeId")) {
            List<DeviceDetails> roomList = new ArrayList<DeviceDetails>(utils.parseHomeList("room_list_pref", this));
            for (int i = 0; i < roomList.size(); i++) {
                DeviceDetails bean = roomList.get(i);
                // A room belongs to the home when its owner name matches the homeId extra,
                // ignoring case.
                if (bean.getOwnerName().equalsIgnoreCase(getIntent().getStringExtra("homeId"))) {
                    rooms.add(bean);
                }
            }
        }
        List<HomeInfo2> radioDeviceDetailsList = new ArrayList<>();
        for (int i = 0; i < rooms.size(); i++) {
            // The device list is parsed afresh for each room. A device matches when its firmware
            // field equals the room name and its createdAt field is "1", fields used as they
            // stand.
            List<HomeInfo2> deviceDetailsList = utils.parseDeviceList("device_list_pref", this);
            for (int j = 0; j < deviceDetailsList.size(); j++) {
                HomeInfo2 deviceBean = deviceDetailsList.get(j);
                AppLog.info("deviceBean.getDeviceId()  weather radio", deviceBean.getSerial());
                if (deviceBean.getFirmware().equalsIgnoreCase(rooms.get(i).getRoomName()) && deviceBean.getCreatedAt().equalsIgnoreCase("1")) {
                    radioDeviceDetailsList.add(deviceBean);
                    radioEvent1 = deviceBean.getStatus();
                    radioEvent2 = deviceBean.getAlarm();
                    // Every matching device adds a topic built from the control_channel format and
                    // its serial, and saveSettings publishes to all of them.
                    topics.add(String.format(getResources().getString(R.string.control_channel), deviceBean.getSerial()));
                    AppLog.info("topic weather radio ", String.format(getResources().getString(R.string.control_channel), deviceBean.getSerial()));
                }
            }

        }
        if (radioDeviceDetailsList.size() > 0) {
            // The first device whose ipAddress field reads "1" or "true" supplies the values; if
            // none does, the first matching device is used.
            HomeInfo2 radioDetailsBean = radioDeviceDetailsList.get(0);
            for (HomeInfo2 deviceDetailsBean : radioDeviceDetailsList) {
                if (deviceDetailsBean.getIpAddress().equalsIgnoreCase("1") || deviceDetailsBean.getIpAddress().equalsIgnoreCase("true")) {
                    radioDetailsBean = deviceDetailsBean;
                    break;
                }

            }
            radioEvent1 = radioDetailsBean.getStatus();
            radioEvent2 = radioDetailsBean.getAlarm();
            // A missing, "null" or non-decimal value counts as 32 zeros, which keeps the second
            // value's bits at indexes 32 onward of binaryList.
            if (radioEvent1 == null || radioEvent1.equalsIgnoreCase("null") || !HaloUtils.isDecimal(radioEvent1)) {
                for (int bit = 0; bit < 32; bit++) {
                    binaryList.add("0");
                }
            } else {
                AppLog.info("radio event 01 weather radio ", radioEvent1);
                try {
                    AppLog.info("radioEvent01 integer", NumberFormat.getInstance().parse(radioEvent1) + " ");
                    AppLog.info("radioEvent01 binary", Long.toBinaryString(((Long) NumberFormat.getInstance().parse(radioEvent1)).longValue()));
                    String formattedString = Long.toBinaryString(((Long) NumberFormat.getInstance().parse(radioEvent1)).longValue());
                    if (formattedString.length() > 0) {
                        // Left-pad to 32 bits
                        if (formattedString.length() < 32) {
                            int length = 32 - formattedString.length();
                            for (int pad = 0; pad < length; pad++) {
                                formattedString = "0" + formattedString;
                            }
                            AppLog.info("new formatted string ", formattedString);
                        }
                        String binaryStr = formattedString;
                        // The string is reversed so index 0 holds bit 0. A value of 5 gives "101",
                        // padded to 29 zeros followed by "101", then reversed to "101" followed by
                        // zeros, so binaryList gets "1", "0", "1" first.
                        binaryStr = new StringBuilder(binaryStr).reverse().toString();
                        AppLog.info("length 1", "length 1 :" + formattedString.length() + " 1binary : " + formattedString);
                        if (formattedString.length() == 1) {
                            for (int longValue = 0; longValue < 32; longValue++) {
                                binaryList.add("0");
                            }
                        } else {
                            for (int k = 0; k < formattedString.length(); k++) {
                                AppLog.info("radioEvent01", binaryStr.charAt(k) + " ");
                                binaryList.add("" + binaryStr.charAt(k));
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            if (radioEvent2 == null || radioEvent2.equalsIgnoreCase("null") || !HaloUtils.isDecimal(radioEvent2)) {
                for (int bit = 0; bit < 32; bit++) {
                    binaryList.add("0");
                }
            } else {
                AppLog.info("radio event 02 weather radio ", radioEvent2);
                try {
                    AppLog.info("radioEvent02 binary", Long.toBinaryString(((Long) NumberFormat.getInstance().parse(radioEvent2)).longValue()));
                    String formattedString2 = Long.toBinaryString(((Long) NumberFormat.getInstance().parse(radioEvent2)).longValue());
                    if (formattedString2.length() < 32) {
                        int length = 32 - formattedString2.length();
                        for (int pad = 0; pad < length; pad++) {
                            formattedString2 = "0" + formattedString2;
                        }
                        AppLog.info("new formatted string ", formattedString2);
                    }

                    // The second builder is replaced outright with the reversed, padded value,
                    // while the first builder is filled later by applyBinaryList.
                    binaryStringRadioEvent2 = new StringBuilder(formattedString2).reverse();
                    String binaryStr = binaryStringRadioEvent2.toString();
                    AppLog.info("reversedEvent02BinaryStr", binaryStr + " ");
                    for (int j = 0; j < formattedString2.length(); j++) {
                        AppLog.info("radioEvent02", binaryStr.charAt(j) + " ");
                        binaryList.add("" + binaryStr.charAt(j));

                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
        radioDeviceDetailsList.clear();
        // No topics means no radio device was found for the home; the message shows, but the
        // screen stays open.
        if (topics.size() <= 0) {
            showMessageDialog(getResources().getString(R.string.no_devices_in_home), this);
        }

    }

    /**
     * Non-cancelable dialog whose single OK button only closes it.
     */
    public void showMessageDialog(String message, Context context) {

        ContextThemeWrapper wrappedContext =
                new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);


        AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);
        builder.setMessage(message);

        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                try {
                    dialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Recomputes the select-all label from the collapsed view's bits, ranks groups by their
     * current index, sorts them in place by descending rank and limits the adapter to eight.
     */
    private void showLess() {
        AppLog.warn("show less binary", binaryStringRadioEvent1.toString() + "  " + binaryStringRadioEvent2.toString());
        int counterBinary = 0;
        for (int i = 0; i < alertIndexes.size(); i++) {
            if (binaryStringRadioEvent1.charAt(alertIndexes.get(i)) == '1') {
                counterBinary++;
            }
        }
        if (counterBinary == alertIndexes.size() && binaryStringRadioEvent2.toString().substring(0, 2).equalsIgnoreCase("11")) {
            selectAllView.setText(getResources().getString(R.string.deselect_all));
        } else {
            selectAllView.setText(getResources().getString(R.string.select_all));
        }
        // Rank the groups shown in the collapsed view; the rest get 0 and sort last
        for (int i = 0; i < groups.size(); i++) {
            AppLog.info("group position: ", " " + i + " Name: " + groups.get(i).title);
            ItemGroup group = groups.get(i);
            // Ranks are keyed to indexes in the current list, which is in resource order when this
            // runs from onCreate or after showMore rebuilt it. After sorting, the order is former
            // indexes 15, 4, 5, 10, 19, 13, 16, 11, then the unranked groups.
            switch (i) {
                case 4:
                    group.setPosition(7);
                    break;
                case 5:
                    group.setPosition(6);
                    break;
                case 10:
                    group.setPosition(5);
                    break;
                case 11:
                    group.setPosition(1);
                    break;
                case 13:
                    group.setPosition(3);
                    break;
                case 15:
                    group.setPosition(8);
                    break;
                case 16:
                    group.setPosition(2);
                    break;
                case 19:
                    group.setPosition(4);
                    break;
                default:
                    group.setPosition(0);
            }
        }
        // Collections.sort is stable, so the unranked groups keep their resource order behind the
        // eight ranked ones.
        Collections.sort(groups, Collections.reverseOrder(new GroupComparator()));
        adapter.setGroupCount(8);
        showingLess = true;
    }

    /**
     * Shows every group, rebuilt from the current bits so items hidden in the collapsed view
     * reflect the strings. selectedCount is zeroed because buildGroups counts selected items
     * again, and loadAlerts refills the alerts that the earlier build consumed.
     */
    private void showMore() {
        AppLog.warn("binaryStringRadioEvent1 length: ", " " + binaryStringRadioEvent1.length());
        int counterBinary = 0;
        for (int i = 0; i < binaryStringRadioEvent1.length(); i++) {
            if (binaryStringRadioEvent1.charAt(i) == '1') {
                counterBinary++;
            }
        }
        AppLog.warn("counterBinary: ", "counterBinary: " + counterBinary + " binaryStringRadioEvent2.toString().substring(0,6): " + binaryStringRadioEvent2.toString().substring(0, 2) + " ");
        // The expanded label needs all 32 bits of the first string plus bits 0 and 1 of the second
        // to be '1'.
        if (counterBinary == binaryStringRadioEvent1.length() && binaryStringRadioEvent2.toString().substring(0, 2).equalsIgnoreCase("11")) {
            selectAllView.setText(getResources().getString(R.string.deselect_all));
        } else {
            selectAllView.setText(getResources().getString(R.string.select_all));
        }
        selectedCount = 0;
        loadAlerts();
        applyBinaryToAlerts();
        groups.clear();
        groups = buildGroups();
        // A new adapter and expand listener are installed. The group and child click listeners
        // stay attached and read the groups field, which now points at the rebuilt list.
        adapter = new RadioListAdapter(this, settingsList, groups);
        settingsList.setAdapter(adapter);
        settingsList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int lastExpandedGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (lastExpandedGroup != -1 && groupPosition != lastExpandedGroup) {
                    settingsList.collapseGroup(lastExpandedGroup);
                }
                lastExpandedGroup = groupPosition;
            }
        });
        adapter.setGroupCount(groups.size());
        showingLess = false;
    }

    /**
     * Orders groups by ascending position, with equal positions tied; showLess wraps it in
     * reverseOrder to get descending rank.
     */
    public class GroupComparator implements Comparator<ItemGroup> {
        @Override
        public int compare(ItemGroup old, ItemGroup newGroup) {
            return compareGroups(old, newGroup);
        }

        public int compareGroups(ItemGroup first, ItemGroup newGroup) {
            int returnVal = 0;
            if (first.getPosition() > newGroup.getPosition()) {
                returnVal = 1;
            } else if (first.getPosition() < newGroup.getPosition()) {
                returnVal = -1;
            }
            return returnVal;
        }
    }

    /**
     * Save runs saveSettings, which publishes and navigates after its delay. Discard closes the
     * dialog and calls onBackPressed, which only leaves in edit mode.
     */
    private void showUnsavedDialog() {
        ContextThemeWrapper wrappedContext =
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);


        AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);
        builder.setMessage(getResources().getString(R.string.unsaved_changes));
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                try {
                    saveSettings();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.cancel();
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!prefs.getBoolean("first_weather_notification") && !editMode) {
            Intent intent = new Intent(WeatherRadioNotifications.this, WeatherRadioNotiTutorial.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
}
