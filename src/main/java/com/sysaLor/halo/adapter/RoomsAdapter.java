package com.sysaLor.halo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.HaloUtils;

import java.util.List;

/**
 * The rooms of the home shown on the home screen, a row each with its name and status.
 */
public class RoomsAdapter extends ArrayAdapter<DeviceDetails> {
    static class ViewHolder {
        TextView roomNameText;
        TextView statusText;
        View statusCircle;
    }

    Context context;
    private final int layout;

    public RoomsAdapter(Context context, int layout, List<DeviceDetails> rooms) {
        super(context, layout, rooms);
        this.context = context;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceDetails room = getItem(position);
        ViewHolder holder;
        // Recycled rows keep their views in the holder, so findViewById runs only once per row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.roomNameText = (TextView) convertView.findViewById(R.id.room_name);
            holder.statusText = (TextView) convertView.findViewById(R.id.status);
            holder.statusCircle = convertView.findViewById(R.id.status_circle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.roomNameText.setText(room.getDisplayName());

        // HomeActivity puts the text of the room's newest alert in the device id and its priority
        // in the signal strength. No text or -1 is good; the priorities are those of
        // HomeListAdapter: 2-12 battery, weather, carbon monoxide and smoke, 13 silenced.
        if (room.getSignalStrength() != -1 && room.getDeviceId() != null) {
            // The alert text is shown for every priority, even those drawn with the good circle.
            holder.statusText.setText(HaloUtils.toSmallCaps(room.getDeviceId()));
            switch (room.getSignalStrength()) {
                // Priority 0 is good whatever the text says.
                case 0:
                    showGoodStatus(holder);
                    break;
                case 1:
                    // Code 1 counts as good only when the text is the good string in either
                    // language; anything else is shown as an alarm.
                    if (room.getDeviceId().equalsIgnoreCase(context.getString(R.string.status_good))
                            || room.getDeviceId().equalsIgnoreCase("Status: Good")
                            || room.getDeviceId().equalsIgnoreCase("Estado: Bueno")) {
                        showGoodStatus(holder);
                    } else {
                        showAlarmStatus(holder);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    showAlarmStatus(holder);
                    break;
                case 13:
                    showSilencedStatus(holder);
                    break;
                // Any other priority, such as 14 or a negative other than -1, draws the good
                // circle but keeps the alert text.
                default:
                    showGoodStatus(holder);
            }
        } else {
            // With no alert the row shows the good text in the current language.
            holder.statusText.setText(HaloUtils.toSmallCaps(context.getResources().getString(R.string.status_good)));
            showGoodStatus(holder);
        }
        return convertView;
    }

    private void showAlarmStatus(ViewHolder holder) {
        holder.statusCircle.setBackgroundResource(R.drawable.status_alarm_round_background);
    }

    private void showSilencedStatus(ViewHolder holder) {
        holder.statusCircle.setBackgroundResource(R.drawable.silenced_round_background);
    }

    private void showGoodStatus(ViewHolder holder) {
        holder.statusCircle.setBackgroundResource(R.drawable.status_good_round_background);
    }
}
