package com.veldalin.main.modle;

import java.util.List;

/**
 * The live rooms response; MineModel.getChatRoom passes on only room_list.
 */
public class RoomList {
    private List<Room> room_list;

    public List<Room> getRoom_list() {
        return room_list;
    }

    public void setRoom_list(List<Room> room_list) {
        this.room_list = room_list;
    }
}
