/*
 * Shows a stored room's name and type and lets the user edit them, with the toolbar's right title
 * toggling between view and edit mode. loadRoomDetails finds the room in the saved room list by
 * the "roomId" extra and keeps its name and type as the originals. While the right title reads
 * done, the enabled name row opens UpdateRoom, and the name and type it returns are shown and
 * marked pending. Tapping done sends the shown values through ApiClient.updateRoom. Back in edit
 * mode either asks to save or discard, or restores the originals.
 */
package com.sysaLor.halo.RoomRelated;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * activity for viewing and editing room details.Users can
 * change room name and type from here
 */
public class EditRoomDetail extends AppCompatActivity implements View.OnClickListener{
    private TextView rightTitleView;
    private RelativeLayout roomNameLayout;
    private HaloUtils appHelper;
    private TextView roomNameView,roomTypeView;
    /**
     * Null until loadRoomDetails finds the room; while it is null, titles fall back to the generic
     * edit-room text.
     */
    private String originalRoomName =null;
    /**
     * Set only when the stored type is present and is not the text "null"; otherwise it stays
     * null.
     */
    private String originalRoomType;
    private LinearLayout roomTypeLayout;
    /**
     * Set when UpdateRoom returns a result and cleared by discardChanges; back in edit mode checks
     * it to choose between asking and discarding.
     */
    private boolean hasPendingChanges=false;
    private ImageView arrowView;
    private ApiClient roomService;
    /**
     * Holds the latest instance and is assigned in initViews.
     */
    public static Activity activeInstance=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appHelper = new HaloUtils(this);
        appHelper.initLanguage();
        setContentView(R.layout.edit_room_detail);
       // initViews must run before loadRoomDetails, which writes into these views, and
       // setupToolbar runs last so the title can use the loaded name.
       initViews();
        loadRoomDetails();
        setupToolbar();
    }

    /**
     * method for initializing views
     */
    private void initViews()
    {
        activeInstance=this;;
       roomService=new ApiClient(this);
       roomTypeLayout=(LinearLayout)findViewById(R.id.room_type_layout);
        roomNameView=(TextView)findViewById(R.id.current_room_name);
        roomNameView.setEnabled(false);
        
        roomNameLayout=(RelativeLayout)findViewById(R.id.current_room_name_layout);
        // The name row starts disabled, and a disabled view does not fire its click listener, so
        // the row opens UpdateRoom only while editing.
        roomNameLayout.setEnabled(false);
        roomNameLayout.setOnClickListener(this);
        roomTypeView=(TextView)findViewById(R.id.current_room_type);
        arrowView=(ImageView)findViewById(R.id.redirect_arrow);
        // The arrow marks the name row as tappable and is shown only in edit mode.
        arrowView.setVisibility(View.INVISIBLE);
    }

    /**
     * set up toolbar layout based on OS version
     */
    public void setupToolbar() {
        // initialize top bar views
        rightTitleView=(TextView)findViewById(R.id.right_title);
        // This text doubles as the mode flag: edit means viewing and done means editing, and
        // onBackPressed and onClick both compare against these strings.
        rightTitleView.setText(getResources().getString(R.string.edit));
        rightTitleView.setOnClickListener(this);
        Toolbar toolbar=(Toolbar)findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT>=21)
        {
            toolbar.setPadding(0, appHelper.getStatusBarHeight(this), 0, 0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The name is known here only because loadRoomDetails already ran in onCreate.
        if (originalRoomName!=null)
        {
            getSupportActionBar().setTitle(originalRoomName);
        }
        else
        {
            getSupportActionBar().setTitle(getResources().getString(R.string.edit_room));
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }

    /**
     * handler when back key tapped
     */
    @Override
    public void onBackPressed() {
      // While editing, back first leaves edit mode, by prompting when a picked value is pending or
      // by restoring the originals; only in view mode does back leave the screen.
      if (rightTitleView.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.done)))
      {
          if (hasPendingChanges)
          {
              showUnsavedChangesDialog();

          }
          else
          {
              discardChanges();
          }
      }

       else
      {
          super.onBackPressed();
      }
    }

    /**
     * handler when there are changes to be saved
     */
    private void showUnsavedChangesDialog()
    {
        ContextThemeWrapper dialogContext;
        dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(dialogContext);
        // Not cancelable, so the user must choose save or discard.
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);
        builder.setMessage(getResources().getString(R.string.unsaved_changes))
                .setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                try
                                {
                                    // An empty type is sent as null rather than as an empty
                                    // string, the same rule the done tap uses.
                                    if (roomTypeView.getText().toString().trim().length()>0)
                                    {
                                        // roomId comes from the launching intent, and the values
                                        // on screen are sent, not the originals.
                                        roomService.updateRoom(getIntent().getStringExtra("roomId"),EditRoomDetail.this, roomNameView.getText().toString().trim(), roomTypeView.getText().toString().trim());
                                    }
                                    else
                                    {
                                        roomService.updateRoom(getIntent().getStringExtra("roomId"),EditRoomDetail.this, roomNameView.getText().toString().trim(), null);
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Restores the loaded values and returns to view mode; the screen stays
                        // open.
                        discardChanges();

                    }
                });
        builder.create().show();
    }

    /**
     * method for discarding changes
     */
    private void discardChanges()
            {
                try
                {
                    // Switching the title back to edit returns to view mode, so the next back
                    // leaves the screen.
                    rightTitleView.setText(getResources().getString(R.string.edit));
                    arrowView.setVisibility(View.INVISIBLE);
                    roomNameView.setEnabled(false);
                    roomNameLayout.setEnabled(false);
                    if (originalRoomName !=null)
                    {
                        roomNameView.setText(originalRoomName);
                        if (originalRoomType !=null)
                        {
                            roomTypeLayout.setVisibility(View.VISIBLE);
                            roomTypeView.setText(originalRoomType);

                        }
                        else
                        {
                            roomTypeView.setText("");
                            roomTypeLayout.setVisibility(View.INVISIBLE);
                        }
                        getSupportActionBar().setTitle(originalRoomName);
                        // A type equal to the name, ignoring case, is hidden so the room shows one
                        // label; for example, name Kitchen with type kitchen hides the type row.
                        if (originalRoomName.equalsIgnoreCase(originalRoomType))
                        {
                            roomTypeLayout.setVisibility((View.INVISIBLE));
                        }
                        else if (originalRoomType==null)
                        {
                            roomTypeLayout.setVisibility(View.INVISIBLE);
                        }
                        else if (originalRoomType.equalsIgnoreCase("null"))
                        {
                            // The stored type may be the literal text "null", which is treated as
                            // no type.
                            roomTypeLayout.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            roomTypeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        getSupportActionBar().setTitle(getResources().getString(R.string.edit_room));
                    }
                    // Cleared so the next edit session starts with nothing pending.
                    hasPendingChanges=false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
    @Override
    public void onClick(View v)
    {
        if (v==roomNameLayout)
        {
            // Any UpdateRoom still open is finished through its static instance before a new one
            // starts.
            if (UpdateRoom.activeInstance!=null)
            {
                try
                {
                    UpdateRoom.activeInstance.finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            Intent intent=new Intent(this,UpdateRoom.class);
            if (getIntent().hasExtra("homeParentId"))
            {
                intent.putExtra("homeParentId",getIntent().getStringExtra("homeParentId"));
            }
            intent.putExtra("roomId",getIntent().getStringExtra("roomId"));
            intent.putExtra("etag",getIntent().getStringExtra("etag"));
            intent.putExtra("update", true);
            // Request code 1 is the code onActivityResult matches to take the picked name and
            // type.
            startActivityForResult(intent, 1);
        }
        else if (v==rightTitleView)
        {

            // Going from edit to done enters edit mode and refills the views from the loaded
            // values, using the same hiding rule as discardChanges.
            if (rightTitleView.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.edit)))
            {
                rightTitleView.setText(getResources().getString(R.string.done));
                arrowView.setVisibility(View.VISIBLE);
                if (originalRoomName !=null)
                {
                    roomNameView.setText(originalRoomName);
                    if (originalRoomType !=null)
                    {
                        roomTypeLayout.setVisibility(View.VISIBLE);
                        roomTypeView.setText(originalRoomType);
                    }
                    else
                    {
                        roomTypeView.setText("");
                        roomTypeLayout.setVisibility(View.INVISIBLE);
                    }
                    if (originalRoomName.equalsIgnoreCase(originalRoomType))
                    {
                        roomTypeLayout.setVisibility((View.INVISIBLE));
                    }
                    else if (originalRoomType==null)
                    {
                        roomTypeLayout.setVisibility((View.INVISIBLE));
                    }
                    else if (originalRoomType !=null && originalRoomType.equalsIgnoreCase("null"))
                    {
                        roomTypeLayout.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        roomTypeLayout.setVisibility(View.VISIBLE);
                    }
                    // For a room named Kitchen, the title is the edit string, a space, then
                    // Kitchen.
                    getSupportActionBar().setTitle(getResources().getString(R.string.edit) + " " + originalRoomName);
                }
                else
                {
                    getSupportActionBar().setTitle(getResources().getString(R.string.edit_room));
                }
                roomNameView.setEnabled(true);
                roomNameLayout.setEnabled(true);
            }
            else
            {
                // In done mode the tap sends the values on screen, with an empty type sent as
                // null; the mode and title are left as they are here.
                if (roomTypeView.getText().toString().trim().length()>0)
                {
                    roomService.updateRoom(getIntent().getStringExtra("roomId"),this, roomNameView.getText().toString().trim(),roomTypeView.getText().toString().trim());
                }
                else
                {
                    roomService.updateRoom(getIntent().getStringExtra("roomId"),this, roomNameView.getText().toString().trim(),null);
                }
            }

        }
    }

    /**
     * load room details for passed room id
     */
    public void loadRoomDetails()
    {
        // Without a roomId extra nothing is loaded, and the originals stay null.
        if (getIntent().hasExtra("roomId"))
        {
            // The rooms are parsed by HaloUtils.parseHomeList from the room_list_pref entry and
            // copied into a new list.
            List<DeviceDetails> rooms = new ArrayList<DeviceDetails>(appHelper.parseHomeList("room_list_pref", this));
          AppLog.info("room list size",rooms.size()+ " ");
            for (int i = 0; i < rooms.size(); i++)
            {
                DeviceDetails home = rooms.get(i);

                // The entry whose getRoomName equals the roomId extra, ignoring case, is the room;
                // its getDisplayName becomes the name and its getSerialNumber the type.
                if (home.getRoomName().equalsIgnoreCase(getIntent().getStringExtra("roomId")))
                {
                    originalRoomName =home.getDisplayName();
                    roomNameView.setText(originalRoomName);
                    if (home.getSerialNumber()!=null)
                    {
                        if (!home.getSerialNumber().equalsIgnoreCase("null"))
                        {
                            originalRoomType =home.getSerialNumber();
                            roomTypeLayout.setVisibility(View.VISIBLE);
                            roomTypeView.setText(home.getSerialNumber());
                        }
                        else
                        {
                          roomTypeView.setText("");
                            roomTypeLayout.setVisibility(View.INVISIBLE);
                        }

                    }
                    else
                    {
                        roomTypeView.setText("");
                        roomTypeLayout.setVisibility(View.INVISIBLE);
                    }
                   // Same hiding rule as discardChanges: the type row is hidden when it equals the
                   // name, is missing, or is the text "null".
                   if (home.getDisplayName().equalsIgnoreCase(home.getSerialNumber()))
                    {
                        roomTypeLayout.setVisibility((View.INVISIBLE));
                    }
                    else if (home.getDisplayName()==null)
                    {
                        roomTypeLayout.setVisibility((View.INVISIBLE));
                    }

                    else if (home.getSerialNumber()==null || home.getSerialNumber().equalsIgnoreCase("null"))
                    {
                        roomTypeLayout.setVisibility(View.INVISIBLE);
                    }
                  else
                   {
                       roomTypeLayout.setVisibility(View.VISIBLE);

                   }
                    // Stops at the first matching entry.
                    break;
                }
            }
        }
    }

    /**
     * handler for updated room details
     * @param requestCode : update request code
     * @param resultCode  : update result code
     * @param data        : updated data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with RESULT_OK (-1) is taken; a picker closed with back returns no OK
        // result and changes nothing.
        if (requestCode==1)
        {
            if (resultCode==-1)
            {
                // Marks changes as pending so that back asks before discarding; the originals stay
                // as loaded, so discard can still restore them.
                hasPendingChanges = true;
                AppLog.warn("on activity result", "on activity result" + data.getIntExtra("imageId", -1));
                roomNameView.setText(data.getStringExtra("roomName"));
                roomTypeLayout.setVisibility(View.VISIBLE);
                roomTypeView.setText(data.getStringExtra("roomType"));
                // The type row is hidden when the type matches the new name, as with loaded
                // values.
                if (data.getStringExtra("roomName").equalsIgnoreCase(data.getStringExtra("roomType")))
                {
                    roomTypeLayout.setVisibility((View.INVISIBLE));
                }
                else
                {

                    roomTypeLayout.setVisibility(View.VISIBLE);

                }
            }
        }

    }


}
