/*
 * Callback for a chosen room name and type; UpdateRoom implements it.
 */
package com.sysaLor.halo.RoomRelated;

public interface RoomTypeListener {
    void onRoomTypeSelected(String roomName,String roomType);
}
