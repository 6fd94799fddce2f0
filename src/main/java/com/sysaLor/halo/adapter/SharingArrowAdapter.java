/*
 * Lists ClientRecord items as row_sharing_list rows. Each name has its first letter upper-cased
 * and is passed through toSmallCaps. A "shared by" line, built from the address, shows only when
 * the address is not blank. The arrow icon is hidden on every bind. Rows are recycled through a
 * ViewHolder kept in the view tag.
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
import com.sysaLor.halo.model.ClientRecord;
import com.sysaLor.halo.util.HaloUtils;

import java.util.List;

/**
 * Adapter for show user have any shared list.
 */
public class SharingArrowAdapter extends ArrayAdapter<ClientRecord> {
    Context context;
    HaloUtils translator;

    public SharingArrowAdapter(Context context, int resource, List<ClientRecord> items) {
        super(context, resource, items);
        this.context = context;
        this.translator = new HaloUtils(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
//        Checking the row view
        ClientRecord rowItem = getItem(position);
        ViewHolder viewHolder;
        View v;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            v = inflater.inflate(R.layout.row_sharing_list, null);
            viewHolder = new ViewHolder();
            viewHolder.sharedHomeNameText = (TextView) v.findViewById(R.id.tv_shared_home_name);
            viewHolder.sharedWithText = (TextView) v.findViewById(R.id.tv_shared_with);
            viewHolder.arrowIcon = (ImageView) v.findViewById(R.id.arrow);
            v.setTag(viewHolder);

        } else {
//          getting the view (possibly) recycled
            viewHolder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        // Set on every bind, so a recycled row never shows the arrow.
        viewHolder.arrowIcon.setVisibility(View.INVISIBLE);
        // getName must not be null. Names longer than one character get their first letter
        // upper-cased before toSmallCaps, so "kitchen" becomes "Kitchen". One-character and empty
        // names pass through unchanged, which keeps substring(0, 1) from running on "".
        if (rowItem.getName().length() > 1)
            viewHolder.sharedHomeNameText.setText(translator.toSmallCaps(rowItem.getName().substring(0, 1).toUpperCase() + rowItem.getName().substring(1)));
        else
            viewHolder.sharedHomeNameText.setText(translator.toSmallCaps(rowItem.getName()));

        // Only "" and a single space count as blank, and getAddress must not be null. For example,
        // the address "owner" gives "<shared_by> owner" in small caps.
        if (!rowItem.getAddress().equalsIgnoreCase("") && !rowItem.getAddress().equalsIgnoreCase(" ")) {
            viewHolder.sharedWithText.setVisibility(View.VISIBLE);
            viewHolder.sharedWithText.setText(translator.toSmallCaps(context.getResources().getString(R.string.shared_by) + " " + (rowItem.getAddress())));
        } else {
            // The text is cleared as well as hidden, so a recycled row cannot briefly show a
            // previous owner.
            viewHolder.sharedWithText.setText(" ");
            viewHolder.sharedWithText.setVisibility(View.GONE);
        }

        return v;
    }

    private class ViewHolder {
        TextView sharedHomeNameText;
        TextView sharedWithText;
        ImageView arrowIcon;
    }
}
