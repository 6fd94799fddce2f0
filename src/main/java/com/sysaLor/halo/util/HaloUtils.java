/*
 * Collects Android helpers for the rest of the app: text formatting and validation, Gson parsing
 * of lists cached as JSON strings in a PreferenceStore, dialog builders, list-height sizing,
 * locale switching, mapping numeric status and alert codes to localized text, and logout. Static
 * methods use only their arguments. Instance methods share the Context given to the constructor,
 * and several of them look up strings through that field rather than through their own context
 * parameter. The parse methods and logout replace the shared preferences field on each call. The
 * alert and room lookups read the "alert_list_pref", "device_list_pref" and "room_list_pref" keys,
 * and logout removes those keys, so after logout the lookups see empty lists.
 */
package com.sysaLor.halo.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sysaLor.halo.AddHalo.FailedToAddHalo;
import com.sysaLor.halo.LoginActivity;
import com.sysaLor.halo.R;
import com.sysaLor.halo.model.AppInfo;
import com.sysaLor.halo.model.CardContent;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.model.Tag;
import com.sysaLor.halo.model.TreeNode;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.network.ApiClient;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HaloUtils {

    /**
     * Shared store; parseDeviceList, parseRecordList, parseHomeList, parseAlertList,
     * isDeviceVersionOne, initLanguage and logout each replace it with a new PreferenceStore
     * before use, so its value is whatever the last such call built.
     */
    PreferenceStore preferences;
    /**
     * Holds "es" or "en" only; initLanguage and getLanguageCode overwrite it from the current
     * default locale.
     */
    String languageCode;
    /**
     * Set only by setLocale when it gets "en" or "es"; any other code leaves the previous value in
     * place, which is null until a supported code has been passed.
     */
    private Locale locale;

    /**
     * Constructor context used by isNetworkAvailable, initLanguage, getStatusInfo,
     * getAlarmDescription and the Remove button of showRemoveDialog, even where those methods also
     * take a context argument.
     */
    Context context;

    public static Tag sharedInstance;
    public static void init(final Context context) {
    }


    public HaloUtils(Context ctxt)
    {
        this.context = ctxt;
    }

    /**
     * Method for returning small caps text
     */
    public static SpannableString toSmallCaps(String text) {

        if (text.length() <= 0) { //return if string is empty
            return new SpannableString("");
        }
        char[] chars = text.toCharArray(); // converting text to char array to manipulate the characters...
        // Despite the names, upperLetters[k] stores the start index of the k-th lowercase run and
        // lowerLetters[k] its exclusive end; variable counts finished runs.
        int[] upperLetters = new int[chars.length];
        int[] lowerLetters = new int[chars.length];
        int variable = 0;
        boolean upperFlag = false;
        for (int i = 0; i < chars.length; i++) {
            // 97..122 is the ASCII range 'a'..'z'; accented and other non-ASCII lowercase letters
            // are left as they are and end a run.
            if ((int) chars[i] >= 97 && (int) chars[i] <= 122) {
                if (!upperFlag) {
                    upperFlag = true;
                    upperLetters[variable] = i;
                }
                // In ASCII each lowercase letter sits 32 above its capital, so the subtraction
                // gives the capital.
                chars[i] = (char) ((int) (chars[i] - 32));
            } else {
                if (upperFlag) {
                    // The first non-lowercase character closes the run, and its index becomes the
                    // exclusive end of the span.
                    lowerLetters[variable] = i;
                    upperFlag = false;
                    variable++;
                }

            }
        }
        // close a lowercase run that reaches the end of the text
        if (upperFlag) {
            lowerLetters[variable] = chars.length;
        }
        int small = Math.min(upperLetters.length, lowerLetters.length); // set flag for span
        SpannableString spanString = new SpannableString(String.valueOf(chars)); // convert char array to spannable string...
        for (int i = 0; i < small; i++) { // set the size of string needs to be smaller...
            // Both arrays have chars.length slots, so the loop also reaches slots past the last
            // real run; those slots still hold 0 for both start and end.
            spanString.setSpan(new RelativeSizeSpan(0.8f), upperLetters[i], lowerLetters[i], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return spanString;
    }


    /**
     * Method to check string is numeric or not
     */
    public static boolean isNumeric(String str) {
        boolean result = true;
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException e) {
            result = false;
        }

        return result;
    }

    /**
     * Checks whether the pattern occurs in the string, ignoring case
     */
    public static boolean containsMatch(String s) {

        Pattern pattern = Pattern.compile("[^a-z ]", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(s).find();
    }




    /**
     * Checks whether the whole string matches the pattern
     */
    public static final boolean matchesPattern(String s) {

        Pattern pattern = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[^a-zA-Z0-9 ]).{8,24})");
        return pattern.matcher(s).matches();
    }

    /**
     * Checks whether the text is a valid e-mail address
     */
    public static final boolean isValidEmail(CharSequence target) {
        // Null returns false instead of reaching the matcher; otherwise the whole text must match
        // the platform e-mail pattern.
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Method to generate random number with given starting and ending point
     */
    public static int randomInRange(int min, int max)
    {
        Random rand = new Random();
        // Both ends are inclusive. For min 3 and max 5, nextInt(3) yields 0..2, and adding 3 gives
        // 3..5. When max < min the bound is not positive and nextInt throws
        // IllegalArgumentException.
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }


    /**
     * Reads a string map stored as JSON in the preferences
     */
    public static HashMap<String, String> parseStringMap(String pref, PreferenceStore userPreferences) {

        // The map is made empty before parsing, so an empty stored value, a missing value that
        // makes equalsIgnoreCase throw, or malformed JSON all return an empty map; the exception
        // is only printed.
        HashMap<String, String> map = null;
        try {
            map = new HashMap<>();

            Gson gson = new Gson();
            String json = userPreferences.getString(pref);
            if (!json.equalsIgnoreCase("")) {
                // The anonymous TypeToken subclass keeps the generic HashMap<String, String> type,
                // which Gson needs to build a typed map instead of a raw one.
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                map = gson.fromJson(json, type);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;

    }


    /**
     * Sets a weekly RTC_WAKEUP broadcast for the DISPLAY_NOTIFICATION action and records in
     * preferences that the reminder is set and on. The broadcast receiver is matched by action and
     * category, not by class.
     */
    public static void scheduleLocalNotification(Context context, PreferenceStore preferences)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        notificationIntent.addCategory("android.intent.category.DEFAULT");
        // Request code 2564 together with the same action and category is what lets
        // cancelLocalNotification rebuild a matching PendingIntent; FLAG_UPDATE_CURRENT reuses an
        // existing one instead of adding a second.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 2564, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // Moves the calendar to Friday 18:00:00.000 of the current week. If that moment has
        // already passed, the first trigger time is in the past, and AlarmManager fires such an
        // alarm right away.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, one week. Because the repeat is inexact, the
        // system may shift each delivery to batch it with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 604800000L, broadcast);
        preferences.putBoolean("is_local_noti_set",true);
        preferences.putBoolean("is_local_noti_on",true);

    }

    /**
     * Cancels the weekly alarm by rebuilding an equal PendingIntent. It clears only
     * "is_local_noti_on"; "is_local_noti_set" stays true.
     */
    public static void cancelLocalNotification(Context context,PreferenceStore preferences)
    {
        AlarmManager nm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        notificationIntent.addCategory("android.intent.category.DEFAULT");
        PendingIntent pi = PendingIntent.getBroadcast(context, 2564, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        nm.cancel(pi);
        preferences.putBoolean("is_local_noti_on",false);
    }

    /**
     * Sets the ListView's layout height to the sum of its item heights plus dividers, so every row
     * is laid out at once. It does nothing when no adapter is attached.
     */
    public static void setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {  // pre-condition

            // getWidth() is 0 before the list has been laid out, and then the AT_MOST spec caps
            // each item's width at 0.
            int width = listView.getWidth();

            int spec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                view = listAdapter.getView(i, null, listView);

                // A height spec of 0 is MeasureSpec.UNSPECIFIED, so each item reports its natural
                // height.
                view.measure(spec, 0);
                totalHeight += view.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between items, hence count − 1. Example: three 100px items with a
            // 2px divider give 300 + 2 × 2 = 304.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }

    }

    /**
     * Like setListViewHeightBasedOnItems, but it starts from the list's top and bottom padding,
     * measures items with no width limit, and does not call requestLayout itself.
     */
    public static void setListViewHeightForGroups(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
            View listItem;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                listItem = listAdapter.getView(i, null, listView);

                if (listItem instanceof ViewGroup) {
                    // Item ViewGroups get WRAP_CONTENT LinearLayout params before measuring, so
                    // they report content size rather than their inflated params.
                    listItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    /**
     * Returns true at once when READ_EXTERNAL_STORAGE is granted or the platform is older than M.
     * Otherwise it starts the runtime request with code 123 and returns false, and the answer
     * arrives later in the Activity's permission callback. The context must be an Activity, or the
     * cast throws ClassCastException.
     */
    public static boolean checkStoragePermission(Context context) {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 123);
                granted = false;
            } else granted = true;

        } else granted = true;
        return granted;
    }



    /**
     * Returns a non-cancelable progress dialog that is already shown, has a transparent window
     * background and the custom progressdialog layout with a tinted spinner.
     */
    public static ProgressDialog createProgressDialog(Context mContext) {
        ProgressDialog dialog = new ProgressDialog(mContext);
        try {
            // show() fails with BadTokenException when the context's window is no longer valid,
            // such as a finishing Activity; the exception is printed and the rest of the setup
            // still runs on the unshown dialog.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {

            e.printStackTrace();
        }

        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // The layout is set after show() because the dialog builds its own content when it is
        // first shown; setting it earlier would be overwritten by that content.
        dialog.setContentView(R.layout.progressdialog);
        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        // SRC_IN recolors the indeterminate drawable's pixels with the given opaque color while
        // keeping their shape.
        progressBar.getIndeterminateDrawable().setColorFilter(
                0xFF0085F8, PorterDuff.Mode.SRC_IN);

        return dialog;
    }

    /**
     * Method to check string is numeric or not
     */
    public static boolean isDecimal(String str) {

        boolean result = true;
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }

    public static String getCurrentTimestamp() {
        Calendar cal = Calendar.getInstance();
        // Formats the current time in the default time zone with the same pattern that
        // getElapsedSeconds parses, so this output can be passed to it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = sdf.format(cal.getTime());
        return currentDate;
    }


    /**
     * Checks Wi-Fi first, then mobile, then the active network, and returns true as soon as one
     * reports connected; false only when all three are missing or disconnected. Uses the
     * constructor context.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkAvailable = true;
        NetworkInfo netInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (netInfo == null || !netInfo.isConnected()) {
            netInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo == null || !netInfo.isConnected()) {

                netInfo = connectMgr.getActiveNetworkInfo();
                if (netInfo == null || !netInfo.isConnected()) {

                    isNetworkAvailable = false;

                }
            }
        }
        return isNetworkAvailable;
    }

    /**
     * Shows a non-cancelable message with a single OK button whose click only cancels the dialog,
     * so a back press cannot dismiss it.
     */
    public void showAlertDialog(String message, Context ctx) {

        ContextThemeWrapper themedContext = new ContextThemeWrapper(ctx, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);

        // Setting Dialog Message
        builder.setMessage(message).setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    dialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // Showing Alert Message
        AlertDialog myAlertDialog = builder.create();
        myAlertDialog.show();


    }

    /**
     * A null title is left out. The positive button runs the caller's listener, and the dialog
     * closes after the click as AlertDialog buttons do by default. A null negativeText gives a
     * dialog with a single button.
     */
    public void showConfirmDialog(String title, String message, String positiveText, String negativeText, Context ctx, DialogInterface.OnClickListener onSuccessListener) {

        ContextThemeWrapper themedContext = new ContextThemeWrapper(ctx, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);

        if (title != null) {
            builder.setTitle(title);
        }
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);

        // Setting Dialog Message
        builder.setMessage(message).setPositiveButton(positiveText, onSuccessListener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }

            });
        }

        // Showing Alert Message
        AlertDialog myAlertDialog = builder.create();
        myAlertDialog.show();


    }

    /**
     * Set Language At run time
     */
    public void setLocale(String lang, Context context) {
        if (lang.equalsIgnoreCase("en"))
        {
            locale = new Locale("en");
        }
        else if (lang.equalsIgnoreCase("es"))
        {
            locale = new Locale("es");
        }


        Locale.setDefault(locale);
        // A fresh Configuration carries only the locale, so updateConfiguration is given default
        // values for every other field; null metrics keep the current display metrics.
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, null);
    }

    /**
     * Normalizes the language to "es" when the default locale is Spanish and to "en" for
     * everything else, then applies it. Because setLocale changes the default locale, repeated
     * calls keep the same result.
     */
    public void initLanguage() {
        preferences = new PreferenceStore(context);

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
        {
            languageCode = "es";
        }
        else
            languageCode = "en";

        setLocale(languageCode, context);

    }

    /**
     * Recomputes the code from the current default locale on each call and stores it in
     * languageCode as well as returning it.
     */
    public String getLanguageCode()
    {

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
        {
            languageCode = "es";
        }
        else
            languageCode = "en";

        return languageCode;
    }

    /**
     * Does nothing below Lollipop; there the status bar cannot be colored from code.
     */
    public void setStatusBarColor(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.theme_color));
        }
    }

    public int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform dimension by name; getIdentifier returns 0 when it does not exist,
        // so the method then returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Parses the stored JSON array into HomeInfo2 objects and returns them. An empty stored value
     * gives an empty ArrayList. A parsed result comes from Arrays.asList, which is fixed-size, so
     * adding or removing elements throws. An exception after parsing still returns the parsed
     * list, because gsonBeans was already assigned.
     */
    public List<HomeInfo2> parseDeviceList(String pref, Context context)
    {
        preferences = new PreferenceStore(context);
        List<HomeInfo2> gsonBeans = new ArrayList<>();
        List<String> deviceList = null;

        try {
            // deviceList collects each serial only to log it; the method returns gsonBeans, not
            // this list.
            deviceList = new ArrayList<>();

            Gson gson = new Gson();
            String json = preferences.getString(pref);


            if (!json.equalsIgnoreCase(""))
            {
                gsonBeans = Arrays.asList(gson.fromJson(json, HomeInfo2[].class));

                for (int i = 0; i < gsonBeans.size(); i++)
                {
                    HomeInfo2 device = gsonBeans.get(i);

                    device.getSerial();
                    String deviceid = device.getSerial();



                    AppLog.warnFor(context,"device id getGsonBeanData " + deviceid + " ");

                    deviceList.add(deviceid);

                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return gsonBeans;
    }

    /**
     * Same flow as parseDeviceList for AppInfo records: an empty stored value gives an empty
     * ArrayList, a parsed value gives a fixed-size list, and exceptions are only printed.
     */
    public List<AppInfo> parseRecordList(String pref, Context context)
    {
        preferences = new PreferenceStore(context);
        List<AppInfo> records = null;

        try {
            records = new ArrayList<>();

            Gson gson = new Gson();
            String json = preferences.getString(pref);
            if (!json.equalsIgnoreCase(""))
            {
                records = Arrays.asList(gson.fromJson(json, AppInfo[].class));

            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return records;
    }

    /**
     * Returns true if the text parses as a JSON object or, failing that, as a JSON array. Example:
     * "{}" and "[1]" give true; "abc" and a bare number such as "5" give false.
     */
    public boolean isValidJson(String text) {
        try {
            new JSONObject(text);
        }
        catch ( JSONException ex1 ) {
            try {
                new JSONArray(text);
            }
            catch ( JSONException ex2 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the stored JSON array into DeviceDetails; used by getRoomsForHome with
     * "room_list_pref". An empty or failing value gives an empty ArrayList, and a parsed value
     * gives a fixed-size list.
     */
    public List<DeviceDetails> parseHomeList(String pref, Context context) {
        preferences = new PreferenceStore(context);
        List<DeviceDetails> gsonBeans = null;

        try {
            gsonBeans = new ArrayList<>();

            Gson gson = new Gson();
            String json = preferences.getString(pref);
            if (!json.equalsIgnoreCase("")) {
                gsonBeans = Arrays.asList(gson.fromJson(json, DeviceDetails[].class));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return gsonBeans;
    }




    /**
     * Reads the string right to left with the rightmost character as bit 0; any character other
     * than '1' counts as 0. Example: "1011" gives 8 + 2 + 1 = 11, and "1x1" gives 5. An empty
     * string gives 0.
     */
    public long binaryToLong(String binary) {


        long value = 0;

        char[] binaryArray = binary.toCharArray();

        for (int i = binaryArray.length - 1; i >= 0; i--) {

            if (binaryArray[i] == '1') {
                // Math.pow returns a double; the compound += converts the sum back to long.
                value += Math.pow(2, (binaryArray.length - i - 1));
            }

        }


        return value;

    }


    /**
     * Parses the stored JSON array into TreeNode alerts, which feed both getLatestAlert methods.
     * An empty or failing value gives an empty ArrayList, and a parsed value gives a fixed-size
     * list.
     */
    public List<TreeNode> parseAlertList(String pref, Context context) {
        preferences = new PreferenceStore(context);
        List<TreeNode> gsonBeans = null;

        try {
            gsonBeans = new ArrayList<>();

            Gson gson = new Gson();
            String json = preferences.getString(pref);
            if (!json.equalsIgnoreCase("")) {
                gsonBeans = Arrays.asList(gson.fromJson(json, TreeNode[].class));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return gsonBeans;
    }


    /**
     * Method to get status string and priority from the integer value
     */
    public HashMap<String,Object> getStatusInfo(int status, Context context)
    {
        String statusMessage = "";
        int priority = -1;

        switch (status)
        {
            case 0:
                statusMessage = this.context.getResources().getString(R.string.status_good);
                priority = 0;
                break;
            case 1:
                statusMessage = this.context.getResources().getString(R.string.status_low_battery);
                priority = 2;
                break;
            case 2:
                statusMessage = this.context.getResources().getString(R.string.status_end_of_life);
                priority = 5;

                break;
            case 3:
                statusMessage = this.context.getResources().getString(R.string.status_co);
                priority = 7;

                break;
            case 4:
                statusMessage = this.context.getResources().getString(R.string.status_smoke);
                priority = 8;
                break;
            case 5:
                statusMessage = this.context.getResources().getString(R.string.status_weather_radio_alert);
                priority = 6;
                break;
            case 6:
                // Codes 6 and 7 reuse the CO and smoke messages of codes 3 and 4 but carry higher
                // priorities: 10 and 12 instead of 7 and 8.
                statusMessage = this.context.getResources().getString(R.string.status_co);
                priority = 10;
                break;
            case 7:
                statusMessage = this.context.getResources().getString(R.string.status_smoke);
                priority = 12;
                break;
            case 8:
                statusMessage = "";
                break;
            case 9:
                statusMessage = this.context.getResources().getString(R.string.status_silenced);
                priority = 13;
                break;
            case 10:
                statusMessage = this.context.getResources().getString(R.string.status_dangerously_low_battery);
                priority = 3;
                break;
            case 11:
                statusMessage = this.context.getResources().getString(R.string.status_failed_battery);
                priority = 4;
                break;
            case 18:
                statusMessage = this.context.getResources().getString(R.string.status_co_interconnect);
                priority = 9;
                break;
            case 19:
                statusMessage = this.context.getResources().getString(R.string.status_smoke_interconnect);
                priority = 11;
                break;
            case 20:
                statusMessage = this.context.getResources().getString(R.string.status_sensor_issue);
                priority = 1;
                break;

            default:
                statusMessage = "";
                break;
        }

        HashMap<String,Object> objectHashMap = new HashMap<>();
        objectHashMap.put("status_message",statusMessage);
        objectHashMap.put("priority",priority);

        return objectHashMap;
    }

    /**
     * Method to get the latest alert of a home
     */
    public TreeNode getLatestAlertForHome(String homeId,Context context)
    {
        //get all list of alerts

        TreeNode alertBean = null;
        // Keeps only alerts whose getName() equals homeId ignoring case. Null alerts and alerts
        // without a name are logged and skipped.
        List<TreeNode> alertList = new ArrayList<>(parseAlertList("alert_list_pref",context));
        List<TreeNode> tempAlertList = new ArrayList<>();

        AppLog.info("alertList.size()",alertList.size()+" ");

        for (int i = 0;i<alertList.size();i++)
        {
            alertBean = alertList.get(i);
            if (alertBean != null)
            {

                if (alertBean.getName() != null)
                {
                        if (alertBean.getName().equalsIgnoreCase(homeId))
                        {
                            tempAlertList.add(alertBean);
                        }
                }
                else
                {
                AppLog.info("alert getHomeId null","alert getHomeId null");
                }
            }
            else
            {
                AppLog.info("alert bean null","alert bean null");
            }
        }

        if (tempAlertList.size() >0)
        {
            // Reversing the comparator sorts by getDepth() from highest to lowest, so index 0 is
            // the alert with the greatest depth. The sort is stable, so for depths [2, 5a, 5b] the
            // result is [5a, 5b, 2] and the earlier stored 5a wins.
            Collections.sort(tempAlertList, Collections.reverseOrder(new AlertComparator()));
            alertBean = tempAlertList.get(0);
        }
        else
        {
            // No alert for this home gives null, so callers must handle a null result.
            alertBean = null;
        }

        return alertBean;

    }

    /**
     * Method to get the latest alert of a room organization
     */
    public TreeNode getLatestAlertForOrganization(String roomId,Context context)
    {
        //get all list of alerts
        TreeNode alertBean = null;
        List<TreeNode> alertList = new ArrayList<>(parseAlertList("alert_list_pref",context));
        List<TreeNode> tempAlertList = new ArrayList<>();

        for (int i = 0;i<alertList.size();i++)
        {
            alertBean = alertList.get(i);
            AppLog.warnFor(this,alertBean.getValue() + " general number : "+alertBean.getWidth() + " org id: "+alertBean.getKey());
            if (alertBean.getKey() != null)
            {
                    if (alertBean.getKey().equalsIgnoreCase(roomId))
                    {
                        tempAlertList.add(alertBean);
                    }
            }
            else
            {
                AppLog.warn("alertBean.getRoomOganizationId()"," alertBean.getRoomOganizationId() null");
            }
        }

        if (tempAlertList.size() >0)
        {
            // Highest getDepth() first; ties keep their stored order because the sort is stable.
            Collections.sort(tempAlertList, Collections.reverseOrder(new AlertComparator()));
             alertBean = tempAlertList.get(0);
        }
        else
        {
            AppLog.warn("tempAlertList.size()"," tempAlertList.size() "+0);
            alertBean = null;
        }

        return alertBean;

    }

    /**
     * Treats null, "null" in any case, "", a single space and "-1" as empty. Two spaces or "0"
     * count as non-empty.
     */
    public boolean isEmptyOrNull(String strVal)
    {
        boolean isEmpty = false;

        if (strVal == null || strVal.equalsIgnoreCase("null") || strVal.equalsIgnoreCase("")
                || strVal.equalsIgnoreCase(" ") || strVal.equalsIgnoreCase("-1"))
        {
            isEmpty = true;
        }
        return isEmpty;
    }

    public void clearBackStack(FragmentManager fragmentManager)
    {
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, down to and
            // including the first one.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Fragments that were added without the back stack are still attached after the pop, so
        // each remaining one is removed in its own transaction. commit() throws if the host has
        // already saved its state.
        List<Fragment> activeFragments = fragmentManager.getFragments();

        if (activeFragments != null)
        {
            for (Fragment fragment : activeFragments)
            {
                if (fragment != null)
                {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }

        }


    }

    /**
     * Reads the mobile-data switch through the hidden getMobileDataEnabled method by reflection;
     * any failure returns false.
     */
    public boolean isMobileDataEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method method;
        boolean mobileDataEnabled = false; // Assume disabled
        try {
            // getDeclaredMethod searches only the exact runtime class of cm, not inherited
            // methods, so a subclass that only inherits the method also yields false.
            method = Class.forName(cm.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessing the private API
        }
        return mobileDataEnabled;
    }

    /**
     * Non-cancelable dialog with one OK button that runs the caller's listener; there is no
     * negative button.
     */
    public void showDialogWithButton(String message, String positiveText, Context ctx, DialogInterface.OnClickListener onSuccessListener) {

        ContextThemeWrapper themedContext = new ContextThemeWrapper(ctx,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);

        // Setting Dialog Message
        builder.setMessage(message).setPositiveButton(ctx.getResources().getString(R.string.ok), onSuccessListener);

        // Showing Alert Message
        AlertDialog myAlertDialog = builder.create();
        myAlertDialog.show();


    }

    /**
     * Returns the message for the first failed rule, checked in this order: null, empty, shorter
     * than 8, longer than 24, no uppercase, no lowercase, no digit, no special character, contains
     * a space. When every rule passes it still returns error_password_weak, so it never returns
     * null. Example: "abc" gives the minimum-length message, and "Abcdefg1!" gives the
     * weak-password message.
     */
    public String getPasswordError(String passwordStr, Context context) {

        String failureMessage = null;

        Pattern patternUpperCase = Pattern.compile("[A-Z]");
        Pattern patternLowerCase = Pattern.compile("[a-z]");
        Pattern patternNumber = Pattern.compile("\\d");
        // A space is excluded from this class, so a password whose only non-alphanumeric character
        // is a space fails the special-character rule before it reaches the space rule.
        Pattern patternSpecialCharacter = Pattern.compile("[^a-zA-Z0-9 ]");

        if (passwordStr == null) {
            // This message is a literal and not a localized resource.
            failureMessage = "Password null";
        } else if (passwordStr.isEmpty()) {
            failureMessage = context.getString(R.string.enter_password);
        } else if (passwordStr.length() < 8) {
            failureMessage = context.getString(R.string.error_password_min_char);
        } else if (passwordStr.length() > 24) {
            failureMessage = context.getString(R.string.error_password_max_char);
        } else if (!patternUpperCase.matcher(passwordStr).find()) {
            failureMessage = context.getString(R.string.error_password_upppercase);
        } else if (!patternLowerCase.matcher(passwordStr).find()) {
            failureMessage = context.getString(R.string.error_password_lowercase);
        } else if (!patternNumber.matcher(passwordStr).find()) {
            failureMessage = context.getString(R.string.error_password_number);
        } else if (!patternSpecialCharacter.matcher(passwordStr).find()) {
            failureMessage = context.getString(R.string.error_password_special_char);
        } else if (passwordStr.contains(" ")) {
            failureMessage = context.getString(R.string.error_password_space);
        } else {
            failureMessage = context.getString(R.string.error_password_weak);
        }

        return failureMessage;
    }

    /**
     * Method to get weather alert text from the integer value
     */
    public String getWeatherAlertText(int status, Context context) {
        String statusMessage = "";
        String[] weatherAlertArray = context.getResources().getStringArray(R.array.weather_alerts);
        statusMessage = context.getResources().getString(R.string.unknown_weather_alert);

        for (int i = 0; i < weatherAlertArray.length; i++)
        {
            String[] eventData = weatherAlertArray[i].split(",");
            int eventId = Integer.parseInt(eventData[0]);
            if (eventId == status)
            {
                statusMessage = eventData[1];
                break;
            }
        }
        return statusMessage;
    }

    /**
     * Method to get sensor issue/recent activity text
     */
    public String getSensorIssueText(int issue,boolean isRecent,Context context)
    {
        String[] sensorIssueArray;
        String statusMessage = null;
        if (isRecent)
        {
            sensorIssueArray = context.getResources().getStringArray(R.array.sensor_issue_recent);
        }
        else
        {
            sensorIssueArray = context.getResources().getStringArray(R.array.sensor_issue);
        }

        for (int i = 0; i < sensorIssueArray.length; i++)
        {
            String[] eventData = sensorIssueArray[i].split(",");
            int eventId = Integer.parseInt(eventData[0]);

            if (eventId == issue)
            {
                statusMessage = eventData[1];
                break;
            }
        }

        return statusMessage;
    }

    /**
     * Method to get test result type string from the integer values of recent activity
     */
    public String getTestResultText(int testType,Context context)
    {
        String[] sensorIssueArray;
        String statusMessage = context.getResources().getString(R.string.unknown_test_issue);

        sensorIssueArray = context.getResources().getStringArray(R.array.test_result_recent_activity);

        try {
            // Codes 1–7 map to array index code − 1, so 3 reads index 2. Other codes, or an array
            // shorter than 7 (caught as an exception), give the unknown-test string.
            if (testType >= 1 && testType <=7)
            {
                statusMessage = sensorIssueArray[testType-1];
            }
            else
            {
                statusMessage = context.getResources().getString(R.string.unknown_test_issue);
            }
        }
        catch (Exception e)
        {
            statusMessage = context.getResources().getString(R.string.unknown_test_issue);
        }

        return statusMessage;

    }

    /**
     * The title is set even when null. All building and showing is inside try, so a failure such
     * as a dead window token is printed instead of thrown to the caller.
     */
    public void showOptionalDialog(String message, Context ctx, String title, String positiveText, String negativeText, DialogInterface.OnClickListener onSuccessListener) {

        try {
            ContextThemeWrapper themedContext = new ContextThemeWrapper(ctx, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);

            builder.setTitle(title);
            builder.setCancelable(false);
            builder.setInverseBackgroundForced(true);

            // Setting Dialog Message
            builder.setMessage(message).setPositiveButton(positiveText, onSuccessListener);
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }

                });
            }

            // Showing Alert Message
            AlertDialog myAlertDialog = builder.create();
            myAlertDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts FailedToAddHalo, adds "homeParentId" only when it is non-null, and then finishes the
     * calling screen. The context must be an Activity for the cast to succeed.
     */
    public void startFailedToAddHalo(Context context,String homeParentId)
    {
        Intent intent = new Intent(context,FailedToAddHalo.class);
        if (homeParentId != null)
        {
            AppLog.warn("homeParentId Add room to halo", homeParentId);
            intent.putExtra("homeParentId",homeParentId);
        }
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Uses the device list from "device_list_pref". populateDevice stores a device's
     * organizationId in firmware and its deviceVersion in createdAt, so this compares the
     * organization to roomId and the version to "1". There is no break, so the last matching
     * device decides. With no match it returns false.
     */
    public boolean isDeviceVersionOne(String roomId,Context context)
    {
        boolean isRoomVersionOne = false;
        preferences = new PreferenceStore(context);
        String deviceVersion = null;
        List<HomeInfo2> deviceList = new ArrayList<>(parseDeviceList("device_list_pref",context));
        HomeInfo2 deviceBean;

        for (int i = 0;i<deviceList.size();i++)
        {
            deviceBean = deviceList.get(i);
            if (deviceBean.getFirmware().equalsIgnoreCase(roomId))
            {
                AppLog.warn("device version"," "+deviceBean.getCreatedAt()+" device id "+deviceBean.getSerial());
                deviceVersion = deviceBean.getCreatedAt();
            }
        }

        if (deviceVersion != null)
        {
            isRoomVersionOne = deviceVersion.equalsIgnoreCase("1");
        }


        return isRoomVersionOne;

    }

    /**
     * Combines the capitalized manufacturer and the model, unless the model already begins with
     * the manufacturer (a case-sensitive test). Example: "maker" and "X1" give "Maker X1", while
     * "maker" and "maker X1" give "Maker X1" from the model alone.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns "" for null or empty input and upper-cases only the first character; the rest is
     * unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Method to get alarm description string from the integer value
     */
    public String getAlarmDescription(int status,Context context)
    {
        String statusMessage = "";

        switch (status)
        {
            case 0:
                statusMessage = this.context.getResources().getString(R.string.alarm_cleared);
                break;
            case 1:
                statusMessage = this.context.getResources().getString(R.string.status_low_battery);
                break;
            case 2:
                statusMessage = this.context.getResources().getString(R.string.status_end_of_life);
                break;
            case 3:
                statusMessage = this.context.getResources().getString(R.string.status_co);
                break;
            case 4:
                statusMessage = this.context.getResources().getString(R.string.status_smoke);
                break;
            case 5:
                statusMessage = this.context.getResources().getString(R.string.status_weather_radio_alert);
                break;
            case 6:
                statusMessage = this.context.getResources().getString(R.string.status_co);
                break;
            case 7:
                statusMessage = this.context.getResources().getString(R.string.status_smoke);
                break;
            case 8:
                statusMessage = "";
                break;
            case 9:
                statusMessage = this.context.getResources().getString(R.string.status_silenced);
                break;
            case 10:
                statusMessage = this.context.getResources().getString(R.string.status_dangerously_low_battery);
                break;
            case 11:
                statusMessage = this.context.getResources().getString(R.string.status_failed_battery);
                break;
            case 18:
                statusMessage = this.context.getResources().getString(R.string.status_co_recent);
                break;
            case 19:
                statusMessage = this.context.getResources().getString(R.string.status_smoke_recent);
                break;
            default:
                statusMessage = "";
                break;
        }


        return statusMessage;
    }


    /**
     * Returns a new list with the element at index first and the rest in their original order.
     * Example: [A, B, C] with index 2 gives [C, A, B]. An index out of range returns the same list
     * instance unchanged, and null returns null.
     */
    public ArrayList<DeviceDetails> moveToFront(ArrayList<DeviceDetails> list , int index)
    {
        if(null!=list)
        {
            if((null!=list)&&(index>=0)&&(index<list.size()))
            {
                ArrayList<DeviceDetails> newList = new ArrayList<>();
                newList.add(list.get(index));

                for(int i=0;i<list.size();i++)
                {
                    if(i!=index)
                    {
                        newList.add(list.get(i));

                    }
                }

                return newList;
            }
            else
            {
                return list;
            }

        }
        else
        {
            return null;
        }
    }


    public void showThreeButtonDialog(String message, String positiveText,String negativeText, Context context, DialogInterface.OnClickListener clickListener)
    {
        // Uses the plain context without the Holo theme and leaves the dialog cancelable. The
        // negative button has a null listener, so a click just dismisses it.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(positiveText, clickListener).setNegativeButton(negativeText, null).create().show();
    }

    /**
     * Copies fields from a server JSON object into the given DeviceDetails, where JSON keys and
     * setter names differ, and returns the same object. optString returns "" for missing keys, and
     * optInt returns 0.
     */
    public DeviceDetails populateHome(DeviceDetails device, JSONObject messageObject)
    {
        device.setFirmwareUrl(messageObject.optString("createdById"));

        device.setDeviceName(messageObject.optString("version"));
        device.setRoomName(messageObject.optString("id"));
        device.setModelNumber(messageObject.optString("accountId"));
        device.setOwnerName(messageObject.optString("parentId"));

        device.setGroupName(messageObject.optString("organizationTemplateId"));
        device.setDescription(messageObject.optString("name"));

        device.setSortOrder(messageObject.optInt("homeImageID"));

        device.setMacAddress(messageObject.optString("homeNames"));
        // org.json's optString turns a JSON null into the text "null", so that text is checked to
        // store a real null instead.
        if (messageObject.optString("sameNumber").equalsIgnoreCase("null"))
        {
            device.setIconName(null);
        }
        else
        {
            device.setIconName(messageObject.optString("sameNumber"));
        }

        device.setImageUrl(messageObject.optString("emergencyContactNumber"));
        device.setThumbnail(messageObject.optString("emergencyContactName"));
        device.setDisplayName(messageObject.optString("organizationName"));
        AppLog.warn("image id","image id: "+messageObject.optInt("homeImageID"));
        device.setProtocol(messageObject.optString("address"));
        device.setVersion(messageObject.optString("address-2"));
        device.setCategory(messageObject.optString("city"));
        device.setStatusText(messageObject.optString("state"));
        device.setLocationName(messageObject.optString("postalCode"));
        device.setNotes(messageObject.optString("countryCode"));
        device.setLastUpdate(messageObject.optString("customimage"));
        device.setCreatedDate(messageObject.optString("fireContactName"));
        device.setModifiedDate(messageObject.optString("fireContactNumber"));
        AppLog.warn("lat long : ",messageObject.optString("latitude")+" "+  messageObject.optString("Longitude"));
        // Latitude is set only when the value is not "null" and parses as a number; otherwise the
        // device keeps its previous latitude. The longitude key is spelled "Longitude" with a
        // capital L.
        if (!messageObject.optString("latitude").equalsIgnoreCase("null") && isNumeric(messageObject.optString("latitude")))
        {
            device.setLatitude(Double.valueOf(messageObject.optString("latitude"))); //latitude
        }


        if (!messageObject.optString("Longitude").equalsIgnoreCase("null") && isNumeric(messageObject.optString("Longitude")))
        {
            device.setLongitude(Double.valueOf(messageObject.optString("Longitude"))); //longitude
       }


        // JSON null or the text "null" gives false; otherwise only "true" in any case gives true,
        // so a missing key ("") also gives false.
        if (messageObject.optString("isOwnFireDept").equalsIgnoreCase("null"))
        {
            device.setFavorite(false);
        }
        else
        {
            device.setFavorite(messageObject.optString("isOwnFireDept").equalsIgnoreCase("true"));
        }

        device.setSerialNumber(messageObject.optString("roomType"));


        return device;
    }

    /**
     * Sets only six fields from the same keys and setters that populateHome uses; every other
     * field of the device is left as it was.
     */
    public DeviceDetails populateHomeBasic(DeviceDetails device, JSONObject messageObject)
    {
        device.setFirmwareUrl(messageObject.optString("createdById"));

        device.setDisplayName(messageObject.optString("organizationName"));
        AppLog.warn("image id","image id: "+messageObject.optInt("homeImageID"));
        device.setOwnerName(messageObject.optString("parentId"));
        device.setRoomName(messageObject.optString("id"));
        device.setDeviceName(messageObject.optString("version"));
        device.setSerialNumber(messageObject.optString("roomType"));

        return device;
    }

    /**
     * Method to populate device object
     */
    public HomeInfo2 populateDevice(HomeInfo2 device, JSONObject messageObject) {
        //get all properties and set it to model class

        ArrayList<CardContent> deviceCards = new ArrayList<>();

        device.setSerial(messageObject.optString("id"));
        device.setFirmware(messageObject.optString("organizationId"));
        device.setModel(messageObject.optString("version"));
        device.setSerialNumber(messageObject.optString("serialNumber"));
        device.setWirelessSSID(messageObject.optString("wirelessSSID"));
        device.setReplaceDate(messageObject.optString("replaceDate"));
        device.setRoom(messageObject.optString("installDate"));
        device.setZone(messageObject.optString("modelNumber"));
        device.setCategory(messageObject.optString("firmwareVersion"));
        device.setScene(messageObject.optString("nightlightStatus"));
        device.setSchedule(messageObject.optString("nightlightBrightness"));
        device.setMode(messageObject.optString("radioStation"));
        device.setStatus(messageObject.optString("weatherRadioEvent01"));
        device.setAlarm(messageObject.optString("weatherRadioEvent02"));
        device.setSensor(messageObject.optString("nightlightColor"));
        device.setLastSeen(messageObject.optString("name"));

        device.setCreatedAt(messageObject.optString("deviceVersion"));
        device.setSignal(messageObject.optInt("haloLanguage"));
        device.setUpdatedAt(messageObject.optString("Manufacturer"));
        device.setIpAddress(messageObject.optString("connected"));

        // The message must contain a "channels" array of objects; optJSONArray returns null when
        // it is absent, and the loop calls length() on the result.
        JSONArray deviceStateArray = messageObject.optJSONArray("channels");

        for (int j = 0; j < deviceStateArray.length(); j++) {
            JSONObject deviceStateObject = deviceStateArray.optJSONObject(j);
            CardContent deviceState = new CardContent();

            deviceState.setTitle(deviceStateObject.optString("channelTemplateId"));
            deviceState.setSubtitle(deviceStateObject.optString("channelTemplateName"));
            deviceState.setSummary(deviceStateObject.optString("channel"));
            deviceState.setFooter(deviceStateObject.optString("persistenceType"));

            deviceCards.add(deviceState);
        }

        // Replaces the device's card list with one CardContent per channel, in array order.
        device.setDevices(deviceCards);


        return device;
    }

    /**
     * Method to get weather icons for the home list
     */
    public String getWeatherIconName(int iconNumber) {

        switch (iconNumber) {
            case 0: //tornado
                return "tornado_icon";

            case 1: //tropical storm
            case 2:
                return "tropical_storm";

            case 3: //storms
            case 4:
                return "strong_storms";

            case 5: //rain_snow
            case 7:
                return "rain_snow";

            case 6: //rain_sleet
            case 10:
            case 35:
                return "rain_sleet";

            case 8: //freezing drizzle
                return "freezing_drizzle";

            case 9: //drizzle
            case 11:
            case 39:
                return "drizzle";

            case 12: //rain
                return "rain";

            case 13: //flurries
                return "flurries";

            case 14: //snow showers
            case 16:
                return "snow_showers";

            case 15: //blowing snow
            case 25:
                return "blowing_snow";

            case 17: //hail
            case 18:
                return "hail";

            case 19: //dust
            case 20:
            case 21:
            case 22:
                return "dust";

            case 23: //breezy
            case 24:
                return "breezy";

            case 26: //cloudy
                return "cloudy";

            case 27: //mostly cloudy night
                return "mostly_cloudy_night";

            case 28: //mostly cloudy day
                return "mostly_cloudy_day";

            case 29: //partly cloudy night
                return "partly_cloudy_night";

            case 30: //partly cloudy day
                return "partly_cloudy_day";

            case 31: //clear
                return "clear";

            case 32: //sunny
            case 36:
                return "sunny";

            case 33: //mostly clear
                return "mostly_clear";

            case 34: //mostly sunny
                return "mostly_sunny";

            case 37: //isolated storms
                return "isolated_storms";

            case 38: //scattered t storms
                return "scattered_t_storms";

            case 40: //heavy rain
                return "heavy_rain";

            case 41: //scattered snow
                return "scattered_snow";

            case 42: //heavy snow
            case 43:
                return "heavy_snow";

            case 44: //not available
                return "not_available";

            case 45: //scattered showers
                return "scattered_showers";

            case 46: //scattered snow showers night
                return "scattered_snow_showers_night";

            case 47: //scattered t storms night
                return "scattered_t_storms_night";


            default: //not available
                return "not_available";

        }

    }

    public void showErrorDialog(int errorNumber, Context ctx) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(ctx, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setTitle(ctx.getResources().getString(R.string.title_unexpected_error));
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);

        // Setting Dialog Message
        builder.setMessage(String.format(ctx.getString(R.string.error_something_wrong), "" + errorNumber)).setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }

        });

        // Showing Alert Message
        AlertDialog myAlertDialog = builder.create();
        myAlertDialog.show();
    }

    /**
     * Clears login state and the cached home, room, device and alert lists, resets the in-progress
     * flags, and disconnects MQTT. It then finishes any tracked LoginActivity and starts a new one
     * as the root of a fresh task.
     */
    public void logout(Context ctx) {

        preferences = new PreferenceStore(ctx);

        preferences.putBoolean("is_loggedIn",false);
        preferences.remove("");
        preferences.remove("userid");
        preferences.remove("device_list_pref");
        preferences.remove("home_list_pref");
        preferences.remove("room_list_pref");
        preferences.remove("base_organization");
        preferences.remove("alert_list_pref");
        preferences.remove("default_home");
        preferences.remove("remembered_ssid");
        preferences.remove("try_again_params");


        preferences.putBoolean("first_weather_notification",false);
        preferences.putBoolean("",false);
        preferences.putBoolean("mqtt_renew_inprogress",false);
        preferences.putBoolean("is_add_halo_inprogress",false);

        MQTTManager mqttManager = MQTTManager.getInstance();
        mqttManager.disconnect(false);

        // Finishing the tracked LoginActivity first keeps a second copy of it from remaining alive
        // under the new one; failures are only printed.
        if (LoginActivity.currentActivity != null) {
            try {
                LoginActivity.currentActivity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent(ctx, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK clears the whole task, so Back cannot return to screens from
        // before logout. NEW_TASK also allows starting from a non-Activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ctx.startActivity(i);
    }



    /**
     * Filters the stored rooms by getOwnerName(), which populateHome fills from "parentId",
     * comparing it to homeId ignoring case. Stored order is kept, and no match gives an empty
     * list.
     */
    public List<DeviceDetails> getRoomsForHome(String homeId,Context ctx)
    {

        List<DeviceDetails> listOfRooms  = new ArrayList<>();
        List<DeviceDetails> masterRoomList = new ArrayList<>(parseHomeList("room_list_pref",ctx));

        DeviceDetails roomBean = null;

        for (int i = 0;i<masterRoomList.size();i++)
        {
            roomBean = masterRoomList.get(i);
            if (roomBean.getOwnerName().equalsIgnoreCase(homeId))
            {
                listOfRooms.add(roomBean);
            }

        }

        return listOfRooms;
    }

    /**
     * Used to hide keyboard
     */
    public void hideKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            // hide virtual keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED. The decor
            // view's token works whichever view inside the window has focus.
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * The Remove button cancels the dialog and asks ApiClient to remove the device by macAddress.
     * It uses the constructor context for that call, not the context argument, which only themes
     * the dialog and supplies its strings.
     */
    public void showRemoveDialog(String title, String message, Context context, String macAddress)
    {

        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);

        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);

        // Setting Dialog Message
        builder.setMessage(message).setPositiveButton(context.getResources().getString(R.string.remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    dialog.cancel();
                    ApiClient apiClient = new ApiClient(HaloUtils.this.context);
                    apiClient.removeDevice(macAddress,HaloUtils.this.context);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }).setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }

        });

        // Showing Alert Message
        AlertDialog myAlertDialog = builder.create();
        myAlertDialog.show();

    }


    /**
     * Raw Comparator over TreeNode that orders by getDepth() in ascending order, for example depth
     * 3 before depth 5 (compare returns −1). The getLatestAlert methods wrap it in reverseOrder to
     * put the greatest depth first. Non-TreeNode arguments throw ClassCastException.
     */
    public class AlertComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByPriority((TreeNode) o1, (TreeNode) o2);
        }



        /**
         * Explicit comparisons return exactly −1, 0 or 1.
         */
        public int compareByPriority(TreeNode s1, TreeNode s2) {

            if (s1.getDepth() > s2.getDepth()) {
                return 1;
            } else if (s1.getDepth() < s2.getDepth()) {
                return -1;
            }
            return 0;
        }
    }



    /**
     * "Go to settings" cancels the dialog and opens the system Settings screen through the context
     * cast to an Activity. Cancel has a null listener and only dismisses. Any failure while
     * building or showing the dialog is printed.
     */
    public void showNoInternetDialog(Context context)
    {
        try {
            ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
            builder.setCancelable(false);
            builder.setInverseBackgroundForced(true);

            // Setting Dialog Message
            builder.setMessage(context.getResources().getString(R.string.error_internet)).setPositiveButton(context.getResources().getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        ((Activity) context).startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }).setNegativeButton(context.getResources().getString(R.string.cancel), null);

            // Showing Alert Message
            AlertDialog myAlertDialog = builder.create();
            myAlertDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Parses both timestamps with the getCurrentTimestamp pattern and returns whole seconds from
     * start to current, truncated toward zero. The value is negative if current is earlier.
     * Example: 10:00:00 and 10:01:30 on the same day differ by 90000 ms, giving 90. A parse
     * failure returns 0.
     */
    public int getElapsedSeconds(String startTime,String curretTime)
    {
        int seconds = 0;
        AppLog.warn("times","start time : "+startTime+" current time: "+curretTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int hours, minutes;

        try {
            Date startDate = simpleDateFormat.parse(startTime);
            Date currentDate = simpleDateFormat.parse(curretTime);

            long difference = currentDate.getTime() - startDate.getTime();
            // Days, hours and minutes are computed only for the log line; the return value uses
            // the total difference alone.
            int days = (int) (difference / (1000 * 60 * 60 * 24));
            hours = (int) ((difference - (1000L * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            minutes = (int) (difference - (1000L * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
            // The int cast wraps around for spans longer than about 68 years (2^31 seconds).
            seconds = (int) (difference / 1000);
            hours = (hours < 0 ? -hours : hours);
            AppLog.warn("======= min", " :: "+hours + " hours " + minutes + " minutes sec "+ seconds);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return seconds;
    }


    /**
     * Returns true only when the Wi-Fi network reports connected and WifiInfo has a non-empty
     * SSID. The SSID and BSSID are only logged. WifiManager comes from the application context
     * rather than the caller's context.
     */
    public static boolean isConnectedToWifi(Context context)
    {
        boolean isConnected = false;
        String connectedSSID = "";
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi.isConnected())
        {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID()))
            {
                connectedSSID = wifiInfo.getSSID();
                AppLog.warn("connectedSSID ","connectedSSID : "+connectedSSID+" connectedBSSID: "+wifiInfo.getBSSID());

                AppLog.info("isconnected","true");

                isConnected = true;
            }
            else
            {
                isConnected = false;
            }

        }
        else
        {
            isConnected = false;
        }

        return isConnected;
    }

}
