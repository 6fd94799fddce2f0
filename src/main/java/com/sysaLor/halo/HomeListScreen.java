package com.sysaLor.halo;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.WeatherRadio.WeatherRadioReceiver;
import com.sysaLor.halo.adapter.HomeListAdapter;
import com.sysaLor.halo.drawer.DrawerCloseListener;
import com.sysaLor.halo.drawer.HomeDrawer;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.TreeNode;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.util.HaloUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every home of the user, shown after a sign-in with several homes and no default one, and from
 * "View all" in the home drawer, each with the weather at its coordinates. A row opens that home.
 */
public class HomeListScreen extends AppCompatActivity implements View.OnClickListener, DrawerCloseListener,
        WeatherRadioReceiver.ReceiverCallback {

    /**
     * The shown list; the home drawer finishes it before it opens the list again. Cleared in
     * onDestroy unless a newer list has taken its place.
     */
    public static Activity currentActivity = null;
    private HomeDrawer homeMenu;
    private ImageView leftIcon;
    private HaloUtils utils;
    private List<DeviceDetails> homes;
    private HomeListAdapter homeAdapter;
    private WeatherRadioReceiver weatherReceiver;
    private ApiClient api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new HaloUtils(this);
        utils.initLanguage();
        setContentView(R.layout.activity_home_list);
        // The home drawer finishes the list through this field before it opens the list again, so
        // it must be set before the drawer is built in initViews.
        currentActivity = this;
        api = new ApiClient(this);
        // The receiver lives as long as the screen but is registered only between onResume and
        // onPause, so weather that arrives while the list is hidden is not applied.
        weatherReceiver = new WeatherRadioReceiver();
        weatherReceiver.attach(this);
        setupToolbar();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentActivity == this) {
            currentActivity = null;
        }
    }

    public void setupToolbar() {
        Toolbar actionToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(actionToolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionToolbar.setPadding(0, utils.getStatusBarHeight(this), 0, 0);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initViews() {
        homeMenu = new HomeDrawer(this, "Home", this);
        homeMenu.populateMenu();
        leftIcon = (ImageView) findViewById(R.id.left_icon);
        leftIcon.setImageResource(R.drawable.h_menu);
        leftIcon.setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.my_homes));
        // The adapter keeps this very list, so loadHomes empties and refills it in place; putting
        // a new list in the field would leave the adapter showing the old one.
        homes = new ArrayList<>();
        ListView homeList = (ListView) findViewById(R.id.home_listview);
        homeAdapter = new HomeListAdapter(this, R.layout.home_list_items, homes);
        homeList.setAdapter(homeAdapter);
        homeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceDetails home = (DeviceDetails) parent.getItemAtPosition(position);
                // The room-name getter holds the home id, which HomeActivity reads as "id".
                Intent intent = new Intent(HomeListScreen.this, HomeActivity.class);
                intent.putExtra("id", home.getRoomName());
                startActivity(intent);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_side_out);
            }
        });
    }

    /**
     * Reads the stored homes again, each with its number of rooms (port) and its newest alert:
     * the text in the device id, the priority in the signal strength, -1 when there is none. The
     * weather of each home with coordinates is asked for again.
     */
    private void loadHomes() {
        // Clearing first keeps a reload from listing a home twice.
        homes.clear();
        List<DeviceDetails> homeList = new ArrayList<>(utils.parseHomeList("home_list_pref", this));
        for (int i = 0; i < homeList.size(); i++) {
            DeviceDetails home = homeList.get(i);
            home.setPort(utils.getRoomsForHome(home.getRoomName(), this).size());
            TreeNode highestPriorityAlert = utils.getLatestAlertForHome(home.getRoomName(), this);
            if (highestPriorityAlert != null) {
                home.setDeviceId(highestPriorityAlert.getValue());
                home.setSignalStrength(highestPriorityAlert.getDepth());
            } else {
                home.setSignalStrength(-1);
            }
            // A coordinate of exactly 0 on either axis counts as no location, so a home on the
            // equator or the prime meridian gets no weather.
            if (home.getLatitude() != 0 && home.getLongitude() != 0) {
                // The answer comes back as a broadcast and is matched to the home by this id in
                // onWeatherReceived.
                api.fetchWeather(this, home.getLatitude(), home.getLongitude(), home.getRoomName());
            }
            homes.add(home);
        }
        homeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Homes added, removed or alerted elsewhere show up each time the list comes back.
        homeMenu.populateMenu();
        // Registered before loadHomes so that answers to the requests loadHomes sends are heard.
        registerReceiver(weatherReceiver, new IntentFilter("intent_action_weather_received"));
        loadHomes();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(weatherReceiver);
    }

    /** The weather of a listed home: the phrase in its alias, the temperature and the icon code. */
    @Override
    public void onWeatherReceived(Bundle bundle) {
        for (DeviceDetails home : homes) {
            // A bundle without homeId matches no home. The match ignores case.
            if (home.getRoomName().equalsIgnoreCase(bundle.getString("homeId"))) {
                home.setAlias(bundle.getString("weatherStatus"));
                // Bundle.getInt gives 0 when the temperature is missing.
                home.setRefreshInterval(bundle.getInt("temperature"));
                // -1 marks a home with no weather icon code.
                home.setPriority(bundle.getInt("imageIcon", -1));
            }
        }
        homeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view == leftIcon) {
            homeMenu.openDrawer();
        }
    }

    @Override
    public void onCloseButtonClick() {
        // Each close also asks again for the weather of every home with coordinates.
        loadHomes();
    }

    @Override
    public void onBackPressed() {
        if (homeMenu != null && homeMenu.isDrawerOpen()) {
            homeMenu.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
