/*
 * Backs the list of weather-radio stations. Each row shows the station name, the station_signal
 * string built from its frequency and health-check value, and a check or uncheck icon from its
 * selected flag. The row count is the smaller of a stored limit and the list size, so setCount
 * decides how many rows appear. A tap on a row goes to the adapter's context, which must implement
 * StationActionListener. selectStation marks one station as chosen and can redraw the list.
 */
package com.sysaLor.halo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.HostDevice;

import java.util.List;

/**
 * The weather-radio stations a device receives, each with its frequency, the signal the device
 * found and whether it is chosen; the first rows are shown until the screen asks for all, and a
 * tap selects a station.
 */
public class WeatherStationAdapter extends ArrayAdapter<HostDevice> {

    public interface StationActionListener {
        void onStationAction(HostDevice station, int position);
    }

    private final int layout;
    private final List<HostDevice> stations;
    /**
     * Set to the list size at construction, so stations added later stay hidden until setCount
     * raises it. With 8 stations, setCount(3) shows 3 rows and setCount(20) shows all 8.
     */
    private int count;

    public WeatherStationAdapter(Context context, int layout, List<HostDevice> stations) {
        super(context, layout, stations);
        this.layout = layout;
        this.stations = stations;
        count = stations.size();
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getCount() {
        return Math.min(count, stations.size());
    }

    public void selectStation(int position, boolean notify, HostDevice station) {
        // Compares by reference, so only that exact object is selected; a station not in the list
        // leaves none selected.
        for (HostDevice each : stations) {
            each.setSelected(each == station);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        final HostDevice station = getItem(position);
        ((TextView) convertView.findViewById(R.id.station_name)).setText(station.getName());
        ((TextView) convertView.findViewById(R.id.signal)).setText(getContext().getString(R.string.station_signal,
                station.getFrequency(), station.getHealthCheck()));
        ((ImageView) convertView.findViewById(R.id.check_uncheck_icon))
                .setImageResource(station.isSelected() ? R.drawable.check : R.drawable.uncheck);
        // Set again on each bind, so a reused row reports the station and position it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StationActionListener) getContext()).onStationAction(station, position);
            }
        });
        return convertView;
    }
}
