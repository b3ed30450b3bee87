/*
 * Response wrapper for the messages endpoint; MineModel.getMsgList passes on only its list.
 */
package com.veldalin.mine.model;

import java.util.List;

public class MsgList {
    private List<ExpMsg> msg_list;

    public List<ExpMsg> getMsg_list() {
        return msg_list;
    }

    public void setMsg_list(List<ExpMsg> msg_list) {
        this.msg_list = msg_list;
    }

}
