/*
 * Lists DisplayOption items as new_device_items rows, each with a name and a check icon. The icon
 * is invisible while isVisible() is true. Which rows show check follows two modes: with
 * selectedPosition at -1, each item with isEnabled() true is checked. After setSelectedPosition,
 * only that index is checked. Rows are recycled through a ViewHolder in the view tag.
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
import com.sysaLor.halo.model.DisplayOption;
import com.sysaLor.halo.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Selectable device adapter
 */
public class SelectableDeviceAdapter extends ArrayAdapter<DisplayOption> {
    Context context;
    private int selectedPosition = -1;
    /**
     * Filled in the constructor with one false for each item present at that time.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<>();

    public SelectableDeviceAdapter(Context context, int resource, List<DisplayOption> items) {
        super(context, resource, items);
        this.context = context;
        for (int i = 0; i < items.size(); i++) {
            checkedStates.add(false);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
//        Checking the row view
        DisplayOption rowItem = getItem(position);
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
//          getting the view (possibly) recycled
            viewHolder = (ViewHolder) v.getTag();
        }

        // INVISIBLE keeps the icon's space, so the name stays in place whichever way this flag is
        // set.
        if (rowItem.isVisible()) {
            viewHolder.checkIcon.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.checkIcon.setVisibility(View.VISIBLE);
        }

        // For example, after setSelectedPosition(2), rows 0 and 1 show uncheck here even if they
        // are enabled, and the next block turns only row 2 to check. With -1, every enabled row
        // shows check.
        if (rowItem.isEnabled() && selectedPosition == -1) {
            AppLog.verbose("isselected positon :", position + "");
            AppLog.verbose("index :", selectedPosition + "");
            viewHolder.checkIcon.setImageResource(R.drawable.check);
        } else {
            viewHolder.checkIcon.setImageResource(R.drawable.uncheck);
        }

        // This runs after the block above, so the picked row ends up as check whatever its
        // isEnabled value.
        if (selectedPosition != -1 && position == selectedPosition) {

            AppLog.verbose("selected position :", position + "");
            viewHolder.checkIcon.setImageResource(R.drawable.check);
        }
        viewHolder.ssidText.setText(rowItem.getName());
        return v;
    }

    /**
     * Passing -1 brings back the isEnabled-based marks for every row.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // inform the view of this change
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView ssidText;
        ImageView checkIcon;
    }
}
