package com.veldalin.live.presenter;

import com.veldalin.base.BasePresenter;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.live.fragment.LiveFragment;
import com.veldalin.main.modle.Room;
import com.veldalin.mine.model.MineModel;

import java.util.List;

/**
 * Presenter for LiveFragment: finds the live chat room to join.
 */
public class LivePresenter extends BasePresenter<LiveFragment> {

    /**
     * Fetches the rooms and hands the first one to the view, which joins it when isJoinChatRoom
     * is true. With no room the view is not called, so a join that found no room does not ask
     * again at once.
     */
    public void getChatRoomList(boolean isJoinChatRoom) {
        add(MineModel.getChatRoom().subscribe(new ServiceResponse<List<Room>>() {
            @Override
            public void onNext(List<Room> rooms) {
                if (rooms != null && !rooms.isEmpty()) {
                    getView().afterGetChatRoom(rooms.get(0), isJoinChatRoom);
                }
            }
        }));
    }
}
