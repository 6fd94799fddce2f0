package com.sysaLor.halo.adapter;

import android.content.Context;
import android.widget.ExpandableListView;

import com.sysaLor.halo.model.ItemGroup;

import java.util.ArrayList;

/**
 * The weather-alert groups of a weather-radio device, of which only the first groups are shown
 * until the screen asks for more.
 */
public class RadioListAdapter extends NotificationListAdapter {

    private int groupCount;

    public RadioListAdapter(Context context, ExpandableListView listView, ArrayList<ItemGroup> groups) {
        super(context, listView, groups);
        // All groups are shown until setGroupCount limits them.
        groupCount = groups.size();
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    @Override
    public int getGroupCount() {
        // The limit never goes past the groups there are: a count of 3 with 2 groups shows 2.
        return Math.min(groupCount, super.getGroupCount());
    }
}
