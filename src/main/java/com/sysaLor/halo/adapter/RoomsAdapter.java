package com.sysaLor.halo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;

import java.util.List;

/**
 * The rooms of the home shown on the home screen, a row each with its name and status.
 */
public class RoomsAdapter extends ArrayAdapter<DeviceDetails> {

    private final int layout;

    public RoomsAdapter(Context context, int layout, List<DeviceDetails> rooms) {
        super(context, layout, rooms);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        DeviceDetails room = getItem(position);
        ((TextView) convertView.findViewById(R.id.room_name)).setText(room.getDisplayName());
        ((TextView) convertView.findViewById(R.id.status)).setText(room.getDeviceId());
        return convertView;
    }
}
