/*
 * Fills each home_list_items row from a DeviceDetails item. A row shows the display name and a
 * shared marker when getFirmwareUrl differs from the stored user id. It also shows weather text
 * and an icon, a default-home marker, a room count, a status line with a round indicator, and a
 * home image. getView stores the current row's ViewHolder in the holder field, and the private
 * show...Status helpers change that holder. So the helpers only affect the correct row when called
 * inside getView after holder has been set. The helper is chosen from the getSignalStrength code.
 * The image comes from a numbered drawable, or, when getSortOrder is -1, from a Base64 preview
 * followed by an authorized network load.
 */
package com.sysaLor.halo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.List;

/**
 * This adapter will loads the user list of homes to main page screen.
 */

public class HomeListAdapter extends ArrayAdapter<DeviceDetails> {
    /**
     * Caches the row's child views in the view tag, so rebinding a recycled row needs no
     * findViewById calls.
     */
    static class ViewHolder {
        TextView statusText;
        ImageView statusIcon;
        TextView homeNameText;
        TextView roomCountText;
        View statusCircle;
        ImageView defaultHomeIcon;
        LinearLayout statusLayout;
        ImageView alarmIcon;
        ImageView weatherIcon;
        RelativeLayout weatherLayout;
        TextView degreeText;
        TextView weatherTypeText;
        ImageView sharedIcon;
    }

    Context context;
    /**
     * Holds the ViewHolder of the row being bound. It is reassigned at the start of each getView
     * and read by every show...Status helper.
     */
    ViewHolder holder;
    /**
     * Turns the getPriority code into a weather drawable name.
     */
    HaloUtils translator;
    /**
     * Supplies the "userid", "default_home" and "jwt" values that getView compares against or
     * sends for each row.
     */
    private PreferenceStore preferences;

    public HomeListAdapter(Context context, int resource, List<DeviceDetails> items) {
        super(context, resource, items);
        this.context = context;
        this.translator = new HaloUtils(context);
        this.preferences = new PreferenceStore(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Checking the row view
        final DeviceDetails deviceDetails = getItem(position);
        final View v;
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.home_list_items, null);

            holder = new ViewHolder();

            holder.statusText = (TextView) v.findViewById(R.id.status);
            holder.statusIcon = (ImageView) v.findViewById(R.id.home_image);
            holder.homeNameText = (TextView) v.findViewById(R.id.home_name);
            holder.statusLayout = (LinearLayout) v.findViewById(R.id.status_layout);
            holder.roomCountText = (TextView) v.findViewById(R.id.no_of_rooms);
            holder.statusCircle = v.findViewById(R.id.status_circle);
            holder.defaultHomeIcon = (ImageView) v.findViewById(R.id.default_home);
            holder.alarmIcon = (ImageView) v.findViewById(R.id.alarm_image);

//            weather code starts
            holder.weatherLayout = (RelativeLayout) v.findViewById(R.id.weather_layout);
            holder.weatherIcon = (ImageView) v.findViewById(R.id.weather_image);
            holder.degreeText = (TextView) v.findViewById(R.id.degree);
            holder.weatherTypeText = (TextView) v.findViewById(R.id.weather_type);
//            weather code ends
            holder.sharedIcon = (ImageView) v.findViewById(R.id.imageView_is_shared);

            v.setTag(holder);
        } else {
//          getting the view (possibly) recycled
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        AppLog.warnFor(this,"weather status: "+deviceDetails.getAlias());

        // Rows whose owner differs from the stored user id get the shared icon.
        if (deviceDetails.getFirmwareUrl().equalsIgnoreCase(preferences.getString("userid"))) {
            holder.sharedIcon.setVisibility(View.GONE);
        } else {
            holder.sharedIcon.setVisibility(View.VISIBLE);
        }

//        weather code starts
        if (deviceDetails.getAlias() != null) {
            holder.weatherTypeText.setText(deviceDetails.getAlias());
            holder.degreeText.setText(deviceDetails.getRefreshInterval() + "");
            // A null icon name falls back to not_available. A name with no matching drawable makes
            // getIdentifier return 0.
            if (translator.getWeatherIconName(deviceDetails.getPriority()) != null)
                holder.weatherIcon.setImageResource(context.getResources().getIdentifier("drawable/" + translator.getWeatherIconName(deviceDetails.getPriority()), null, context.getPackageName()));
            else
                holder.weatherIcon.setImageResource(context.getResources().getIdentifier("drawable/not_available", null, context.getPackageName()));
        } else {
            holder.weatherTypeText.setText(context.getResources().getString(R.string.not_available));
            holder.degreeText.setText("00");
            holder.weatherIcon.setImageResource(context.getResources().getIdentifier("drawable/not_available", null, context.getPackageName()));
        }
//        weather code ends

        if (deviceDetails.getRoomName().equalsIgnoreCase(preferences.getString("default_home"))) {
            // The marker shows only when getRoomName equals the stored default_home value,
            // ignoring case.
            holder.defaultHomeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.defaultHomeIcon.setVisibility(View.GONE);
        }

        // For example, 0 or a negative count gives the no_rooms string, 1 gives "1 <room>", and 3
        // gives "3 <rooms>".
        if (deviceDetails.getPort() <= 0) {
            holder.roomCountText.setText(context.getResources().getString(R.string.no_rooms));
        } else if (deviceDetails.getPort() == 1) {
            holder.roomCountText.setText(String.valueOf(deviceDetails.getPort()) + " " + context.getResources().getString(R.string.room));
        } else {
            holder.roomCountText.setText(String.valueOf(deviceDetails.getPort()) + " " + context.getResources().getString(R.string.rooms));
        }

        // Homes without rooms hide the circle and the status line. The else branch shows them
        // again, because a recycled row may still have them hidden. The status helpers below run
        // after this step and can hide the line again.
        if (deviceDetails.getPort() <= 0) {
            holder.statusCircle.setVisibility(View.INVISIBLE);
            holder.statusLayout.setVisibility(View.GONE);
            holder.roomCountText.setText(context.getResources().getString(R.string.no_rooms));
        } else {
            holder.statusCircle.setVisibility(View.VISIBLE);
            holder.statusLayout.setVisibility(View.VISIBLE);
            holder.roomCountText.setVisibility(View.VISIBLE);
        }

        // Code -1, or a null status text, falls back to the good look with the status_good text.
        // Codes 2 to 5 give battery, 6 gives weather, 7, 9 and 10 give CO, 8, 11 and 12 give
        // smoke, and 13 gives silenced. Code 0 and any code not listed give good.
        if (deviceDetails.getSignalStrength() != -1 && deviceDetails.getDeviceId() != null) {
            holder.statusText.setText(HaloUtils.toSmallCaps(deviceDetails.getDeviceId()));
            switch (deviceDetails.getSignalStrength()){
                case 0:
                    showGoodStatus();
                    break;
                case 1:
                    // Code 1 counts as good only when the text matches the localized status_good
                    // string or one of the two literal English or Spanish forms. Any other text
                    // gets the alarm look, which has no icon.
                    if (deviceDetails.getDeviceId().equalsIgnoreCase(context.getString(R.string.status_good))
                            || deviceDetails.getDeviceId().equalsIgnoreCase("Status: Good")
                            || deviceDetails.getDeviceId().equalsIgnoreCase("Estado: Bueno")) {
                        showGoodStatus();
                    } else {
                        showAlarmStatus();
                    }
                    break;
                case 2:
                    showBatteryStatus();
                    break;
                case 3:
                    showBatteryStatus();
                    break;
                case 4:
                    showBatteryStatus();
                    break;
                case 5:
                    showBatteryStatus();
                    break;
                case 6:
                    showWeatherStatus();
                    break;
                case 7:
                    showCoStatus();
                    break;
                case 8:
                    showSmokeStatus();
                    break;
                case 9:
                    showCoStatus();
                    break;
                case 10:
                    showCoStatus();
                    break;
                case 11:
                    showSmokeStatus();
                    break;
                case 12:
                    showSmokeStatus();
                    break;
                case 13:
                    showSilencedStatus();
                    break;
                default:
                    showGoodStatus();
            }
        } else {
            holder.statusText.setText(HaloUtils.toSmallCaps(context.getResources().getString(R.string.status_good)));
            showGoodStatus();
        }

        holder.homeNameText.setText(deviceDetails.getDisplayName());
        // Any value other than -1 loads drawable home_<n>. For example, 3 becomes drawable/home_3,
        // center-cropped, with a thumbnail at 10% size.
        int imageId = deviceDetails.getSortOrder();

        AppLog.warn("image id", "drawable/home_" + imageId);
        if (imageId != -1) {
            int intSrcDrawable = context.getResources().getIdentifier("drawable/home_" + (imageId), null, context.getPackageName());
            Glide.with(context).load(Integer.valueOf(intSrcDrawable)).centerCrop().placeholder(R.drawable.no_img).thumbnail(0.1f).into(holder.statusIcon);
        } else {
            // A non-empty last-update string is decoded as Base64 and shown at once as a bitmap.
            // decodeByteArray returns null when the bytes are not an image.
            if (deviceDetails.getLastUpdate() != null && !deviceDetails.getLastUpdate().equalsIgnoreCase("")) {
                byte[] decodedString = Base64.decode(deviceDetails.getLastUpdate(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                holder.statusIcon.setImageBitmap(bitmap);
            }
            com.bumptech.glide.load.model.GlideUrl glideUrl;
            // Builds an image request keyed by the room name, with an Authorization bearer header
            // taken from the stored jwt.
            glideUrl = new com.bumptech.glide.load.model.GlideUrl("https://halo-api.example/api/awsurl?organizationId=" + deviceDetails.getRoomName()
                    , new com.bumptech.glide.load.model.LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + preferences.getString("jwt"))
                    .build());
            // The signature is the device name, so Glide's cache treats a changed name as a new
            // image. This load then takes over the same ImageView.
            Glide.with(context)
                    .load(glideUrl)
                    .signature(new com.bumptech.glide.signature.StringSignature(deviceDetails.getDeviceName())).placeholder(R.drawable.no_img).thumbnail(.1f).into(this.holder.statusIcon);
        }
        return v;
    }

    /**
     * Shows the status line and clears the alarm icon. So code 1 with text other than the good
     * forms shows the alarm backgrounds with no icon.
     */
    private void showAlarmStatus() {
        holder.statusLayout.setVisibility(View.VISIBLE);
        holder.statusLayout.setBackgroundResource(R.drawable.co_status_background);
        holder.alarmIcon.setImageDrawable(null);
        holder.statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);
    }

    /**
     * Uses the silenced backgrounds for both the status line and the circle.
     */
    private void showSilencedStatus() {
        holder.statusLayout.setVisibility(View.VISIBLE);
        holder.statusLayout.setBackgroundResource(R.drawable.silenced_status_background);
        holder.statusCircle.setBackgroundResource(R.drawable.silenced_round_background);
    }

    /**
     * The smoke, CO, weather and battery looks share co_status_background and the alarm circle,
     * and differ only in the white icon they set.
     */
    private void showSmokeStatus() {
        holder.statusLayout.setVisibility(View.VISIBLE);
        holder.statusLayout.setBackgroundResource(R.drawable.co_status_background);
        holder.alarmIcon.setImageResource(R.drawable.smoke_white);
        holder.statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);
    }

    /**
     * Used for codes 7, 9 and 10.
     */
    private void showCoStatus() {
        holder.statusLayout.setVisibility(View.VISIBLE);
        holder.statusLayout.setBackgroundResource(R.drawable.co_status_background);
        holder.alarmIcon.setImageResource(R.drawable.co_white);
        holder.statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);
    }

    /**
     * Used for code 6 only.
     */
    private void showWeatherStatus() {
        holder.statusLayout.setVisibility(View.VISIBLE);
        holder.statusLayout.setBackgroundResource(R.drawable.co_status_background);
        holder.alarmIcon.setImageResource(R.drawable.weather_white);
        holder.statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);
    }

    /**
     * Used for codes 2 to 5.
     */
    private void showBatteryStatus() {
        holder.statusLayout.setVisibility(View.VISIBLE);
        holder.statusLayout.setBackgroundResource(R.drawable.co_status_background);
        holder.alarmIcon.setImageResource(R.drawable.btry_white);
        holder.statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);
    }

    /**
     * Hides the status line and sets the good circle. Because this runs after the room-count step,
     * a home with rooms and a good status ends up with no visible status line.
     */
    private void showGoodStatus() {
        holder.statusLayout.setVisibility(View.GONE);
        holder.statusCircle.setBackgroundResource(R.drawable.status_good_round_background);
    }
}
