/*
 * Drives a device's night light from a color wheel, a circular brightness bar, four preset color
 * buttons, a 15/30 minute timer choice and party/rainbow mode toggles, and keeps these controls in
 * sync with the device. The starting color, brightness and timer come from the saved device list
 * entry whose serial matches the "deviceId" extra. Wheel releases, slider releases, button taps
 * and the power toggle all send the current color, brightness and timer through HaloCommandSender
 * to the "topic" extra. Status broadcasts for the same device overwrite the shared fields and
 * redraw the controls while the screen is resumed.
 */
package com.sysaLor.halo;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysaLor.halo.customWidgets.CircularSeekBar;
import com.sysaLor.halo.customWidgets.ColorPicker;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.mqtt_new.SensorDataReceiver;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.Analytics;
import com.sysaLor.halo.util.HaloCommandSender;
import com.sysaLor.halo.util.HaloUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NightLightColorPicker extends AppCompatActivity implements View.OnClickListener, SensorDataReceiver.SensorDataListener {
    /**
     * Static, so the last color and timer mode outlive this activity and seed the next instance in
     * the same process; -1 cast to int has every bit set, which is an opaque color with every
     * channel at maximum.
     */
    private static long nightLightColor = -1;
    /**
     * 1 selects the 15 minute timer; any other value shows the 30 minute timer as selected.
     */
    private static int timerMode = 2;
    private ImageView powerButton;
    private TextView brightnessValue, doneButton;
    private ImageButton whiteButton, greenButton, blueButton, yellowButton;
    /**
     * Stays 0 until setupColorPicker measures the screen; after that the stored size is reused.
     */
    private int pickerSize = 0;
    private boolean bulbOn = false;
    private SensorDataReceiver dataReceiver;
    private TextView min15Text;
    private TextView min30Text;
    private TextView partyText;
    private boolean partyOn;
    private boolean rainbowOn;
    private TextView customText;
    private String topic = null;
    private String deviceId = null;
    private HaloCommandSender commander;
    private JSONObject lastStatus;
    private ColorPicker colorWheel;
    private int wheelColor;
    private CircularSeekBar brightnessBar;
    /**
     * Scratch buffer reused by every Color.colorToHSV/HSVToColor round trip in this class.
     */
    private float hsvColor[] = {1, 1, 0};
    /**
     * Percentage sent with every color command; a bar position of 0 never overwrites it, so it
     * keeps the last nonzero value.
     */
    private int brightness = 100;
    /**
     * Reported with color analytics: "wheel" after a drag, "shortcut" after a preset button.
     */
    private String colorSource = "wheel";
    private HaloUtils prefs;

    /**
     * Header and buttons are bound before the extras are read, because the power icon and the
     * timer labels are changed while the extras are applied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new HaloUtils(this);
        prefs.initLanguage();
        setContentView(R.layout.night_light_settings);
        setupHeader();
        commander = new HaloCommandSender();
        bindButtons();
        Intent data = getIntent();

        if (data.hasExtra("topic")) {
            topic = data.getStringExtra("topic");
        }

        if (data.hasExtra("nightLightStatus")) {
            // Boolean.parseBoolean gives true only for "true" in any case; anything else,
            // including null, leaves the light marked off.
            bulbOn = Boolean.parseBoolean(data.getStringExtra("nightLightStatus"));
            if (bulbOn) {
                powerButton.setImageResource(R.drawable.switch_button);
            } else {
                powerButton.setImageResource(R.drawable.switch_button_off);
            }

        }
        if (data.hasExtra("deviceId")) {
            deviceId = data.getStringExtra("deviceId");
            // Every entry with a matching serial is applied in turn, so if serials repeat, the
            // last match wins.
            List<HomeInfo2> homeList = prefs.parseDeviceList("device_list_pref", this);
            for (int i = 0; i < homeList.size(); i++) {
                HomeInfo2 info = homeList.get(i);
                if (info.getSerial().equalsIgnoreCase(deviceId)) {
                    // A bad number in the stored color, schedule or timer ends this block at that
                    // point, so the values read before it are kept and the later ones keep their
                    // defaults.
                    try {
                        if ((info.getSensor() != null) && (!info.getSensor().equalsIgnoreCase(""))
                            && (!info.getSensor().equalsIgnoreCase("null"))) {
                            // The sensor field holds the stored color as a decimal number; the HSV
                            // round trip below turns it into an opaque color for the wheel.
                            nightLightColor = Long.valueOf(info.getSensor());
                            Color.colorToHSV((int) nightLightColor, hsvColor);
                            wheelColor = Color.HSVToColor(hsvColor);
                            AppLog.warnFor(NightLightColorPicker.this, "initial night light color " + nightLightColor +
                                    " " +
                                    "bulbSwitchFlag: " + bulbOn);
                            // The schedule field is read as the brightness percentage and must
                            // parse as an int.
                            brightness = Integer.valueOf(info.getSchedule());
                            timerMode = info.getNightLightTimer();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        // Must run after the extras are read, since it builds the wheel from nightLightColor and
        // selects the timer from timerMode.
        setupColorPicker();

        // brightnessValue is only assigned inside setupColorPicker, so these lines must stay after
        // that call.
        brightnessValue.setText(formatBrightness(brightness));
        brightnessBar.setProgress(brightness);
        //listener for sensor data
        dataReceiver = new SensorDataReceiver();
        // Only created here; registration and unregistration follow onResume and onPause.
        dataReceiver.setListener(this);

    }

    /**
     * Builds the color wheel and the brightness bar listener, sizes the wheel from the screen
     * height, and selects the timer label that matches timerMode.
     */
    public void setupColorPicker() {
        if (timerMode == 1) selectTimer15();
        else selectTimer30();
        //sets dpi according to screen size
        if (pickerSize == 0) {
            // The wheel size is a fraction of the display height in pixels; the DisplayMetrics
            // read here is only logged.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            pickerSize = size.y;
            // Example: a display 1920 pixels high gives 1920 / 3.5 = 548.57, truncated to 548.
            pickerSize = (int) (pickerSize / 3.5);
            int height = size.y;
            AppLog.warn("dpi", pickerSize + " ");

        } else {
            AppLog.warn("dpi != 0", pickerSize + " ");
        }

        final FrameLayout colorView = (FrameLayout) findViewById(R.id.colorView);
        final View color_view_layout = findViewById(R.id.colorView_layout);
        // Raised so the wheel container draws above its siblings.
        color_view_layout.bringToFront();

        // Shared by both ColorPicker instances created below, so callbacks always update this
        // activity's fields.
        ColorPicker.ColorPickerListener listener = new ColorPicker.ColorPickerListener() {
            @Override
            public void onColorChanged(int color) {
                // Fires during a drag and only records the color; nothing is sent until the wheel
                // reports a selection.
                colorSource = "wheel";
                nightLightColor = color;
                AppLog.info("nightlightcolor ", nightLightColor + " ");
            }

            // On release, the color is made opaque through HSV, pushed back to the wheel, and sent
            // with an on or off command depending on bulbOn, so choosing a color never changes the
            // power state.
            @Override
            public void onColorSelected(int color) {
                AppLog.info("nightlightcolor ", nightLightColor + " ");
                AppLog.info("onrelease", "onrelease");
                if (bulbOn) {
                    try {
                        AppLog.info("brightness send ", brightness + " ");
                        AppLog.warn("integer value of long ", (int) nightLightColor + " ");
                        // nightLightColor may still hold a raw value without alpha; HSVToColor
                        // always returns alpha 255.
                        Color.colorToHSV((int) nightLightColor, hsvColor);
                        wheelColor = Color.HSVToColor(hsvColor);
                        AppLog.info("colorInBrightnessBar", wheelColor + " ");
                        colorWheel.setColorAndNotify(wheelColor, false, false, false);
                        // Integer.toHexString of an opaque color has eight digits, and dropping
                        // the first two removes the alpha; e.g. 0xFF102030 gives "ff102030", then
                        // "102030", then 1056816.
                        String hex = Integer.toHexString(wheelColor);
                        AppLog.warn("hex", hex + " ");
                        if (hex.length() > 2) {
                            String substring = hex.substring(2);
                            AppLog.warn("hex substring", substring + " ");
                            long longValue = Long.parseLong(substring, 16);
                            AppLog.warn("long value", longValue + " ");
                            // The final 0 is passed on every wheel and slider send; the power-on
                            // path passes -1 instead.
                            commander.publishNightlightOn(topic, longValue, brightness,
                                    timerMode, 0);
                            Analytics.logColorChange(String.valueOf(longValue), colorSource);
                        } else {
                            commander.publishNightlightOn(topic, wheelColor, brightness,
                                    timerMode, 0);
                            Analytics.logColorChange(String.valueOf(wheelColor), colorSource);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Same conversion as the on branch, but it publishes through the off command
                    // so the light stays off while the color is stored.
                    try {
                        AppLog.info("brightness send  else", brightness + " ");
                        Color.colorToHSV((int) nightLightColor, hsvColor);
                        wheelColor = Color.HSVToColor(hsvColor);
                        AppLog.info("colorInBrightnessBar", wheelColor + " ");
                        colorWheel.setColorAndNotify(wheelColor, false, false, false);
                        String hex = Integer.toHexString(wheelColor);
                        AppLog.warn("hex", hex + " ");
                        if (hex.length() > 2) {
                            String substring = hex.substring(2);
                            AppLog.warn("hex substring", substring + " ");
                            long longValue = Long.parseLong(substring, 16);
                            AppLog.warn("long value", longValue + " ");
                            commander.publishNightlightOff(topic, longValue, brightness,
                                    timerMode, 0);
                            Analytics.logColorChange(String.valueOf(longValue), colorSource);
                        } else {
                            commander.publishNightlightOff(topic, wheelColor, brightness,
                                    timerMode, 0);
                            Analytics.logColorChange(String.valueOf(wheelColor), colorSource);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

            // A drag starts a custom color, so every preset checkmark is cleared and the source
            // goes back to "wheel".
            @Override
            public void onDragStart() {
                colorSource = "wheel";
                whiteButton.setImageResource(0);
                greenButton.setImageResource(0);
                blueButton.setImageResource(0);
                yellowButton.setImageResource(0);
            }

            // Sends the current wheelColor with the latest brightness; no HSV round trip happens
            // here, so wheelColor must already be opaque for the alpha strip to be correct.
            @Override
            public void onSliderReleased() {
                if (bulbOn) {
                    try {
                        String hex = Integer.toHexString(wheelColor);
                        AppLog.warn("hex", hex + " ");
                        if (hex.length() > 2) {
                            String substring = hex.substring(2);
                            AppLog.warn("hex substring", substring + " ");
                            long longValue = Long.parseLong(substring, 16);
                            AppLog.warn("long value", longValue + " ");
                            commander.publishNightlightOn(topic, longValue, brightness,
                                    timerMode, 0);
                        } else {
                            commander.publishNightlightOn(topic, wheelColor, brightness,
                                    timerMode, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        String hex = Integer.toHexString(wheelColor);
                        AppLog.warn("hex", hex + " ");
                        if (hex.length() > 2) {
                            String substring = hex.substring(2);
                            AppLog.warn("hex substring", substring + " ");
                            long longValue = Long.parseLong(substring, 16);
                            AppLog.warn("long value", longValue + " ");
                            commander.publishNightlightOff(topic, longValue, brightness,
                                    timerMode, 0);
                        } else {
                            commander.publishNightlightOff(topic, wheelColor, brightness,
                                    timerMode, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Logged once per release, whether the light is on or off.
                Analytics.logBrightness(String.valueOf(brightness));
            }
        };

        // Find the brightness CircularSeekBar
        brightnessBar = (CircularSeekBar) findViewById(R.id.brightness_bar_nightcolor);
        // Create color wheel passing the bar to be updated
        colorWheel = new ColorPicker(this, listener, (int) nightLightColor, pickerSize, brightnessBar);
        // Dims the bar's pointer (alpha 50 of 255).
        brightnessBar.setPointerAlpha(50);
        brightnessBar.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                brightnessValue.setText(formatBrightness(progress));
                // At 0 only the wheel is refreshed, and brightness keeps its previous value, so a
                // command never carries 0.
                if (progress == 0) {
                    AppLog.info("colorInBrightnessBar on progress 0", wheelColor + " ");
                    colorWheel.setColorAndNotify(wheelColor, true, true, false);
                } else {
                    // Values from 1 upward are stored and are sent on the next slider release or
                    // color selection.
                    brightness = progress;
                }
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // Touching the brightness bar counts as turning the light on, so the send started
                // below uses the on command.
                bulbOn = true;
                brightnessValue.setText(formatBrightness(seekBar.getProgress()));
                AppLog.info("colorInBrightnessBar on stop touch", wheelColor + " ");
                colorWheel.setColorAndNotify(wheelColor, true, false, false);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
            }
        });

        // Bound here, before any progress callback can use it.
        brightnessValue = (TextView) findViewById(R.id.textView_brightness_value);
        // Normalizes the stored color to an opaque one, so wheelColor and nightLightColor agree
        // from here on; e.g. a stored 1056816 (0x102030) becomes 0xFF102030.
        Color.colorToHSV((int) nightLightColor, hsvColor);
        nightLightColor = Color.HSVToColor(hsvColor);
        wheelColor = (int) nightLightColor;
        // Builds the wheel again from the normalized color with the same listener and bar; only
        // this instance is added to the layout and kept in colorWheel.
        colorWheel = new ColorPicker(this, listener, (int) nightLightColor, pickerSize, brightnessBar);
        colorWheel.setColorAndNotify((int) nightLightColor, false, true, false);
        colorView.addView(colorWheel);

        // The border is a square twice the wheel size divided by 1.1; with pickerSize 548,
        // (int)(548 / 1.1) = 498, so it is 996 pixels on each side.
        RelativeLayout.LayoutParams mParam = new RelativeLayout.LayoutParams((int) (pickerSize / 1.1) * 2, (int) (pickerSize
                /
                1.1) * 2);
        mParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        findViewById(R.id.colorpicker_border).setLayoutParams(mParam);

        // Keeps the selected-color area drawn above the wheel and the border.
        findViewById(R.id.selected_color_rl).bringToFront();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Status updates are received only while the screen is in the foreground; onPause removes
        // the registration.
        registerReceiver(dataReceiver, new IntentFilter("intent_action_nightlight_data_received"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // dataReceiver is created in onCreate, so it is set whenever this runs after onCreate.
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
        }
    }

    /**
     * The power icon starts in the off state; onCreate changes it only when a "nightLightStatus"
     * extra is present.
     */
    public void setupHeader() {
        doneButton = (TextView) findViewById(R.id.right_title);
        doneButton.setText(getResources().getString(R.string.done));
        doneButton.setOnClickListener(this);

        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.night_light));
        powerButton = (ImageView) findViewById(R.id.left_icon);
        powerButton.setVisibility(View.VISIBLE);
        powerButton.setImageResource(R.drawable.switch_button_off);
        powerButton.setOnClickListener(this);

        // From Lollipop on, the header is padded down by the status bar height.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout headerLayout = ((LinearLayout) findViewById(R.id.header));
            headerLayout.setPadding(0, prefs.getStatusBarHeight(this), 0, 0);
        }
    }

    /**
     * Binds the preset colors, timers and modes, all routed to onClick, which tells them apart by
     * view identity.
     */
    private void bindButtons() {
        //find views
        whiteButton = (ImageButton) findViewById(R.id.view_white);
        whiteButton.setOnClickListener(this);
        blueButton = (ImageButton) findViewById(R.id.view_blue);
        blueButton.setOnClickListener(this);
        greenButton = (ImageButton) findViewById(R.id.view_green);
        greenButton.setOnClickListener(this);
        yellowButton = (ImageButton) findViewById(R.id.view_yellow);
        yellowButton.setOnClickListener(this);
        min15Text = (TextView) findViewById(R.id.min15_text);
        min15Text.setOnClickListener(this);
        min30Text = (TextView) findViewById(R.id.min30_text);
        min30Text.setOnClickListener(this);
        partyText = (TextView) findViewById(R.id.party_text);
        partyText.setOnClickListener(this);
        customText = (TextView) findViewById(R.id.custom_text);
        customText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Done sends nothing; every change was already published when it was made, so this only
        // leaves the screen.
        if (v == doneButton) {
            AppLog.warn("nightLightColor", "nightLightColor sending : " + nightLightColor);
            onBackPressed();

        } else if (v == whiteButton) {
            // Each preset shows a checkmark on its own button only, then sets the wheel color and
            // a separate shortcut color.
            whiteButton.setImageResource(R.drawable.check_nightlight);
            greenButton.setImageResource(0);
            blueButton.setImageResource(0);
            yellowButton.setImageResource(0);
            // Some presets pass a different number to setShortcutColor than to setColorAndNotify;
            // the two values are kept exactly as written.
            colorWheel.setColorAndNotify(16448250, false, true, true);
            colorWheel.setShortcutColor(16448250);
            // Set after the wheel update, so analytics sent later label the color as coming from a
            // preset.
            colorSource = "shortcut";

        } else if (v == greenButton) {
            whiteButton.setImageResource(0);
            greenButton.setImageResource(R.drawable.check_nightlight);
            blueButton.setImageResource(0);
            yellowButton.setImageResource(0);
            colorWheel.setColorAndNotify(6158933, false, true, true);
            colorWheel.setShortcutColor(65418);
            colorSource = "shortcut";

        } else if (v == blueButton) {
            whiteButton.setImageResource(0);
            blueButton.setImageResource(R.drawable.check_nightlight);
            greenButton.setImageResource(0);
            yellowButton.setImageResource(0);
            colorWheel.setColorAndNotify(3305210, false, true, true);
            colorWheel.setShortcutColor(655615);
            colorSource = "shortcut";

        } else if (v == yellowButton) {
            whiteButton.setImageResource(0);
            blueButton.setImageResource(0);
            greenButton.setImageResource(0);
            yellowButton.setImageResource(R.drawable.check_nightlight);
            colorWheel.setColorAndNotify(Color.parseColor("#FF8EE6"), false, true, true);
            colorWheel.setShortcutColor(Color.parseColor("#FF8EE6"));
            colorSource = "shortcut";

        } else if (v == min15Text) {
            // The timer codes match timerMode: 1 for 15 minutes, 2 for 30 minutes.
            Analytics.logEvent("Timer", "15 min");
            timerMode = 1;
            // -1 in the mode position appears to leave the mode unchanged, and the current power
            // state is sent along.
            commander.publishNightlightStatus(topic, -1, 1, bulbOn);
            selectTimer15();
        } else if (v == min30Text) {
            Analytics.logEvent("Timer", "30 min");
            timerMode = 2;
            commander.publishNightlightStatus(topic, -1, 2, bulbOn);
            selectTimer30();
        } else if (v == partyText) {
            // Party toggles between code 2 (on) and code 0 (off); onSensorData maps these same
            // codes back to the labels.
            if (partyOn) {
                Analytics.logEvent("Mode", "Party off");
                // Turning a mode on or off always sends a powered-on status.
                commander.publishNightlightStatus(topic, 0, -1, true);
                partyOn = false;
                setMode(2);
            } else {
                Analytics.logEvent("Mode", "Party on");
                partyOn = true;
                setMode(1);
                commander.publishNightlightStatus(topic, 2, -1, true);
            }
        } else if (v == customText) {
            // Rainbow uses code 3 to turn on and 0 to turn off, in the same way as party.
            if (rainbowOn) {
                Analytics.logEvent("Mode", "Rainbow off");
                commander.publishNightlightStatus(topic, 0, -1, true);
                rainbowOn = false;
                setMode(4);
            } else {
                Analytics.logEvent("Mode", "Rainbow on");
                commander.publishNightlightStatus(topic, 3, -1, true);
                rainbowOn = true;
                setMode(3);
            }
        } else if (v == powerButton) {

            // Turning off clears any party or rainbow selection and sends the current color, made
            // opaque and with alpha removed, through the off command.
            if (bulbOn) {
                try {
                    Analytics.logPowerState("Off");
                    bulbOn = false;
                    powerButton.setImageResource(R.drawable.switch_button_off);

                    // The mode labels are reset before the send, so they change even if the
                    // conversion below throws.
                    setMode(2);
                    Color.colorToHSV((int) nightLightColor, hsvColor);
                    wheelColor = Color.HSVToColor(hsvColor);
                    AppLog.info("colorInBrightnessBar", wheelColor + " ");
                    String hex = Integer.toHexString(wheelColor);
                    AppLog.warn("hex", hex + " ");
                    if (hex.length() > 2) {
                        String substring = hex.substring(2);
                        AppLog.warn("hex substring", substring + " ");
                        long longValue = Long.parseLong(substring, 16);
                        AppLog.warn("long value", longValue + " ");
                        commander.publishNightlightOff(topic, longValue, brightness,
                                timerMode, 0);
                        // Resets party and mode again, but only on the path where the alpha was
                        // stripped.
                        partyOn = false;
                        setMode(2);
                    } else {
                        commander.publishNightlightOff(topic, wheelColor, brightness,
                                timerMode, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Turning on sends the same color conversion through the on command, with -1
                    // as the final argument rather than the 0 used elsewhere.
                    Analytics.logPowerState("On");
                    bulbOn = true;
                    powerButton.setImageResource(R.drawable.switch_button);
                    Color.colorToHSV((int) nightLightColor, hsvColor);
                    wheelColor = Color.HSVToColor(hsvColor);
                    AppLog.info("colorInBrightnessBar", wheelColor + " ");

                    String hex = Integer.toHexString(wheelColor);
                    AppLog.warn("hex", hex + " ");
                    if (hex.length() > 2) {
                        String substring = hex.substring(2);
                        AppLog.warn("hex substring", substring + " ");
                        long longValue = Long.parseLong(substring, 16);
                        AppLog.warn("long value", longValue + " ");
                        commander.publishNightlightOn(topic, longValue, brightness,
                                timerMode, -1);
                    } else {
                        // The fallback sends nightLightColor as a long here, while the other
                        // fallbacks send wheelColor.
                        commander.publishNightlightOn(topic, nightLightColor, brightness,
                                timerMode, -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * The timer labels are exclusive: selecting one clears the other.
     */
    public void selectTimer15() {
        min15Text.setSelected(true);
        min30Text.setSelected(false);
    }

    public void selectTimer30() {
        min15Text.setSelected(false);
        min30Text.setSelected(true);
    }

    /**
     * 1 is party, 2 is default, 3 is rainbow, and 4 resets; modes 2 and 4 set the same state, and
     * any other value changes nothing.
     */
    public void setMode(int mode) {
        switch (mode) {
            case 1://party
                partyOn = true;
                rainbowOn = false;
                partyText.setSelected(true);
                customText.setSelected(false);
                break;
            case 2://default
                partyOn = false;
                rainbowOn = false;
                partyText.setSelected(false);
                customText.setSelected(false);
                break;
            case 3://rainbow
                rainbowOn = true;
                partyOn = false;
                partyText.setSelected(false);
                customText.setSelected(true);
                break;
            case 4://reset
                partyOn = false;
                rainbowOn = false;
                partyText.setSelected(false);
                customText.setSelected(false);
                break;
        }
    }

    ///////////////////Listen for Sensor Data//////////////////////
    @Override
    public void onSensorData(String deviceId, String data) {
        // Broadcasts for other devices are ignored; a null incoming id makes this call throw
        // before the try block.
        final boolean isMatch = deviceId.equalsIgnoreCase(this.deviceId);
        try {
            if (isMatch) {
                // The full payload is kept in lastStatus; only its "light" object drives the
                // controls.
                lastStatus = new JSONObject(data);
                JSONObject light = lastStatus.optJSONObject("light");
                AppLog.warnFor(NightLightColorPicker.this, "light light color: " + light
                        .optInt("nightlightColor") + " status: " +
                        light.optString("nightlightStatus") + " timer : " + light.optInt("nightlightTimer"));

                // optInt returns 0 for a missing or non-numeric color, so such a message leaves
                // the color and the brightness unchanged.
                if (light.optInt("nightlightColor") != 0) {
                    nightLightColor = light.optInt("nightlightColor");
                    Color.colorToHSV((int) nightLightColor, hsvColor);
                    // Makes the reported color opaque, as setupColorPicker does, before it reaches
                    // the wheel.
                    nightLightColor = Color.HSVToColor(hsvColor);
                    wheelColor = (int) nightLightColor;
                    colorWheel.setColorAndNotify((int) nightLightColor, false, false, false);
                    // A color message without a brightness sets the level to 0 here.
                    brightness = light.optInt("nightlightBrightness");
                    brightnessValue.setText(formatBrightness(brightness));
                    brightnessBar.setProgress(brightness);
                }
                // Only the string "true" in any case means on; a missing status means off.
                bulbOn = light.optString("nightlightStatus").equalsIgnoreCase("true");
                if (bulbOn) {
                    powerButton.setImageResource(R.drawable.switch_button);
                } else {
                    powerButton.setImageResource(R.drawable.switch_button_off);
                }
                // A missing timer gives an empty string, which keeps the current timerMode.
                if (!light.optString("nightlightTimer").equalsIgnoreCase("")) {
                    timerMode = light.optInt("nightlightTimer");
                    if (timerMode == 1)
                        selectTimer15();
                    else selectTimer30();
                }
                // The custom codes match onClick: "3" is rainbow, "2" is party and "0" is default;
                // any other value leaves the mode labels unchanged.
                if (light.optString("nightlightCustom") != null && !light.optString("nightlightCustom").equalsIgnoreCase
                        ("")) {
                    if (light.optString("nightlightCustom").equalsIgnoreCase("3")) {
                        setMode(3);
                    } else if (light.optString("nightlightCustom").equalsIgnoreCase("2")) {
                        setMode(1);
                    } else if (light.optString("nightlightCustom").equalsIgnoreCase("0")) {
                        setMode(2);
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a label with the number drawn larger than the percent sign; for example, 75 shows
     * "75" at textsize_25 followed by "%" at textsize_13.
     */
    private CharSequence formatBrightness(int value) {
        String[] parts = {"" + value, "%"};
        SpannableString value_ss = new SpannableString(parts[0]);
        value_ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.textsize_25)), 0, parts[0]
                .length(), 0);

        SpannableString parts_ss = new SpannableString(parts[1]);
        parts_ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.textsize_13)), 0, parts[1]
                .length(), 0);
        // The empty string between the parts adds nothing, so the number and "%" appear side by
        // side.
        return TextUtils.concat(value_ss, "", parts_ss);
    }

}
