/*
 * Offers the room_array names as choices for re-assigning a room, shows the room's current display
 * name and leaves that name out of the list. onCreate resolves the current name by matching the
 * "roomId" argument against the "room_list_pref" records parsed through HaloUtils, and
 * onCreateView shows it and builds the list. A list tap either sends the custom entry straight to
 * the hosting RoomTypeListener or stores the picked name in selectedRoom, unless the home given by
 * the "homeParentId" argument already has a room with that name. submitSelection, called from
 * outside, forwards selectedRoom or shows an alert.
 */
package com.sysaLor.halo.RoomRelated;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.adapter.SelectableDeviceAdapter;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.DisplayOption;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class SelectRoomFragment extends Fragment {
	ListView roomsListView;
	RoomTypeListener  callback;
	/**
	 * Room name to submit: preset to the current room's display name in onCreate, overwritten by
	 * an accepted tap, and cleared to null when the tapped name is already used in the same home.
	 */
	String selectedRoom=null;
	TextView currentRoomName;
	PreferenceStore prefsHelper;
	HaloUtils alerts;
	DeviceDetails roomStore;
	String[] roomNames;
	List<String> roomNameList=new ArrayList<String>();
	List<DisplayOption> roomItems;
	/**
	 * Records whether the latest tap clashed with a stored room of the same home; it is reset to
	 * false at the start of every tap.
	 */
	private boolean matchedParentRoom=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callback=(RoomTypeListener) getActivity();
		roomStore=new DeviceDetails();
		prefsHelper=new PreferenceStore(getActivity());
		alerts=new HaloUtils(getActivity());	
		Bundle intent=getArguments();
		if(intent!=null&&intent.containsKey("roomId")) {
			List<DeviceDetails> roomListPref =new ArrayList<DeviceDetails>(alerts.parseHomeList("room_list_pref",getActivity()));
			AppLog.info("roomListPref.size()", roomListPref.size()+" ");
			for(int i=0;i<roomListPref.size();i++) {
				DeviceDetails obj=roomListPref.get(i);
				// The first stored room whose room name equals roomId, ignoring case, wins; with
				// no match selectedRoom stays null.
				if(obj.getRoomName().equalsIgnoreCase(intent.getString("roomId"))) {
					selectedRoom=obj.getDisplayName();
					AppLog.warn("selectedRoomGlobal", selectedRoom+" ");
					break;
				}
			}
		}
		AppLog.warn(getClass().getName(), "onCreate");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_room_fragment, null);	

		roomsListView =(ListView)view.findViewById(R.id.rooms_list_view);
		currentRoomName=(TextView)view.findViewById(R.id.current_room_name);
		currentRoomName.setText(selectedRoom);
		populateRooms();
		return view;
	}


	private void populateRooms() {
		roomNames = getResources().getStringArray(R.array.room_array);
		roomNameList=new ArrayList<String> (Arrays.asList(roomNames));
		if(selectedRoom!=null) {
			// Inserts the current name just before the last array entry, so the array must hold at
			// least one entry or index -1 throws. With [Kitchen, Bedroom, Custom] and Office
			// current, the list becomes [Kitchen, Bedroom, Office, Custom].
			roomNameList.add(roomNameList.size()-1, selectedRoom);
		}
		// The LinkedHashSet drops exact repeats and keeps first-seen order, so if Kitchen is
		// current the inserted copy is dropped and [Kitchen, Bedroom, Custom] remains.
		LinkedHashSet<String> hashSet = new LinkedHashSet<String>(roomNameList);
		roomNameList =new  ArrayList<String>(hashSet);
		AppLog.warn("roomList size", roomNameList.size()+" ");
		roomItems =new ArrayList<DisplayOption>();
		for(int i=0;i<roomNameList.size();i++) {
			DisplayOption newObject=new DisplayOption();
			newObject.setName(roomNameList.get(i));
			AppLog.warn("roomList.get(i)", roomNameList.get(i)+" ");
			// Only the custom entry is marked visible; the click listener uses this flag to tell
			// the custom choice apart from ordinary rooms.
			if((roomNameList.get(i)).equalsIgnoreCase(getResources().getString(R.string.customroom))) {
				newObject.setVisible(true);
			}
			else {
				newObject.setVisible(false);
			}

			roomItems.add(newObject);
			// the current room is left out of the choices
			if(selectedRoom!=null&&(roomNameList.get(i)).equalsIgnoreCase(selectedRoom)) {
				roomItems.remove(roomItems.size()-1);
			}
		}

		roomsListView.setAdapter(new SelectableDeviceAdapter(getActivity(),R.layout.new_device_items, roomItems));

		roomsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DisplayOption room =(DisplayOption) parent.getItemAtPosition(position);
				AppLog.warn("selectedroom", "selected room"+room.getName());
				matchedParentRoom=false;
				if(!room.isVisible()) {
					((SelectableDeviceAdapter)(roomsListView.getAdapter())).setSelectedPosition(position);
					// Stored rooms are parsed again on each tap. getArguments() is read for every
					// stored room, so arguments must be set whenever the stored list is not empty.
					List<DeviceDetails> roomListPref =new ArrayList<DeviceDetails>(alerts.parseHomeList("room_list_pref",getActivity()));
					// a room of the same name under the same home cannot be chosen
					for(int i=0;i<roomListPref.size();i++) {
						DeviceDetails obj=roomListPref.get(i);
						AppLog.info("parent id ", obj.getOwnerName()+" intent "+getArguments().getString("homeParentId"));
						if(obj.getOwnerName().equalsIgnoreCase(getArguments().getString("homeParentId"))&&obj.getDisplayName().equalsIgnoreCase(room.getName())) {
							AppLog.info("room name selected", obj.getDisplayName()+" room name selected "+room.getName());
							selectedRoom=null;
							matchedParentRoom=true;
							break;
						}
					}
					// After a clash selectedRoom stays null, so a later submitSelection shows the
					// alert even though the row is highlighted.
					if(!matchedParentRoom) {
					selectedRoom=room.getName();
				}}
				else {
					// The custom entry skips selection and the duplicate check, and notifies the
					// listener at once with "Custom" as both values.
					callback.onRoomTypeSelected("Custom", "Custom");
				}
			}
		});
	}

	public void submitSelection() {
		// Without any tap this forwards the current room name set in onCreate; the same name is
		// passed as both listener arguments.
		if(selectedRoom!=null) {
			callback.onRoomTypeSelected(selectedRoom, selectedRoom);
		} else {
			alerts.showAlertDialog(getResources().getString(R.string.pease_select_room), getActivity());
		}
	}

}
