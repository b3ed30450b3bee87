package com.veldalin.main.modle;

/**
 * One live chat room; room_id is its IM chat-room id.
 */
public class Room {
    private String room_id;

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }
}
