/*
 * Fills an ExpandableListView from a list of ItemGroup: each group is a header row, and each of
 * its items is a child row with a check icon when that item's selected flag is set. The
 * constructor sizes an int array to the group count and installs expand and collapse listeners on
 * the same list view, so the array tracks which groups are open (1) or closed (0). Group rows
 * choose a short label and a background selector by comparing the group title, ignoring case, to
 * several string resources. Both row kinds reuse recycled views through holders stored as view
 * tags.
 */
package com.sysaLor.halo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.ItemGroup;

import java.util.List;

public class NotificationListAdapter extends BaseExpandableListAdapter {
    Boolean expandedAll = false;
    /**
     * Set in getChildView to the position of the child row bound most recently; nothing in this
     * class reads them back.
     */
    int selectedChild = -1;
    int selectedGroup = -1;
    /**
     * Kept as a field and reassigned on every getGroupView call, so it always refers to the group
     * row bound last.
     */
    GroupViewHolder groupHolder;
    private Context context;
    private List<ItemGroup> groups;
    /**
     * Indexed by group position, and its length is fixed at the group count when the adapter is
     * built; a listener call for a position at or past that length throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] expandState;
    private ExpandableListView listView;

    /**
     * Takes the list view along with the groups because the adapter installs its own expand and
     * collapse listeners on it; those replace any such listeners already set on that view.
     */
    public NotificationListAdapter(Context context, ExpandableListView listView,
                                   List<ItemGroup> groups) {
        this.context = context;
        this.groups = groups;
        this.listView = listView;
        expandState = new int[this.groups.size()];

        registerListeners();
    }

    private void registerListeners() {
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Written before the list redraws, so expandState matches the isExpanded flag
                // passed to getGroupView.
                expandState[groupPosition] = 1;
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                expandState[groupPosition] = 0;
            }
        });
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the item's title string, not the item object, so callers of getChild receive a
        // String.
        return getChildName(groupPosition, childPosition);
    }

    /**
     * Returns the name of the child radio button at the given position
     */
    public String getChildName(int groupPosition, int childPosition) {
        // Throws IndexOutOfBoundsException if either position is out of range for the current
        // list.
        return groups.get(groupPosition).items.get(childPosition).title;

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position is unique only within its group; with hasStableIds true, the list
        // treats the pair (group id, child id) as the identity.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildViewHolder childHolder;
        if (convertView == null) {
            // Inflated with a null parent, so layout parameters declared on the layout's root are
            // not applied.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.radio_child_view, null);
            childHolder = new ChildViewHolder();
            childHolder.checkIcon = (ImageView) convertView
                    .findViewById(R.id.check_icon);
            childHolder.nameText = (TextView) convertView
                    .findViewById(R.id.disaster_name_watch);

            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildViewHolder) convertView.getTag();
        }

        childHolder.nameText.setText(groups.get(groupPosition).items
                .get(childPosition).title);
        selectedChild = childPosition;
        selectedGroup = groupPosition;
        // The icon is cleared explicitly in the else branch because a recycled row may still show
        // the check from the item it displayed before.
        if (groups.get(groupPosition).items.get(childPosition).selected) {
            childHolder.checkIcon.setImageResource(R.drawable.check1);
        } else {
            childHolder.checkIcon.setImageDrawable(null);

        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.other_notification_group_view, null);
            groupHolder = new GroupViewHolder();
            groupHolder.headerText = (TextView) convertView
                    .findViewById(R.id.group_header);
            groupHolder.warningText = (TextView) convertView
                    .findViewById(R.id.warning);
            groupHolder.headerLayout = (LinearLayout) convertView
                    .findViewById(R.id.header_ll);
            groupHolder.topLayout = (RelativeLayout) convertView.findViewById(R.id.top_layout);

            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }
            // The background is recomputed on every bind, gray when expanded and white when
            // collapsed, so recycled rows never keep another group's colour.
            int color = isExpanded ? ContextCompat.getColor(context, R.color.gray) : ContextCompat.getColor(context, R.color.white);
            groupHolder.topLayout.setBackgroundColor(color);
        // The selected state of the label follows isVisible() on the group, which lets the
        // selector background set below draw its selected or unselected state.
        if (groups.get(groupPosition).isVisible()) {
            groupHolder.warningText.setSelected(true);
        } else {
            groupHolder.warningText.setSelected(false);
        }

            // Titles are matched case-insensitively against four string resources in order. The
            // fourth match uses a different selector, and a title matching none gets the fallback
            // label with the default selector.
            if (groups.get(groupPosition).title
                    .equalsIgnoreCase(context.getString(R.string.advisories_notifications))) {
                groupHolder.warningText.setText(context.getResources().getString(R.string.an));
                groupHolder.warningText
                        .setBackgroundResource(R.drawable.radio_settings_selector);
            } else if (groups.get(groupPosition).title
                    .equalsIgnoreCase(context.getString(R.string.emergencies))) {
                groupHolder.warningText.setText(context.getResources().getString(R.string.e));
                groupHolder.warningText
                        .setBackgroundResource(R.drawable.radio_settings_selector);
            } else if (groups.get(groupPosition).title
                    .equalsIgnoreCase(context.getString(R.string.test))) {
                groupHolder.warningText.setText(context.getResources().getString(R.string.t));
                groupHolder.warningText
                        .setBackgroundResource(R.drawable.radio_settings_selector);
            } else if (groups.get(groupPosition).title
                    .equalsIgnoreCase(context.getString(R.string.wtc))) {
                groupHolder.warningText.setText(context.getResources().getString(R.string.wr));
                groupHolder.warningText
                        .setBackgroundResource(R.drawable.warning_selector);
            } else  {
                groupHolder.warningText.setText(context.getResources().getString(R.string.u));
                groupHolder.warningText
                        .setBackgroundResource(R.drawable.radio_settings_selector);
            }

            groupHolder.headerText.setText(groups.get(groupPosition).title);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they stay stable only while the group list is not reordered.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the row's child views so findViewById runs only when the row is first inflated.
     */
    class GroupViewHolder {
        TextView headerText;
        TextView warningText;
        LinearLayout headerLayout;
        RelativeLayout topLayout;
    }

    class ChildViewHolder {
        TextView nameText;
        ImageView checkIcon;
    }

}
