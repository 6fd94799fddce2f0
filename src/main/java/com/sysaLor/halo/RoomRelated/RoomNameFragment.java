/*
 * Lets the user type a room name and pick one room type from a list built from the room_array
 * resource, then hands both to the hosting activity. onCreate captures the activity as a
 * RoomTypeListener and reads an optional "room_type" argument. onCreateView fills the name field
 * from that same argument and builds the list, marking the matching type. A list tap records the
 * chosen type in roomType, and submitRoom, called from outside, checks both inputs and either
 * calls the listener or shows an alert.
 */
package com.sysaLor.halo.RoomRelated;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.adapter.SelectableDeviceAdapter;
import com.sysaLor.halo.model.DisplayOption;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoomNameFragment extends Fragment {

	private ListView roomsListView;
	private EditText nameEditText;	
	private HaloUtils alerts;
	private  RoomTypeListener  callback;
	/**
	 * Chosen room type: it starts as the "room_type" argument, is replaced by each accepted list
	 * tap, and is null until one of these supplies it.
	 */
	private String roomType=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the object returned by getActivity() implements
		// RoomTypeListener.
		callback=(RoomTypeListener) getActivity();
		alerts=new HaloUtils(getActivity());
		Bundle intent=getArguments();
		if(intent!=null&&intent.containsKey("room_type")) {
			roomType=intent.getString("room_type");
		}
		AppLog.warn(getClass().getName(), "onCreate");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_room_name, null);			
		roomsListView =(ListView)view.findViewById(R.id.rooms_list_view);
		nameEditText =(EditText)view.findViewById(R.id.enter_name_et);	
		// The name field starts with the room type text, so a "room_type" argument of "Kitchen"
		// shows "Kitchen" already typed and, with roomType also set, submitRoom can succeed
		// without any edits.
		if(getArguments()!=null&&getArguments().containsKey("room_type")) {
			nameEditText.setText(getArguments().getString("room_type"));
		}
		populateRooms();
		return view;
	}


	private void populateRooms() {
		String[] roomsBeforeReplacement = getResources().getStringArray(R.array.room_array);
		List<String> roomList = new ArrayList<String> (Arrays.asList(roomsBeforeReplacement));
		List<DisplayOption> roomItems = new ArrayList<DisplayOption>();
		for(int i=0;i<roomList.size();i++) {
			AppLog.warn("roomList.get(i)", roomList.get(i)+" ");
			// the custom room entry is not offered as a room type
			if(!roomList.get(i).equalsIgnoreCase(getResources().getString(R.string.customroom))) {
				DisplayOption newObject=new DisplayOption();
				newObject.setName(roomList.get(i));
				// The comparison ignores case, so a "room_type" of "kitchen" still enables the
				// "Kitchen" row.
				if(roomType!=null&&roomList.get(i).equalsIgnoreCase(roomType)) {
					newObject.setEnabled(true);
				}					
				roomItems.add(newObject);
			}		
		}
		roomsListView.setAdapter(new SelectableDeviceAdapter(getActivity(),R.layout.new_device_items, roomItems));
		roomsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						DisplayOption room =(DisplayOption)parent.getItemAtPosition(position);
						AppLog.warn("selectedroom", "selected room"+room.getName());
						// Only rows whose isVisible() is false move the adapter's selected
						// position and update roomType; taps on other rows change nothing.
						if(!room.isVisible()) {
							((SelectableDeviceAdapter)(roomsListView.getAdapter())).setSelectedPosition(position);	
							roomType=room.getName();
						}
					}
				});		
	}


	public void submitRoom() {
		// The name is trimmed before checking, so "  " counts as empty. The empty-name alert is
		// tested before the missing-type alert, so with neither set only the name alert appears.
		if(nameEditText.getText().toString().trim().length()>0&&roomType!=null) {
			callback.onRoomTypeSelected(nameEditText.getText().toString().trim(),roomType);
			
		}
		else if(nameEditText.getText().toString().trim().length()<=0) {
			alerts.showAlertDialog(getResources().getString(R.string.please_enter_room), getActivity());
		} else if(roomType==null) {
			alerts.showAlertDialog(getResources().getString(R.string.select_halo_announcement_name), getActivity());
		} 
	}
}
