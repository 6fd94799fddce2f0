/*
 * Lists EndpointConfig items as fire_department_items rows. Each row shows getHost as the name, a
 * distance line built from the path and query strings, and a right-hand icon. The last row always
 * shows arrow_large. The other rows follow a two-mode check rule: while selectedPosition is -1,
 * each item with isSecure() true shows check. After setSelectedPosition, only the chosen index
 * shows check. Rows are recycled through a ViewHolder kept in the view tag.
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
import com.sysaLor.halo.model.EndpointConfig;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.List;

/**
 * Adapter for showing physical device surrounding area's fire departments
 */
public class FireDepartmentAdapter extends ArrayAdapter<EndpointConfig> {
    Context context;

    /**
     * -1 means no pick has been made yet, so the isSecure flags decide which rows are checked.
     */
    private int selectedPosition = -1;

    public FireDepartmentAdapter(Context context, int resource, List<EndpointConfig> items) {
        super(context, resource, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EndpointConfig rowItem = getItem(position);
        ViewHolder viewHolder;
        View v = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null) {
            v = inflater.inflate(R.layout.fire_department_items, null);
            viewHolder = new ViewHolder();
            viewHolder.departmentName = (TextView) v.findViewById(R.id.fire_department_name);
            viewHolder.distanceText = (TextView) v.findViewById(R.id.fire_dept_distance);
            viewHolder.checkIcon = (ImageView) v.findViewById(R.id.check_uncheck_icon);
            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // The final position always gets the arrow and skips both selection checks, even when
        // setSelectedPosition points at it.
        if (position == getCount() - 1) {
            viewHolder.checkIcon.setImageResource(R.drawable.arrow_large);
        } else {
            // With no explicit pick, the check follows isSecure. After a pick, every row first
            // resets to uncheck here, and the next test marks only the picked row.
            if (rowItem.isSecure() && selectedPosition == -1) {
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
        }

        // The distance line takes one of five shapes, depending on whether the path is empty,
        // numeric or plain text, and whether the query is empty.
        if (rowItem.getPath() != null && !rowItem.getPath().equalsIgnoreCase("")) {
            if (HaloUtils.isNumeric(rowItem.getPath())) {
                // A whole number keeps the path text as given, and any other number is formatted
                // to two decimals. For example, "3" gives "3 <miles_away> - <query>", and "2.456"
                // gives "2.46 <miles_away> - <query>".
                double numValue = Double.parseDouble(rowItem.getPath());
                if ((numValue == Math.round(Double.parseDouble(rowItem.getPath())))) {
                    viewHolder.distanceText.setText(rowItem.getPath() + " " + context.getResources().getString(R.string.miles_away) + " - " + rowItem.getQuery());
                } else {
                    viewHolder.distanceText.setText(String.format("%.02f", Double.parseDouble(rowItem.getPath())) + " " + context.getResources().getString(R.string.miles_away) + " - " + rowItem.getQuery());
                }

            } else {
                // A path that is not numeric is shown as it is, with " - <query>" added only when
                // the query is non-empty.
                if (rowItem.getQuery() != null && !rowItem.getQuery().equalsIgnoreCase(""))
                    viewHolder.distanceText.setText(rowItem.getPath() + " - " + rowItem.getQuery());
                else
                    viewHolder.distanceText.setText(rowItem.getPath());
            }
        } else {
            // With an empty path, only the query is shown. If the query is also empty, the text is
            // set to "", so a recycled row does not keep an old distance.
            if (rowItem.getQuery() != null && !rowItem.getQuery().equalsIgnoreCase(""))
                viewHolder.distanceText.setText(rowItem.getQuery());
            else
                viewHolder.distanceText.setText("");
        }

        viewHolder.departmentName.setText(rowItem.getHost());

        return v;
    }

    /**
     * Passing -1 brings back the isSecure-based marks. The notify call rebinds the visible rows.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView departmentName, distanceText;
        ImageView checkIcon;
    }
}
