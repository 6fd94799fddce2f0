/*
 * Lists ClientRecord items as row_sharing_list rows, each with a small-caps name whose first
 * letter is upper-cased. A "shared with" summary is built from a semicolon-separated address
 * string. With several entries, the summary names the first one and counts the rest. With a single
 * entry, it shows the address with its semicolons removed. The line is hidden when the address is
 * null, empty or the literal text "null". Rows are recycled through a ViewHolder in the view tag.
 */
package com.sysaLor.halo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.ClientRecord;
import com.sysaLor.halo.util.HaloUtils;

import java.util.List;

/**
 * Adapter for show user's sharing profile is created or not.
 */
public class SharingListAdapter extends ArrayAdapter<ClientRecord> {
    Context context;
    HaloUtils translator;

    public SharingListAdapter(Context context, int resource, List<ClientRecord> items) {
        super(context, resource, items);
        this.context = context;
        this.translator = new HaloUtils(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
//        Checking the row view
        ClientRecord rowItem = getItem(position);
        ViewHolder viewHolder;
        View v = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null) {
            v = inflater.inflate(R.layout.row_sharing_list, null);
            viewHolder = new ViewHolder();
            viewHolder.sharedHomeNameText = (TextView) v.findViewById(R.id.tv_shared_home_name);
            viewHolder.sharedWithText = (TextView) v.findViewById(R.id.tv_shared_with);
            v.setTag(viewHolder);

        } else {
//          getting the view (possibly) recycled
            viewHolder = (ViewHolder) v.getTag();
        }
        // One-character and empty names skip capitalization. getName must not be null.
        if (rowItem.getName().length() > 1)
            viewHolder.sharedHomeNameText.setText(translator.toSmallCaps(rowItem.getName().substring(0, 1).toUpperCase() + rowItem.getName().substring(1)));
        else
            viewHolder.sharedHomeNameText.setText(translator.toSmallCaps(rowItem.getName()));


        if (rowItem.getAddress() != null) {
            // The literal text "null" is treated the same as a missing address.
            if (!rowItem.getAddress().equalsIgnoreCase("") && !rowItem.getAddress().equalsIgnoreCase("null")) {
                viewHolder.sharedWithText.setVisibility(View.VISIBLE);

                // For example, "a;b;c" splits into three entries, so the shared_with_more_than_one
                // format receives "a" and 2. "a;" splits into just ["a"] because String.split
                // drops trailing empty strings, so it takes the single-entry branch and shows
                // "<shared_with> a".
                String[] shareHome = rowItem.getAddress().split(";");

                if (shareHome.length > 0) {
                    if (shareHome.length > 1)
                        viewHolder.sharedWithText.setText(translator.toSmallCaps(String.format(context.getResources().getString(R.string.shared_with_more_than_one), shareHome[0], shareHome.length - 1)));
                    else
                        viewHolder.sharedWithText.setText(translator.toSmallCaps(context.getResources().getString(R.string.shared_with) + " " + (rowItem.getAddress().replace(";", ""))));
                }

            } else {
                // The text is cleared as well as hidden, so a recycled row does not keep an
                // earlier summary.
                viewHolder.sharedWithText.setText(" ");
                viewHolder.sharedWithText.setVisibility(View.GONE);
            }
        } else {
            // A null address is handled the same way as an empty one.
            viewHolder.sharedWithText.setText(" ");
            viewHolder.sharedWithText.setVisibility(View.GONE);
        }

        return v;
    }


    private class ViewHolder {
        TextView sharedHomeNameText;
        TextView sharedWithText;
    }
}
