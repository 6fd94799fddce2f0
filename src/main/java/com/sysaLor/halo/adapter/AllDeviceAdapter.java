/*
 * Binds each HomeInfo2 to a row inflated from all_device_items, and keeps the row's views in a
 * ViewHolder stored in the view tag so recycled rows skip the lookups. getView writes the item's
 * getMacAddress string into the name text. It shows the halo_plus drawable when getCreatedAt
 * equals "1" (case ignored) and the plain halo drawable otherwise.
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
import com.sysaLor.halo.model.HomeInfo2;

import java.util.List;

/**
 * Adapter for showing list of Halo devices.
 */
public class AllDeviceAdapter extends ArrayAdapter<HomeInfo2> {
    /**
     * Used only to fetch the layout inflater system service in getView.
     */
    private Context context;

    public AllDeviceAdapter(Context context, int resource, List<HomeInfo2> items) {
        super(context, resource, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
//        Checking the row view
        HomeInfo2 rowItem = getItem(position);
        ViewHolder viewHolder;
        View v = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null) {
            v = inflater.inflate(R.layout.all_device_items, null);
            viewHolder = new ViewHolder();
            viewHolder.roomNameText = (TextView) v.findViewById(R.id.halo_room_name);
            viewHolder.roomImage = (ImageView) v.findViewById(R.id.halo_image);
            v.setTag(viewHolder);

        } else {
//          getting the view (possibly) recycled
            viewHolder = (ViewHolder) v.getTag();
        }
        // Both branches above leave viewHolder pointing at this row's views, so the text and image
        // are rewritten on every call and nothing from a recycled row's previous item survives.
        viewHolder.roomNameText.setText(rowItem.getMacAddress());
        // getCreatedAt must not be null. For example, "1" gives halo_plus, while "0" or "" gives
        // halo.
        if (rowItem.getCreatedAt().equalsIgnoreCase("1"))
            viewHolder.roomImage.setImageResource(R.drawable.halo_plus);
        else
            viewHolder.roomImage.setImageResource(R.drawable.halo);
        return v;
    }

    private static class ViewHolder {
        TextView roomNameText;
        ImageView roomImage;
    }
}
