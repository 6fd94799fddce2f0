/*
 * Lists WifiNetwork items as new_device_items rows with the SSID and a check icon. The check has
 * two modes. While selectedPosition is -1, every item whose isSelected() is true shows check. Once
 * setSelectedPosition stores an index, only that row shows check and the items' own flags are
 * ignored. setSelectedPosition calls notifyDataSetChanged, so the visible rows are rebound with
 * the new mode.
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
import com.sysaLor.halo.model.WifiNetwork;
import com.sysaLor.halo.util.AppLog;

import java.util.List;

/**
 * Adapter for showing list networks those physical device broadcasting at particular environment.
 */
public class DeviceSelectAdapter extends ArrayAdapter<WifiNetwork> {
    Context context;

    /**
     * -1 means nothing has been picked through setSelectedPosition yet, so the items' isSelected
     * flags decide the icons.
     */
    private int selectedPosition = -1;

    public DeviceSelectAdapter(Context context, int resource, List<WifiNetwork> items) {
        super(context, resource, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiNetwork rowItem = getItem(position);
        ViewHolder viewHolder;
        View v = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null) {
            v = inflater.inflate(R.layout.new_device_items, null);
            viewHolder = new ViewHolder();
            viewHolder.ssidText = (TextView) v.findViewById(R.id.device_ssid);
            viewHolder.checkIcon = (ImageView) v.findViewById(R.id.check_uncheck_icon);
            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // For example, with selectedPosition -1 and flagged items at positions 0 and 2, both rows
        // show check. After setSelectedPosition(1), this test fails for every row, so all rows
        // start as uncheck and the next block marks only row 1.
        if (rowItem.isSelected() && selectedPosition == -1) {
            AppLog.verbose("isselected positon :", position + "");
            AppLog.verbose("index :", selectedPosition + "");
            viewHolder.checkIcon.setImageResource(R.drawable.check);
        } else {
            viewHolder.checkIcon.setImageResource(R.drawable.uncheck);
        }
        if (selectedPosition != -1 && position == selectedPosition) {
            AppLog.verbose("selected position :", position + "");
            viewHolder.checkIcon.setImageResource(R.drawable.check);
        }
        viewHolder.ssidText.setText(rowItem.getSsid());
        return v;
    }

    /**
     * Passing -1 returns to the flag-driven mode. The notify call makes the list call getView
     * again for the visible rows.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView ssidText;
        ImageView checkIcon;
    }
}
