/*
 * Shows one home's rooms, its status banner and its weather, and keeps them in step with the
 * server and with MQTT messages. A refresh chain runs through onResult. The room list for homeId
 * is fetched and merged into the room_list_pref JSON. The device list is then fetched and stored
 * in device_list_pref, and updateData ends the chain; a 401 or Unauthorized reply renews the
 * session and asks for the room list again. updateData sets the status banner from the home's
 * latest alert and then starts RefreshTask, which folds alerts and lock state into the stored
 * rooms in the background and fills the adapter's list with the rooms whose owner name equals
 * homeId. requestInProgress is set while the chain runs so that requestHomeData does not start a
 * second one, and the weather and MQTT receivers are registered only between onResume and onPause.
 */
package com.sysaLor.halo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sysaLor.halo.AddHalo.GetStarted;
import com.sysaLor.halo.RoomRelated.RoomDetail;
import com.sysaLor.halo.WeatherRadio.WeatherRadioReceiver;
import com.sysaLor.halo.adapter.RoomsAdapter;
import com.sysaLor.halo.customWidgets.SmallCapsTextView;
import com.sysaLor.halo.drawer.DrawerCloseListener;
import com.sysaLor.halo.drawer.HomeDrawer;
import com.sysaLor.halo.drawer.HomeSettingsPanel;
import com.sysaLor.halo.model.CardContent;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.model.TreeNode;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.mqtt_new.MessageReceiver;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for API replies (onResult), MQTT broadcasts
 * (onMessageReceived), weather broadcasts (onWeatherReceived), the drawer's close button,
 * swipe-to-refresh and view clicks, so all of these paths end up changing the fields below on the
 * UI thread.
 */
public class HomeActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, WeatherRadioReceiver.ReceiverCallback, DrawerCloseListener, ResponseListener, MessageReceiver.MessageListener {
    private HomeDrawer drawer;
    private RoomsAdapter roomAdapter;
    /**
     * This is the list the adapter was built with. RefreshTask.onPostExecute clears and refills
     * this same instance, so notifyDataSetChanged shows the new rows. Replacing the reference
     * would leave the adapter on the old list.
     */
    private List<DeviceDetails> rooms;
    /**
     * Rebuilt from each getDeviceList reply and then written to device_list_pref. Other readers
     * use the stored JSON, not this field.
     */
    private ArrayList<HomeInfo2> deviceList;
    /**
     * Stays null until resolveHomeId or updateCurrentHome sets it. It selects which stored rooms
     * are shown (owner name equal to it, ignoring case) and is the id passed to the room list and
     * home detail requests.
     */
    private String homeId = null;
    private String homeImageUrl;
    private HaloUtils utils;
    private TextView statusText;
    private WeatherRadioReceiver weatherReceiver;
    /**
     * False until the first onResume, so only later resumes call refreshAll.
     */
    private boolean resumed;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView homeImage;
    private ImageView weatherImage;
    private TextView temperatureText;
    private TextView weatherTypeText;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView homeNameText;
    private FrameLayout roomListLayout;
    private RelativeLayout startSettingLayout;
    private SmallCapsTextView startSettingText;
    private LinearLayout statusLayout;
    private ImageView alarmImage;
    private TextView tapToHushText;
    private RelativeLayout weatherLayout;
    private View statusCircle;
    /**
     * Set once updateCurrentHome finds a home. onCloseButtonClick only navigates away while it is
     * still false.
     */
    private boolean hasCurrentRoom = false;
    private MessageReceiver mqttReceiver;
    /**
     * Set in updateCurrentHome when the home's firmware URL field does not equal the stored
     * userid. While true, the add buttons show a permission dialog instead of opening GetStarted.
     */
    private boolean isGuest = false;
    private PreferenceStore prefs;
    private ResponseListener homeListener;
    private ApiClient api;
    private Gson gson;
    /**
     * Passed to every fetch in the chain. requestHomeData sets it to true and onRefresh sets it to
     * false, and the later steps reuse whatever value was last set.
     */
    private boolean forceRefresh = true;
    /**
     * Starts as an empty DeviceDetails, so onResume and onWeatherReceived can read it before
     * updateCurrentHome has matched a home.
     */
    private DeviceDetails currentRoom;
    /**
     * Guards requestHomeData. Branches that keep the chain going (a room list with rooms, a 401, a
     * session renewal) leave it set, and the branches that end the chain or report an error clear
     * it.
     */
    private boolean requestInProgress;
    private BroadcastReceiver apiReceiver;
    /**
     * Created while the activity is constructed, so it posts to the main looper. This lets
     * refreshRunnable touch views.
     */
    private Handler handler = new Handler();

    /**
     * Posted by onMessageReceived so that an MQTT message redraws the status banner and room list.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateData();
        }
    };
    /**
     * The settings side panel. bindHome gives it the home id, image key and shown rooms after each
     * RefreshTask, and openDrawer receives the same data when the right icon is tapped.
     */
    private HomeSettingsPanel roomsPresenter;
    /**
     * Sends the hush command to each control channel collected in tapToHushClick.
     */
    private HaloCommandSender publisher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initLanguage runs before setContentView, so the layout is inflated after the language
        // setup.
        super.onCreate(savedInstanceState);
        utils = new HaloUtils(this);
        utils.initLanguage();
        setContentView(R.layout.activity_home);
        resumed = false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // Only from Lollipop on does the toolbar get top padding equal to the status bar height.
        // Older versions keep the layout's own padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {      // pad the toolbar by the status bar height
            toolbar.setPadding(0, utils.getStatusBarHeight(this), 0, 0);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initViews must run before the SetupHome check below, because that check uses the layout
        // fields initViews assigns.
        initViews();
        // When opened with class=SetupHome, the status banner and room list are hidden and the
        // start-setting prompt is shown. A later RefreshTask swaps them back once the home has
        // rooms.
        if (getIntent().hasExtra("class") &&
                getIntent().getStringExtra("class").equalsIgnoreCase("SetupHome")) {
            statusLayout.setVisibility(View.GONE);
            roomListLayout.setVisibility(View.GONE);
            startSettingLayout.setVisibility(View.VISIBLE);
        }
        // resolveHomeId runs before the first requestHomeData because fetchRoomList is given
        // homeId. With no stored homes, homeId stays null.
        resolveHomeId();
        // Any local broadcast with action_call_api restarts the refresh chain. requestHomeData
        // ignores it while a chain is already running. The receiver is unregistered in onDestroy.
        apiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestHomeData();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(apiReceiver, new IntentFilter("action_call_api"));
        requestHomeData();
    }

    /**
     * Starts the room list → device list chain unless one is already running. The flag is set
     * before the call, so a broadcast that arrives while the request is out is dropped, not
     * queued.
     */
    private void requestHomeData() {
        if (!requestInProgress) {
            forceRefresh = true;
            requestInProgress = true;
            api.fetchRoomList(homeId, this, homeListener, forceRefresh);
        }
    }

    /**
     * Creates the helpers, receivers and view bindings. The receivers are only created here and
     * are registered in onResume.
     */
    private void initViews() {
        // The listener passed to each ApiClient call is this activity, so every reply comes back
        // through onResult.
        homeListener = this;
        publisher = new HaloCommandSender();
        currentRoom = new DeviceDetails();
        api = new ApiClient(this);
        rooms = new ArrayList<>();
        deviceList = new ArrayList<>();
        prefs = new PreferenceStore(this);
        drawer = new HomeDrawer(this, "Home", this);
        // The menu is filled here and again on every updateData, so its entries follow the stored
        // data.
        drawer.populateMenu();
        gson = new Gson();
        roomsPresenter = new HomeSettingsPanel(this);
        // The settings panel starts with no home, image or rooms. RefreshTask binds the real
        // values later.
        roomsPresenter.bindHome(null, null, null);
        mqttReceiver = new MessageReceiver();
        mqttReceiver.setListener(this);
        weatherReceiver = new WeatherRadioReceiver();
        weatherReceiver.attach(this);
        leftIcon = (ImageView) findViewById(R.id.left_icon);
        leftIcon.setImageResource(R.drawable.h_menu);
        leftIcon.setOnClickListener(this);
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        rightIcon.setImageResource(R.drawable.h_settings);
        rightIcon.setOnClickListener(this);
        ListView roomList = (ListView) findViewById(R.id.rooms_listview);
        // The adapter shares the rooms field itself, not a copy. That is why RefreshTask refills
        // that list in place.
        roomAdapter = new RoomsAdapter(this, R.layout.home_rooms_items, rooms);
        roomList.setAdapter(roomAdapter);
        weatherImage = (ImageView) findViewById(R.id.weather_image);
        weatherTypeText = (TextView) findViewById(R.id.weather_type);
        temperatureText = (TextView) findViewById(R.id.degree);
        statusLayout = (LinearLayout) findViewById(R.id.status_layout);
        // The status banner starts hidden. Only showAlarmStatus and showSilencedStatus make it
        // visible.
        statusLayout.setVisibility(View.GONE);
        startSettingText = (SmallCapsTextView) findViewById(R.id.start_setting);
        startSettingText.setOnClickListener(this);
        roomListLayout = (FrameLayout) findViewById(R.id.room_list_layout);
        startSettingLayout = (RelativeLayout) findViewById(R.id.start_setting_layout);
        homeNameText = (TextView) findViewById(R.id.home_name);
        homeImage = (ImageView) findViewById(R.id.home_image);
        statusText = (TextView) findViewById(R.id.status);
        String statusGood = getResources().getString(R.string.status_good);
        // Before any alert is read, the status line shows the status_good string in small caps.
        // Case 1 in updateData compares against this text.
        statusText.setText(HaloUtils.toSmallCaps(statusGood));
        findViewById(R.id.add_device_fab).setOnClickListener(this);
        statusCircle = findViewById(R.id.status_circle);
        alarmImage = (ImageView) findViewById(R.id.alarm_image);
        tapToHushText = (TextView) findViewById(R.id.tap_to_hush);
        tapToHushText.setVisibility(View.GONE);
        weatherLayout = (RelativeLayout) findViewById(R.id.weather_layout);
        weatherLayout.setVisibility(View.VISIBLE);
        // Opens RoomDetail for the tapped row. The row's room name is passed as the roomId extra.
        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceDetails item = (DeviceDetails) parent.getItemAtPosition(position);
                Intent intent = new Intent(HomeActivity.this, RoomDetail.class);
                AppLog.warnFor(HomeActivity.this, "roomId" + item.getRoomName());
                intent.putExtra("roomId", item.getRoomName());
                startActivity(intent);
            }
        });
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // The same theme colour is given for all three spinner colours, so the refresh spinner
        // shows a single colour.
        swipeRefresh.setColorSchemeResources(R.color.theme_color,
                R.color.theme_color,
                R.color.theme_color);
        swipeRefresh.setOnRefreshListener(this);
        findViewById(R.id.textView_weather_data_by).setOnClickListener(this);
        findViewById(R.id.imageView_weather_icon).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The add-device button and the start-setting text act the same way. Guests get a
        // permission dialog; other users go to GetStarted, and the home id is passed as
        // homeParentId when it is known.
        if (v.getId() == R.id.add_device_fab) {
            if (isGuest) {
                utils.showOptionalDialog(getResources().getString(R.string.error_guest),
                        this,
                        getResources().getString(R.string.error_permission_denied),
                        getResources().getString(R.string.ok), null, null);
            } else {
                Intent intent = new Intent(this, GetStarted.class);
                if (homeId != null) {
                    intent.putExtra("homeParentId", homeId);
                }
                startActivity(intent);

            }

        } else if (v == leftIcon) {
            drawer.openDrawer();
        } else if (v == rightIcon) {
            // Both branches give the settings panel the current rooms list and image key. The id
            // passed is homeId, which is null in the else branch.
            if (homeId != null) {
                AppLog.info("roomParentID not null ", "roomParentID not null");
                roomsPresenter.openDrawer(homeId, homeImageUrl, rooms);
            } else {
                AppLog.info("roomParentID null ", "roomParentID null");
                roomsPresenter.openDrawer(null, homeImageUrl, rooms);
            }
        } else if (v == startSettingText) {
            if (isGuest) {
                utils.showOptionalDialog(getResources().getString(R.string.error_guest),
                        this,
                        getResources().getString(R.string.error_permission_denied),
                        getResources().getString(R.string.ok), null, null);
            } else {
                Intent intent = new Intent(this, GetStarted.class);
                if (homeId != null) {
                    intent.putExtra("homeParentId", homeId);
                }
                startActivity(intent);

            }

        } else if ((v.getId() == R.id.textView_weather_data_by) || v.getId() == R.id.imageView_weather_icon) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.weather.com"));
            startActivity(intent);
        }
    }


    /**
     * These receivers are registered in onResume, so unregistering here keeps each register
     * matched with one unregister. Android throws IllegalArgumentException when it is asked to
     * unregister a receiver that is not registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mqttReceiver != null) {
            unregisterReceiver(mqttReceiver);
        }
        if (weatherReceiver != null) {
            unregisterReceiver(weatherReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A return to this screen clears the add-halo-in-progress preference.
        prefs.putBoolean("is_add_halo_inprogress", false);
        registerReceiver(weatherReceiver,
                new IntentFilter("intent_action_weather_received"));
        registerReceiver(mqttReceiver,
                new IntentFilter("intent_action_onmessage_received"));
        // From the second resume on, refreshAll is called. The first resume follows onCreate,
        // which has already started requestHomeData, so that pass only sets the flag.
        if (resumed) {
            api.refreshAll(this);
        } else {
            resumed = true;
        }

        // updateCurrentHome runs first because it sets homeId and currentRoom. updateData and the
        // weather request below read both.
        updateCurrentHome();
        updateData();
        // Weather is requested only when both coordinates are non-zero. The result comes back as a
        // broadcast to weatherReceiver and then reaches onWeatherReceived.
        if (currentRoom.getLatitude() != 0 && currentRoom.getLongitude() != 0) {
            api.fetchWeather(this, currentRoom.getLatitude(), currentRoom.getLongitude(), currentRoom.getRoomName());
        }
    }

    @Override
    public void onMessageReceived() {
        // Each message posts its own updateData 500 ms later on the main thread. Posts already
        // waiting are left in place.
        handler.postDelayed(refreshRunnable, 500);
    }

    /**
     * Picks homeId from the stored homes count. With a count of 1, it takes the room name of the
     * first entry in home_list_pref. With a larger count, it takes the id intent extra if present.
     * With a count of 0, or no extra, homeId keeps its current value.
     */
    public void resolveHomeId() {
        if (prefs.getInt("count") != 0) {
            if (prefs.getInt("count") == 1) {
                List<DeviceDetails> homeInfoList = new ArrayList<>(utils.parseHomeList("home_list_pref", this));
                if (homeInfoList.size() > 0) {
                    homeId = homeInfoList.get(0).getRoomName();
                }
            } else {
                if (getIntent().hasExtra("id")) {
                    homeId = getIntent().getStringExtra("id");
                }
            }
        }
    }

    /**
     * Redraws the menu, updates the status banner from the home's latest alert, and then always
     * starts a RefreshTask for the room list. The banner is changed only when the alert's name
     * equals homeId.
     */
    public void updateData() {
        drawer.populateMenu();
        AppLog.info("update data called", "update data called");
        TreeNode highestPriorityAlert = utils.getLatestAlertForHome(homeId, this);
        if (highestPriorityAlert != null) {
            AppLog.info("highestPriorityAlert", "highestPriorityAlert not null");
            if (highestPriorityAlert.getName().equalsIgnoreCase(homeId)) {
                AppLog.info("highestPriorityAlert", "highestPriorityAlert = roomparent id");
                // An alert with no value keeps the current status text, and its depth is forced to
                // 0 so the switch below shows the normal state.
                if (highestPriorityAlert.getValue() != null) {
                    statusText.setText(HaloUtils.toSmallCaps(highestPriorityAlert.getValue()));
                } else {
                    highestPriorityAlert.setDepth(0);
                }
                // Here the depth of the alert node is used as the priority. updateCurrentHome
                // instead uses the priority that getStatusInfo returns for the node's width, so
                // the case numbers in the two switches do not line up. For example, depth 6 here
                // and priority 5 there both show weather_white with tap-to-hush.
                int priority = highestPriorityAlert.getDepth();
                AppLog.info("priority", priority + " ");
                // the alert priority selects the status banner and its icon
                switch (priority) {
                    case 0:
                        showNormalStatus();
                        break;
                    case 1:
                        // At depth 1 the banner stays normal when the status text still reads the
                        // good status, in the resource string or either literal form. Any other
                        // text shows the alarm banner with no icon.
                        if ((statusText.getText().toString().trim().equalsIgnoreCase(getString(R.string.status_good)))
                                || (statusText.getText().toString().trim().equalsIgnoreCase("Status: Good"))
                                || statusText.getText().toString().trim().equalsIgnoreCase("Estado: Bueno")) {
                            showNormalStatus();
                        } else {
                            alarmImage.setImageDrawable(null);
                            tapToHushText.setVisibility(View.GONE);
                            weatherLayout.setVisibility(View.VISIBLE);
                            showAlarmStatus();
                        }
                        break;
                    // Depths 2 to 5 show the btry_white icon with the weather panel visible.
                    case 2:
                        alarmImage.setImageResource(R.drawable.btry_white);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        showAlarmStatus();
                        break;
                    case 3:
                        AppLog.warnFor(this, "priority 2");
                        alarmImage.setImageResource(R.drawable.btry_white);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        showAlarmStatus();
                        break;
                    case 4:
                        alarmImage.setImageResource(R.drawable.btry_white);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        showAlarmStatus();
                        break;
                    case 5:
                        alarmImage.setImageResource(R.drawable.btry_white);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        showAlarmStatus();
                        break;

                    // Depth 6 is the only case that shows the tap-to-hush prompt and hides the
                    // weather panel. tapToHushClick then sends the hush command.
                    case 6:
                        alarmImage.setImageResource(R.drawable.weather_white);
                        tapToHushText.setVisibility(View.VISIBLE);
                        weatherLayout.setVisibility(View.GONE);
                        showAlarmStatus();
                        break;

                    // Depths 7, 9 and 10 show co_white, and depths 8, 11 and 12 show smoke_white.
                    // All of them use the alarm banner with weather visible.
                    case 7:
                        alarmImage.setImageResource(R.drawable.co_white);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        showAlarmStatus();
                        break;
                    case 8:
                        alarmImage.setImageResource(R.drawable.smoke_white);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        showAlarmStatus();
                        break;
                    case 9:
                        alarmImage.setImageResource(R.drawable.co_white);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        showAlarmStatus();
                        break;
                    case 10:
                        alarmImage.setImageResource(R.drawable.co_white);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        showAlarmStatus();
                        break;
                    case 11:
                        alarmImage.setImageResource(R.drawable.smoke_white);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        showAlarmStatus();
                        break;
                    case 12:
                        alarmImage.setImageResource(R.drawable.smoke_white);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        showAlarmStatus();
                        break;
                    // Depth 13 uses the silenced banner and icon background, not the alarm one.
                    case 13:
                        showSilencedStatus();
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        break;

                    // Any depth outside 0 to 13 hides the banner without changing the circle
                    // background.
                    default:
                        statusLayout.setVisibility(View.GONE);
                        tapToHushText.setVisibility(View.GONE);
                        weatherLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }

        }
        // This runs whether or not an alert was found. RefreshTask reloads the stored rooms and
        // ends the swipe spinner.
        new RefreshTask().execute();

    }

    /**
     * Picks the home to show from home_list_pref, sets the guest flag, the home name and image,
     * homeId and homeImageUrl, and then sets the banner from getStatusInfo's priority.
     */
    private void updateCurrentHome() {
        if (prefs.getInt("count") != 0) {
            if (prefs.getInt("count") == 1) {
                List<DeviceDetails> homelist = new ArrayList<>(utils.parseHomeList(
                        "home_list_pref", this));
                if (homelist.size() > 0) {
                    currentRoom = homelist.get(0);
                }
            } else {
                // With several homes, every stored entry whose room name equals the id extra
                // (ignoring case) is assigned in turn, so the last match wins. With no match,
                // currentRoom keeps its previous value.
                if (getIntent().hasExtra("id")) {
                    List<DeviceDetails> homelist = new ArrayList<>(utils.parseHomeList(
                            "home_list_pref", this));
                    for (int i = 0; i < homelist.size(); i++) {
                        DeviceDetails roominfobean = homelist.get(i);
                        if (roominfobean.getRoomName().equalsIgnoreCase(getIntent().getStringExtra("id"))) {
                            currentRoom = roominfobean;
                        }
                    }

                } else {
                    AppLog.debug("id null", "getintent id null in update data");
                }
            }
            if (currentRoom != null) {
                // The user owns the home when its firmware URL field equals the stored userid.
                // Otherwise the user is treated as a guest, and the settings icon is hidden but
                // still takes up space.
                if (currentRoom.getFirmwareUrl().equalsIgnoreCase(prefs.getString("userid"))) {
                    isGuest = false;
                    rightIcon.setVisibility(View.VISIBLE);
                } else {
                    isGuest = true;
                    rightIcon.setVisibility(View.INVISIBLE);
                }
                hasCurrentRoom = true;
                AppLog.info("roominfobean.getroomname()", currentRoom.getDisplayName()+ " id: "+currentRoom.getRoomName());
                homeNameText.setText(currentRoom.getDisplayName());
                // A sort order other than -1 picks a bundled drawable by name. For example, 3
                // loads drawable/home_3, and no_img is shown while it loads.
                int imageID = currentRoom.getSortOrder();
                if (imageID != -1) {
                    Glide.with(this)
                            .load(Integer.valueOf(getResources().getIdentifier("drawable/home_" + imageID, null, getPackageName())))
                            .centerCrop()
                            .placeholder(R.drawable.no_img)
                            .into(homeImage);
                } else {
                    // With a sort order of -1, the image is fetched from the server for this
                    // home's room name, with the stored jwt as a Bearer token.
                    com.bumptech.glide.load.model.GlideUrl imageUrl = new com.bumptech.glide.load.model.GlideUrl("https://server.example/api/awsurl?organizationId="
                            + currentRoom.getRoomName(), new com.bumptech.glide.load.model.LazyHeaders.Builder()
                            .addHeader("Authorization", "Bearer " + prefs.getString("jwt"))
                            .build());

                    // The signature is built from the device name, which is also stored as
                    // homeImageUrl, so Glide's cache entry changes whenever that value changes.
                    Glide.with(this)
                            .load(imageUrl)
                            .signature(new com.bumptech.glide.signature.StringSignature(currentRoom.getDeviceName()))
                            .placeholder(R.drawable.no_img)
                            .thumbnail(0.1f)
                            .into(homeImage);

                }
                // homeId is overwritten with the matched home's room name. This replaces whatever
                // resolveHomeId chose.
                homeId = currentRoom.getRoomName();
                homeImageUrl = currentRoom.getDeviceName();


                TreeNode highestPriorityAlert = utils.getLatestAlertForHome(homeId, this);
                if (highestPriorityAlert != null) {
                    AppLog.info("highestPriorityAlert", "highestPriorityAlert not null");
                    if (highestPriorityAlert.getName().equalsIgnoreCase(homeId)) {
                        AppLog.info("highestPriorityAlert", "highestPriorityAlert = roomparent id");
                        // getStatusInfo turns the alert node's width into a map with
                        // status_message and priority entries. The switch below uses that
                        // priority.
                        HashMap<String, Object> statusInfoHash = utils.getStatusInfo(highestPriorityAlert.getWidth(),
                                this);
                        String statusMessage = (String) statusInfoHash.get("status_message");
                        // The alert's own value is preferred for the status text. The map's
                        // status_message is used only when the value is null and the message is
                        // non-empty; otherwise the text is left as it was.
                        if (highestPriorityAlert.getValue() != null) {
                            statusText.setText(HaloUtils.toSmallCaps(highestPriorityAlert.getValue()));
                        } else {
                            if (statusMessage != null && statusMessage.length() > 0) {
                                statusText.setText(HaloUtils.toSmallCaps(statusMessage));
                            }

                        }
                        // On this scale, 1 to 4 show btry_white, 5 shows weather_white with the
                        // tap-to-hush prompt and the weather panel hidden, 6 shows co_white, 7
                        // shows smoke_white, 8 is silenced, and values outside 0 to 8 hide the
                        // banner.
                        int priority = (Integer) statusInfoHash.get("priority");
                        AppLog.info("priority", priority + " ");
                        // the status priority selects the status banner and its icon
                        switch (priority) {
                            case 0:
                                showNormalStatus();
                                break;
                            case 1:
                                alarmImage.setImageResource(R.drawable.btry_white);
                                tapToHushText.setVisibility(View.GONE);
                                weatherLayout.setVisibility(View.VISIBLE);
                                showAlarmStatus();
                                break;
                            case 2:
                                AppLog.warnFor(this, "priority 2");
                                alarmImage.setImageResource(R.drawable.btry_white);
                                tapToHushText.setVisibility(View.GONE);
                                weatherLayout.setVisibility(View.VISIBLE);
                                showAlarmStatus();
                                break;
                            case 3:
                                alarmImage.setImageResource(R.drawable.btry_white);
                                tapToHushText.setVisibility(View.GONE);
                                weatherLayout.setVisibility(View.VISIBLE);
                                showAlarmStatus();
                                break;
                            case 4:
                                alarmImage.setImageResource(R.drawable.btry_white);
                                tapToHushText.setVisibility(View.GONE);
                                weatherLayout.setVisibility(View.VISIBLE);
                                showAlarmStatus();
                                break;
                            case 5:
                                alarmImage.setImageResource(R.drawable.weather_white);
                                tapToHushText.setVisibility(View.VISIBLE);
                                weatherLayout.setVisibility(View.GONE);
                                showAlarmStatus();
                                break;
                            case 6:
                                alarmImage.setImageResource(R.drawable.co_white);
                                tapToHushText.setVisibility(View.GONE);
                                weatherLayout.setVisibility(View.VISIBLE);
                                showAlarmStatus();
                                break;
                            case 7:
                                alarmImage.setImageResource(R.drawable.smoke_white);
                                tapToHushText.setVisibility(View.GONE);
                                weatherLayout.setVisibility(View.VISIBLE);
                                showAlarmStatus();
                                break;
                            case 8:
                                showSilencedStatus();
                                tapToHushText.setVisibility(View.GONE);
                                weatherLayout.setVisibility(View.VISIBLE);
                                break;


                            default:
                                statusLayout.setVisibility(View.GONE);
                                tapToHushText.setVisibility(View.GONE);
                                weatherLayout.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Hides the banner and puts the good background on the status circle. Whether the circle is
     * visible is decided by RefreshTask.
     */
    public void showNormalStatus() {
        statusLayout.setVisibility(View.GONE);
        tapToHushText.setVisibility(View.GONE);
        weatherLayout.setVisibility(View.VISIBLE);
        statusCircle.setBackgroundResource(R.drawable.status_good_round_background);

    }

    /**
     * Shows the banner with the co_status_background and the alarm circle background. Callers set
     * the alarm icon and the tap-to-hush visibility before or after calling it.
     */
    public void showAlarmStatus() {
        AppLog.warnFor(this, "alarm state");
        statusLayout.setVisibility(View.VISIBLE);
        statusLayout.setBackgroundResource(R.drawable.co_status_background);
        statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);

    }

    /**
     * Shows the banner with the silenced backgrounds. Callers set tap-to-hush and the weather
     * panel themselves.
     */
    public void showSilencedStatus() {
        statusLayout.setVisibility(View.VISIBLE);
        statusLayout.setBackgroundResource(R.drawable.silenced_status_background);
        statusCircle.setBackgroundResource(R.drawable.silenced_round_background);

    }


    @Override
    protected void onDestroy() {
        // This matches the local registration made in onCreate. The receiver stays active between
        // onPause and onResume, and only this unregisters it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(apiReceiver);
        super.onDestroy();
    }


    @Override
    public void onResult(String result, String identifier, int responseCode) {
        if (identifier.equalsIgnoreCase("getRoomList")) {
            if (result != null) {
                if (responseCode == 200) {
                    try {
                        // Expects organizations.results as the room array and
                        // organizations.meta.count as the total. If either object is missing, the
                        // catch below clears the flag and only prints the trace.
                        JSONObject rootObject = new JSONObject(result);
                        JSONObject orgJson = rootObject.optJSONObject("organizations");
                        JSONArray resultObject = orgJson.optJSONArray("results");
                        JSONObject metaObject = orgJson.optJSONObject("meta");
                        int count = metaObject.optInt("count");
                        // Rooms already stored for this home are removed first, so the reply
                        // replaces them. Rooms of other homes are kept.
                        List<DeviceDetails> storedRooms = new ArrayList<DeviceDetails>(
                                utils.parseHomeList("room_list_pref", this));
                        AppLog.info("roomlist size", "getRoomList " + storedRooms.size() + " ");
                        for (int i = 0; i < storedRooms.size(); i++) {
                            DeviceDetails info = storedRooms.get(i);
                            if (info.getOwnerName().equalsIgnoreCase(homeId)) {
                                // After a removal, i is stepped back so the element that shifted
                                // into slot i is checked too. For example, with [A(this home),
                                // B(this home), C], A is removed at i=0, i returns to 0, B is
                                // removed, and C stays.
                                storedRooms.remove(i);
                                i--;
                            }
                        }
                        AppLog.info("roomlist size", "getRoomList 2 " + storedRooms.size() + " ");

                        if (count != 0) {
                            for (int i = 0; i < resultObject.length(); i++) {
                                JSONObject homeDetailJson = resultObject
                                        .optJSONObject(i);
                                String id = homeDetailJson.optString("id");
                                String parentId = homeDetailJson
                                        .optString("parentId");
                                String name = homeDetailJson.optString("organizationName");
                                int homeImageId = homeDetailJson.optInt("homeImageID");
                                AppLog.warn("homeDetailJson",
                                        "id : " + id + " parent id : " + parentId + " name : " + homeDetailJson.optString("name") + " home image id " + homeImageId);
                                DeviceDetails homeInfo = new DeviceDetails();
                                // Each reply entry becomes a DeviceDetails through
                                // populateHomeBasic and is appended after the kept rooms of other
                                // homes.
                                homeInfo = utils.populateHomeBasic(homeInfo, homeDetailJson);
                                storedRooms.add(homeInfo);
                            }
                            AppLog.info("roomlist size", "getRoomList 3 " + storedRooms.size() + " ");

                            String roomListJson = gson.toJson(storedRooms);
                            prefs.putString("room_list_pref", roomListJson);
                            // The chain goes on to the device list, so requestInProgress stays
                            // set. That reply clears it.
                            api.fetchDeviceList(this, homeListener, forceRefresh);

                        } else {
                            // With no rooms returned, the chain ends here, so the flag is cleared
                            // before updateData. The stored list is rewritten first, which removes
                            // this home's old rooms before updateData's refresh reads it.
                            requestInProgress = false;
                            String roomListJson = gson.toJson(storedRooms);
                            prefs.putString("room_list_pref", roomListJson);
                            updateData();

                        }

                    } catch (Exception e) {
                        // A parse failure ends the chain, so the flag is cleared so that later
                        // requests can run. The spinner and error dialog are not handled here.
                        requestInProgress = false;
                        e.printStackTrace();
                    }

                } else if (responseCode == 401) {
                    // On 401, the session is renewed under renew_session_getRoomlist, and that
                    // reply retries the room list. The flag stays set meanwhile.
                    api.renewSession(this, homeListener, true, "renew_session_getRoomlist");

                } else {
                    // Any other status, or a null body below, ends the chain. The flag is cleared,
                    // the swipe spinner is stopped and an error dialog is shown for the code.
                    requestInProgress = false;
                    try {
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        utils.showErrorDialog(responseCode, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                requestInProgress = false;
                try {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    utils.showErrorDialog(responseCode, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (identifier.equalsIgnoreCase("renew_session_getRoomlist")) {
            if (result != null) {
                if (responseCode == 200) {
                    JSONObject rootObject = null;
                    try {
                        rootObject = new JSONObject(result);
                        AppLog.warn("json response in get", "json response in get");
                        // The new token is stored before retrying, so the retried request can use
                        // it. fetchRoomList is called directly because requestHomeData would skip
                        // it while the flag is still set.
                        prefs.putString("jwt", rootObject.optString("jwt"));
                        api.fetchRoomList(homeId, this, homeListener, forceRefresh);
                    } catch (JSONException e) {
                        requestInProgress = false;
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        e.printStackTrace();
                    } catch (Exception e) {
                        requestInProgress = false;
                        e.printStackTrace();
                    }

                } else {
                    requestInProgress = false;
                    try {
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        utils.showErrorDialog(responseCode, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                requestInProgress = false;
                try {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    utils.showErrorDialog(responseCode, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (identifier.equalsIgnoreCase("getDeviceList")) {
            if (result != null) {
                if (responseCode == 200) {
                    try {
                        JSONObject rootObject = new JSONObject(result);
                        // Expects devices.results and devices.meta.count. Each entry is turned
                        // into a HomeInfo2 through populateDevice, and deviceList is rebuilt from
                        // scratch.
                        JSONObject orgJson = rootObject.optJSONObject("devices");
                        JSONArray resultObject = orgJson.optJSONArray("results");
                        JSONObject metaObject = orgJson.optJSONObject("meta");
                        int count = metaObject.optInt("count");
                        if (count != 0) {
                            deviceList.clear();
                            for (int i = 0; i < resultObject.length(); i++) {
                                JSONObject deviceDetailJson = resultObject
                                        .optJSONObject(i);
                                String id = deviceDetailJson.optString("id");
                                String orgId = deviceDetailJson
                                        .optString("organizationId");
                                String accountId = deviceDetailJson
                                        .optString("accountId");
                                String version = deviceDetailJson.optString("version");
                                AppLog.warnFor(this, "device id : " + id);
                                HomeInfo2 device = new HomeInfo2();
                                device = utils.populateDevice(device, deviceDetailJson);
                                deviceList.add(device);
                            }
                            if (deviceList.size() > 0) {
                                // The previously stored list is read before it is overwritten on
                                // the next lines. This ordering is what allows the old and new
                                // lists to be compared.
                                List<HomeInfo2> oldInfoList = utils.parseDeviceList("device_list_pref", this);
                                int oldListCount = oldInfoList.size();
                                String deviceListJson = gson.toJson(deviceList);
                                prefs.putString("device_list_pref", deviceListJson);
                                // When the device count changes, MQTT is set up again and every
                                // subscription is renewed.
                                if (oldListCount != deviceList.size()) {
                                    MQTTManager.getInstance().init(this);
                                    MQTTManager.getInstance().resubscribeAll();
                                } else {
                                    // With equal counts, this counts the new devices whose serial
                                    // matches some old serial, ignoring case. For example, old
                                    // [S1,S2] and new [S1,S3] give 1, which differs from 2, so
                                    // subscriptions are renewed; old [S1,S2] and new [S2,S1] give
                                    // 2 and nothing is renewed.
                                    int mismatchCount = 0;

                                    for (HomeInfo2 newInfo : deviceList) {
                                        for (HomeInfo2 oldInfo : oldInfoList) {
                                            if (newInfo.getSerial().equalsIgnoreCase(oldInfo.getSerial())) {
                                                mismatchCount++;
                                                break;
                                            }
                                        }
                                    }
                                    if (mismatchCount != deviceList.size()) {
                                        MQTTManager.getInstance().init(this);
                                        MQTTManager.getInstance().resubscribeAll();
                                    }
                                }
                            } else {
                                // A non-zero count whose results array yields no devices removes
                                // the stored device list.
                                prefs.remove("device_list_pref");
                            }
                            // A successful device list ends the chain. The flag is cleared before
                            // updateData so that a broadcast handled afterwards can start a new
                            // chain.
                            requestInProgress = false;
                            updateData();
                        } else {
                            requestInProgress = false;
                            // A count of 0 removes the stored devices, so RefreshTask then marks
                            // no room as locked.
                            prefs.remove("device_list_pref");
                            updateData();
                        }


                    } catch (Exception e) {
                        requestInProgress = false;
                        e.printStackTrace();
                    }
                } else if (responseCode == 404) {
                    // On 404, the stored device list is kept as it is. MQTT is set up and a
                    // connect is scheduled, and the chain ends with updateData.
                    try {
                        MQTTManager.getInstance().init(this);
                        MQTTManager.getInstance().scheduleConnect();
                        requestInProgress = false;
                        updateData();
                    } catch (Exception e) {
                        requestInProgress = false;
                        e.printStackTrace();
                    }

                } else {
                    requestInProgress = false;
                    try {
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        utils.showErrorDialog(responseCode, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                requestInProgress = false;
                try {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    utils.showErrorDialog(responseCode, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (identifier.equalsIgnoreCase("getOrganizationDetails")) {
            if (result != null) {
                if (responseCode == 200) {
                    try {
                        JSONObject rootObject = new JSONObject(result);
                        // The home whose room name equals organization.id is replaced at the same
                        // index with populateHome's result. Only the first match is replaced, and
                        // the list is saved even when no home matched.
                        JSONObject orgJsoJsonObject = rootObject.optJSONObject("organization");
                        AppLog.warn("organization home info ", orgJsoJsonObject.toString() + " name " + orgJsoJsonObject.optString("organizationName"));
                        List<DeviceDetails> list = new ArrayList<DeviceDetails>(utils.parseHomeList("home_list_pref", this));
                        for (int i = 0; i < list.size(); i++) {
                            DeviceDetails info = list.get(i);
                            if (info.getRoomName().equalsIgnoreCase(orgJsoJsonObject.optString("id"))) {
                                AppLog.info("if home info", "if info home");
                                info = utils.populateHome(info, orgJsoJsonObject);
                                list.remove(i);
                                list.add(i, info);
                                break;
                            }
                        }
                        String homesJson = new Gson().toJson(list);
                        prefs.putString("home_list_pref", homesJson);
                        // The updated home is followed by the room list request, which continues
                        // the chain.
                        api.fetchRoomList(homeId, this, homeListener, forceRefresh);

                    } catch (Exception e) {
                        requestInProgress = false;
                        e.printStackTrace();
                    }
                } else if (responseCode == 404) {

                    // A 404 means the home no longer exists. After the user taps OK, the activity
                    // returns to HomeListScreen with CLEAR_TOP and finishes.
                    utils.showDialogWithButton(getString(R.string.error_home_not_exist), getString(R.string.ok), this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HomeActivity.this, HomeListScreen.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    try {
                        // For other codes, the body is read as an error object. A message of
                        // Unauthorized (ignoring case) renews the session under
                        // renew_session_home_info; any other message shows an error dialog.
                        JSONObject errorObject = new JSONObject(result);
                        JSONObject errorJsonObject = errorObject.optJSONObject("error");
                        if (errorJsonObject.optString("message").equalsIgnoreCase("Unauthorized")) {
                            AppLog.warn("call renew session", "call renew session");
                            api.renewSession(this, homeListener, true, "renew_session_home_info");
                        } else {
                            requestInProgress = false;
                            if (swipeRefresh.isRefreshing()) {
                                swipeRefresh.setRefreshing(false);
                            }
                            utils.showErrorDialog(responseCode, this);
                        }
                    } catch (JSONException e) {
                        requestInProgress = false;
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        e.printStackTrace();
                    } catch (Exception e) {
                        requestInProgress = false;
                        e.printStackTrace();
                    }


                }
            } else {
                requestInProgress = false;
                try {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    utils.showErrorDialog(responseCode, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (identifier.equalsIgnoreCase("renew_session_home_info")) {
            if (result != null) {
                if (responseCode == 200) {
                    JSONObject rootObject = null;
                    try {
                        rootObject = new JSONObject(result);
                        AppLog.warn("json response in get", "json response in get");
                        // After a renewal for home details, the new jwt is stored and the chain
                        // goes straight to the room list, without fetching the home details again.
                        prefs.putString("jwt", rootObject.optString("jwt"));
                        api.fetchRoomList(homeId, this, homeListener, forceRefresh);
                    } catch (JSONException e) {
                        requestInProgress = false;
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    requestInProgress = false;
                    try {
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        utils.showErrorDialog(responseCode, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                requestInProgress = false;
                try {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    utils.showErrorDialog(responseCode, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // merges stored alerts and lock state into the room list, then shows this home's rooms
    private class RefreshTask extends AsyncTask {
        /**
         * The first room of this home found with alert depth 6. onPostExecute copies its text and
         * depth onto this home's rooms that have depth 0 or -1.
         */
        DeviceDetails weatherRoom = null;
        /**
         * Filled in the background and filled again from preferences in onPostExecute. Only the
         * second version is used for display.
         */
        List<DeviceDetails> roomList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            List<DeviceDetails> rooms = new ArrayList<DeviceDetails>(utils.parseHomeList("room_list_pref", HomeActivity.this));
            AppLog.info("roomlist size", rooms.size() + " ");
            for (int i = 0; i < rooms.size(); i++) {
                DeviceDetails room = rooms.get(i);
                // For each stored room, its latest alert is applied only when the alert's key
                // equals the room name. The alert value goes into the device id field and its
                // depth into the signal strength field; a null value gives the status_good string
                // and 0.
                TreeNode highestPriorityAlert = utils.getLatestAlertForOrganization(room.getRoomName(), HomeActivity.this);
                if (highestPriorityAlert != null) {
                    AppLog.infoFor(HomeActivity.this, "highestPriorityAlert not null");
                    if (highestPriorityAlert.getKey().equalsIgnoreCase(room.getRoomName())) {
                        if (highestPriorityAlert.getValue() != null) {
                            room.setDeviceId(highestPriorityAlert.getValue());
                            room.setSignalStrength(highestPriorityAlert.getDepth());
                        } else {
                            room.setDeviceId(getString(R.string.status_good));
                            room.setSignalStrength(0);
                        }
                        // A parent value on the alert is kept on the room.
                        if (highestPriorityAlert.getParent() != null) {
                            room.setParent(highestPriorityAlert.getParent());
                        }
                        // Only the first room of this home whose depth is 6 is kept as
                        // weatherRoom. Later rooms at depth 6 are left as they are.
                        if (weatherRoom == null) {
                            if (room.getOwnerName().equalsIgnoreCase(homeId)) {
                                if (room.getSignalStrength() == 6) {
                                    weatherRoom = room;
                                }
                            }
                        }
                        rooms.remove(i);
                        rooms.add(i, room);
                    }
                }
            }
            String listJson = gson.toJson(rooms);
            // The alert pass is saved before the lock pass reads room_list_pref again.
            prefs.putString("room_list_pref", listJson);

            List<HomeInfo2> deviceList = new ArrayList<HomeInfo2>(utils.parseDeviceList("device_list_pref", HomeActivity.this));
            roomList = new ArrayList<DeviceDetails>(utils.parseHomeList("room_list_pref", HomeActivity.this));
            for (int i = 0; i < roomList.size(); i++) {
                DeviceDetails deviceDetails = roomList.get(i);
                for (int j = 0; j < deviceList.size(); j++) {
                    HomeInfo2 device = deviceList.get(j);
                    // A room is locked when the first device whose firmware field equals its room
                    // name has a netmask of 1 or true, ignoring case. Any other netmask, or a null
                    // one, unlocks it, and rooms with no matching device keep their stored value.
                    if (deviceDetails.getRoomName().equalsIgnoreCase(device.getFirmware())) {
                        if (device.getNetmask() != null) {
                            if (device.getNetmask().equalsIgnoreCase("1") ||
                                    device.getNetmask().equalsIgnoreCase("true")) {
                                deviceDetails.setLocked(true);
                            } else {
                                deviceDetails.setLocked(false);
                            }
                        } else {
                            deviceDetails.setLocked(false);
                        }
                        roomList.set(i, deviceDetails);
                        break;
                    }
                }
            }

            listJson = gson.toJson(roomList);
            // Saved again so that onPostExecute and other readers see the alert text, depth and
            // lock state.
            prefs.putString("room_list_pref", listJson);
            return roomList;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            rooms.clear();
            roomList = new ArrayList<DeviceDetails>(utils.parseHomeList("room_list_pref", HomeActivity.this));

            for (int i = 0; i < roomList.size(); i++) {
                DeviceDetails room = roomList.get(i);
                AppLog.info("id : ", room.getOwnerName() + " room parent id : " + homeId);
                if (room.getOwnerName().equalsIgnoreCase(homeId)) {
                    if (weatherRoom != null) {
                        // When a weather alert exists for this home, rooms with depth 0 or -1 take
                        // its text and depth. For example, if the weather room holds "W" at depth
                        // 6, a room at depth 0 shows "W" at depth 6.
                        if (room.getSignalStrength() == 0 || room.getSignalStrength() == -1) {
                            room.setDeviceId(weatherRoom.getDeviceId());
                            room.setSignalStrength(weatherRoom.getSignalStrength());
                        }
                        // The weather room itself keeps depth 6, so the branch above skips it. Its
                        // text is instead wrapped in the issued format string.
                        if (room.getRoomName().equalsIgnoreCase(weatherRoom.getRoomName())) {
                            String text = String.format(getString(R.string.issued), weatherRoom.getDeviceId());
                            room.setDeviceId(text);
                        }
                    }
                    rooms.add(room);
                }
            }
            roomsPresenter.bindHome(homeId, homeImageUrl, rooms);
            // A home with no rooms hides the banner and the circle and shows the start-setting
            // prompt. Otherwise the list is shown and the adapter is told its data changed.
            if (rooms.size() <= 0) {
                statusLayout.setVisibility(View.GONE);
                statusCircle.setVisibility(View.INVISIBLE);
                roomListLayout.setVisibility(View.GONE);
                startSettingLayout.setVisibility(View.VISIBLE);
            } else {
                roomListLayout.setVisibility(View.VISIBLE);
                startSettingLayout.setVisibility(View.GONE);
                statusCircle.setVisibility(View.VISIBLE);
                roomAdapter.notifyDataSetChanged();
            }
            // The swipe spinner is stopped here whenever a refresh ends through updateData.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }


    @Override
    public void onCloseButtonClick() {
        if (prefs.getInt("count") == 0) {
            Intent intent = new Intent(HomeActivity.this, NoHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (!hasCurrentRoom) {
            if (prefs.getString("default_home").equalsIgnoreCase(homeId)) {
                prefs.remove("default_home");
            }
            if (prefs.getInt("count") != 0) {
                // With one stored home, this activity is restarted, and resolveHomeId picks that
                // home.
                if (prefs.getInt("count") == 1) {
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // A default home counts as set unless it is empty, -1 or null (ignoring case).
                    // In that case it is passed as the id extra; otherwise the home list is
                    // opened.
                    if (!prefs.getString("default_home").equalsIgnoreCase("") && !prefs.getString("default_home").equalsIgnoreCase("-1") &&
                            !prefs.getString("default_home").equalsIgnoreCase("null")) {
                        Intent intent = new Intent(this, HomeActivity.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("id", prefs.getString("default_home"));
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(this, HomeListScreen.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            } else {
                Intent intent = new Intent(this, NoHomeActivity.class);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onWeatherReceived(Bundle bundle) {
        if (bundle.containsKey("homeId")
                && bundle.getString("homeId") != null) {
            if (bundle.getString("homeId").equalsIgnoreCase(currentRoom.getRoomName())) {
                if (bundle.containsKey("weatherStatus")) {
                    weatherTypeText.setText(bundle
                            .getString("weatherStatus"));
                    temperatureText.setText(bundle.getInt("temperature") + "");
                }
                if (bundle.containsKey("imageIcon")) {
                    // getWeatherIconName maps the icon number to a drawable name, which is then
                    // looked up by name. Without imageIcon, the not_available drawable is shown.
                    weatherImage.setImageResource(getResources().getIdentifier(
                            "drawable/" + utils.getWeatherIconName(bundle.getInt("imageIcon")), null, getPackageName()));

                } else {
                    weatherImage.setImageResource(getResources().getIdentifier(
                            "drawable/" + "not_available", null, getPackageName()));
                }


            }
        }
    }

    @Override
    public void onRefresh() {
        forceRefresh = false;
        api.fetchHomeDetails(this, homeListener, forceRefresh, homeId);
    }

    public void tapToHushClick(View v) {
        // The progress dialog is dismissed after 3000 ms whatever happens to the publishes below.
        // A failure to dismiss is only printed.
        final ProgressDialog progressDialog = HaloUtils.createProgressDialog(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);

        List<String> controlChannels = new ArrayList<String>();
        List<HomeInfo2> devices = new ArrayList<HomeInfo2>(utils.parseDeviceList("device_list_pref", HomeActivity.this));
        // For each shown room, every stored device whose firmware field equals the room name and
        // whose created-at field is 1 gives up each channel summary containing controlChannel. A
        // channel is added once for every device that carries it.
        for (int i = 0; i < rooms.size(); i++) {
            DeviceDetails room = rooms.get(i);
            for (int j = 0; j < devices.size(); j++) {
                HomeInfo2 device = devices.get(j);
                if (device.getFirmware().equalsIgnoreCase(room.getRoomName())) {
                    if (device.getCreatedAt().equalsIgnoreCase("1")) {
                        ArrayList<CardContent> channels = device.getDevices();
                        for (int k = 0; k < channels.size(); k++) {
                            CardContent content = channels.get(k);
                            AppLog.info("channel ", content.getSummary());
                            if (content.getSummary().contains("controlChannel")) {
                                controlChannels.add(content.getSummary());
                            }
                        }
                    }

                }

            }

        }

        for (int m = 0; m < controlChannels.size(); m++) {
            String channel = controlChannels.get(m);
            // One hush command is published per collected channel, so the weather alarm is hushed
            // for every shown room.
            publisher.publishHushWeather(channel);
        }
        devices.clear();
        controlChannels.clear();
    }

    @Override
    public void onBackPressed() {
        // Back closes the settings panel first, then the menu drawer, and only leaves the activity
        // when neither is open.
        if (roomsPresenter != null && roomsPresenter.isDrawerOpen()) {
            roomsPresenter.closeDrawer();
        } else if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
