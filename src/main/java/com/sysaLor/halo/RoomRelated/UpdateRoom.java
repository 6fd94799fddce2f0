/*
 * Picks a new name and type for a room and hands them back to the caller as a RESULT_OK result. It
 * starts with a SelectRoomFragment; choosing "Custom" pushes a RoomNameFragment. A back-stack
 * listener keeps the title and currentMode following the fragment on top. The toolbar save tap
 * asks the fragment named by the mode to submit, and choices arrive through onRoomTypeSelected.
 * When the activity is recreated from saved state, the fragments are found again by their
 * class-name tags instead of being created anew.
 */
package com.sysaLor.halo.RoomRelated;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * activity to handle changing room type for an existing room
 */
public class UpdateRoom extends AppCompatActivity implements View.OnClickListener, RoomTypeListener {
    private TextView rightTitleView;
    private HaloUtils appHelper;
    /**
     * Set to the running instance so EditRoomDetail can finish a picker that is still open before
     * launching a new one.
     */
    public static Activity activeInstance=null;
    private SelectRoomFragment roomTypeFragment;
    private RoomNameFragment customRoomNameFragment;
    /**
     * Picks which fragment receives the save tap; updateTitleForFragment keeps it matched to the
     * fragment on top.
     */
    private int currentMode=SELECT_ROOM;
    private final static  int SELECT_ROOM =0;
    private final static  int CUSTOM =1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appHelper = new HaloUtils(this);
        appHelper.initLanguage();
       setContentView(R.layout.activity_update_room);
        setupToolbar();
        // A fresh start adds the first fragment; on recreation the fragment manager has already
        // restored the old fragments, so adding another would stack a duplicate.
        if (savedInstanceState == null) {
            showRoomTypeFragment();
        } else {
            restoreFragments();
        }
    }

    /**
     * picks up the fragments the system restored and keeps title and mode following them
     */
    private void restoreFragments() {
        activeInstance=this;
        final FragmentManager manager = getSupportFragmentManager();
        // The tags are class names set in showFragment, so a fragment that was never shown comes
        // back null, for example the custom name fragment when only the list was open.
        roomTypeFragment = (SelectRoomFragment) manager.findFragmentByTag(SelectRoomFragment.class.getName());
        customRoomNameFragment = (RoomNameFragment) manager.findFragmentByTag(RoomNameFragment.class.getName());
        // Listeners registered on the previous instance do not carry over, so one is added again
        // here.
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = manager.findFragmentById(R.id.fragmentLayout);
                if (fragment != null) {
                    updateTitleForFragment(fragment);
                }
            }
        });
        // Applies the title and mode now, because restoring the state fires no back-stack change.
        Fragment current = manager.findFragmentById(R.id.fragmentLayout);
        if (current != null) {
            updateTitleForFragment(current);
        }
    }

    /**
     * method for showing a fragment for room type selection
     */
    private void showRoomTypeFragment()
    {
         activeInstance=this;
        roomTypeFragment=new SelectRoomFragment();
        Bundle bundle=new Bundle();
        // The fragment receives the roomId from this activity's launching intent.
        bundle.putString("roomId",getIntent().getStringExtra("roomId"));
        roomTypeFragment.setArguments(bundle);
         showFragment(roomTypeFragment);
    }

    /**
     * setup layout for top bar based on os version
     */
    public void setupToolbar() {
        rightTitleView=(TextView)findViewById(R.id.right_title);
        rightTitleView.setText(getResources().getString(R.string.save));
        rightTitleView.setOnClickListener(this);
        Toolbar toolbar=(Toolbar)findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT>=21)
        {
            toolbar.setPadding(0, appHelper.getStatusBarHeight(this),0,0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle(getResources().getString(R.string.change_room));

    }

    /**
     * shows an instance of passed fragment
     */
    public void showFragment(Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // add, not replace, keeps the list under the custom name step; the class-name tag is what
        // restoreFragments looks up after recreation.
        transaction.add(R.id.fragmentLayout, fragment, fragment.getClass().getName());
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commit();
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
                if (fragment != null) {
                    updateTitleForFragment(fragment);
                }
            }
        });
    }

    /**
     * updates title for current fragment
     */
    private void updateTitleForFragment(Fragment fragment) {
        // Besides the title, this also sets currentMode, so save goes to the fragment on top.
        String name = fragment.getClass().getName();
        if (name.equals(SelectRoomFragment.class.getName()))
        {
         currentMode=SELECT_ROOM;
            setChangeRoomTitle();
        }
        else if (name.equals(RoomNameFragment.class.getName()))
        {
            currentMode=CUSTOM;
            setCustomRoomTitle();
        }
    }

    private void setCustomRoomTitle()
    {
        getSupportActionBar().setTitle(getResources().getString(R.string.custom_room_name));
    }
    private void setChangeRoomTitle()
    {
        getSupportActionBar().setTitle(getResources().getString(R.string.change_room));
    }

    @Override
    public void onBackPressed() {
        // Entry 1 is the room type list, so backing out of it finishes with no OK result, which
        // EditRoomDetail treats as no change.
        if ((getSupportFragmentManager().getBackStackEntryCount()==1))
        {
          finish();
        }
        else
        {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v)
    {
        if (v==rightTitleView)
        {
            if (currentMode==SELECT_ROOM)
            {
                roomTypeFragment.submitSelection();

            }
            else if (currentMode==CUSTOM)
            {
                // Hides the keyboard before the custom name fragment submits.
                appHelper.hideKeyboard(this);
                customRoomNameFragment.submitRoom();
            }
        }
    }

    /**
     * returns data on room type selection
     * @param roomName : selected room name
     * @param roomType : selected room type
     */
    @Override
    public void onRoomTypeSelected(String roomName,String roomType)
    {
        // "Custom", ignoring case, opens a free-text name step instead of returning; any other
        // name returns right away unless it is already taken.
        if (roomName.equalsIgnoreCase("Custom"))
        {
            customRoomNameFragment=new RoomNameFragment();
            Bundle bundle=new Bundle();
            bundle.putString("roomId", getIntent().getStringExtra("roomId"));
            customRoomNameFragment.setArguments(bundle);
            showFragment(customRoomNameFragment);

        }
        else
        {
            // With homeParentId, an entry whose getOwnerName matches that id and whose
            // getDisplayName matches the chosen name, ignoring case, blocks the result with an
            // alert and keeps the picker open; for example, picking Kitchen where that home
            // already has kitchen.
            if (getIntent().hasExtra("homeParentId"))
            {
                List<DeviceDetails> rooms = new ArrayList<DeviceDetails>(appHelper.parseHomeList("room_list_pref", this));
                AppLog.warn("loop", "size " + rooms.size());
                for (int i = 0; i < rooms.size(); i++) {
                    AppLog.warn("loop", "loop");
                    DeviceDetails home = rooms.get(i);

                    if (home.getOwnerName().equalsIgnoreCase(getIntent().getStringExtra("homeParentId")) && home.getDisplayName().equalsIgnoreCase(roomName)) {
                        appHelper.showAlertDialog(getResources().getString(R.string.room_exist), this);
                        return;

                    }


                }
                }
            AppLog.warn("roomName: ",roomName +" roomType: "+ roomType );
            Intent intent=new Intent();
            intent.putExtra("roomName",roomName);
            intent.putExtra("roomType",roomType);
            // -1 is RESULT_OK; EditRoomDetail reads roomName and roomType from this intent.
            setResult(-1,intent);
            finish();


        }

    }
}
