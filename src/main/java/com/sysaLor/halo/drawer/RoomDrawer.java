/*
 * Drives the room drawer. It binds an edit button, a technical-info button and a remove button
 * from the hosting Activity to one room and routes their taps. openDrawer stores the lock and
 * shared flags and calls bindRoom, which copies the room fields into one reused DeviceDetails and
 * rebinds the buttons, before the drawer opens; bindRoom can also be called alone to refresh the
 * room without opening. For a locked room, edit and remove show a permission-denied alert instead
 * of acting, and the drawer is locked closed.
 */
package com.sysaLor.halo.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.RoomRelated.EditRoomDetail;
import com.sysaLor.halo.TechnicalInformation;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.network.ApiClient;

/**
 * One listener serves all three text buttons; onClick tells them apart by comparing the view with
 * the stored fields.
 */
public class RoomDrawer implements View.OnClickListener{
    private LinearLayout drawerView;
    private DrawerLayout drawerLayout;
    private Context context;
    private HaloUtils session;
    private DeviceDetails roomData;
    private TextView editButton, techInfoButton, removeButton;
    private ApiClient roomActions;
    /**
     * isLocked gates edit and remove and sets the drawer lock mode; both flags are overwritten by
     * every bind.
     */
    private boolean isLocked=false, isShared;
    private ImageView closeIcon;

    /**
     * Must be built after the Activity's layout is set, since the drawer views are looked up
     * immediately; the DeviceDetails is created once and overwritten on each bind.
     */
    public RoomDrawer(Context context){
        this.context = context;
        session=new HaloUtils(context);
        drawerLayout = (DrawerLayout) ((Activity) context).findViewById(R.id.drawer_layout);
        drawerView = (LinearLayout) ((Activity) context).findViewById(R.id.left_drawer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View imageView = ((Activity) context).findViewById(R.id.room_right_menu_ll);
            imageView.setPadding(0,session.getStatusBarHeight(context),0,0);
        }
        roomData = new DeviceDetails();
        roomActions = new ApiClient(context);
    }

    /**
     * Binding happens before opening, so the buttons already show the new room when the drawer
     * appears.
     */
    public void openDrawer(String roomLabel, String serialNumber,String tagNum,String deviceLabel,boolean isLocked, boolean isShared){
        this.isLocked = isLocked;
        this.isShared = isShared;
        AppLog.info("roomid in open drawer", "roomid in open drawer: " + serialNumber);
        bindRoom(roomLabel, serialNumber, tagNum, deviceLabel, isLocked, isShared);
        drawerLayout.openDrawer(drawerView);
    }

    public void closeDrawer(){
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawers();
        }
    }
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerView);
    }
    /**
     * Parameters map onto the DeviceDetails setters by position: deviceLabel to owner name,
     * serialNumber to room name, tagNum to device name and roomLabel to display name. onClick
     * reads them back through the same getters.
     */
    public void bindRoom(String roomLabel, String serialNumber,String tagNum,String deviceLabel,boolean isLocked, boolean isShared){
        this.isLocked = isLocked;
        this.isShared = isShared;
        roomData.setOwnerName(deviceLabel);
        roomData.setRoomName(serialNumber);
        roomData.setDeviceName(tagNum);
        roomData.setDisplayName(roomLabel);
        // A locked room locks the drawer closed against user gestures, and otherwise the drawer is
        // unlocked again, so the lock mode follows the last room bound.
        if (isLocked){
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        AppLog.info("roomid in on navigation", "roomid in on navigation: " + serialNumber);
        editButton=(TextView)((Activity) context).findViewById(R.id.edit_living_room_tv);
        // The label is rebuilt from the localized edit word and the room label on every bind.
        editButton.setText(context.getResources().getString(R.string.edit) + " " + roomLabel);
        editButton.setOnClickListener(this);
        techInfoButton = (TextView)((Activity) context).findViewById(R.id.tech_info);
        techInfoButton.setOnClickListener(this);
        removeButton =(TextView)((Activity) context).findViewById(R.id.remove_halo);
        removeButton.setOnClickListener(this);
        closeIcon =(ImageView)((Activity) context).findViewById(R.id.close_icon_right);
        closeIcon.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               closeDrawer();
           }
       });
    }

    @Override
    public void onClick(View view) {

        // Edit finishes any running edit screen held in its static field, then opens a new one in
        // update mode with roomId and etag. homeParentId is added only when the owner name is not
        // null.
        if (view == editButton) {
            if (isLocked) {
                session.showAlertDialog(context.getResources().getString(R.string.error_permission_denied), context);
            } else {
                if (EditRoomDetail.activeInstance != null) {
                    try {
                        EditRoomDetail.activeInstance.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(context, EditRoomDetail.class);
                if (roomData.getOwnerName() != null) {
                    intent.putExtra("homeParentId", roomData.getOwnerName());
                }
                intent.putExtra("roomId", roomData.getRoomName());
                intent.putExtra("etag", roomData.getDeviceName());
                intent.putExtra("update", true);
                context.startActivity(intent);
            }
        }
        // Technical info closes an earlier instance the same way and passes the room name as
        // roomId and the display name as roomName.
        if (view == techInfoButton) {
            if (TechnicalInformation.currentActivity != null){
                try {
                    TechnicalInformation.currentActivity.finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            Intent intent=new Intent(context, TechnicalInformation.class);
            intent.putExtra("roomId", roomData.getRoomName());
            intent.putExtra("roomName", roomData.getDisplayName());
            context.startActivity(intent);

        }
        // Remove hands confirmation and deletion to the helper's dialog, passing the room name as
        // the id.
        if (view == removeButton) {
            if (isLocked) {
                session.showAlertDialog(context.getResources().getString(R.string.error_permission_denied), context);
            } else {
                session.showRemoveDialog(context.getString(R.string.delete_halo), context.getResources().getString(R.string.remove_halo_warning), context, roomData.getRoomName());
            }
        }
    }
}
