package com.veldalin.mine.presenter;

import android.os.Bundle;

import com.veldalin.base.BasePresenter;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.mine.fragment.SquareChatFragment;
import com.veldalin.mine.model.ExpMsg;
import com.veldalin.mine.model.MineModel;

import java.util.List;

public class SquareChatPresenter extends BasePresenter<SquareChatFragment>{
    @Override
    protected void onCreate(SquareChatFragment view, Bundle savedState) {
        super.onCreate(view, savedState);
    }

    @Override
    protected void onCreateView(SquareChatFragment view) {
        super.onCreateView(view);
    }

    /**
     * A non-empty list goes to the view's afterGetMsgList; an empty one only decides whether to
     * show the guide. A null isHint would throw when unboxed.
     */
    public void getMsgList(String ts,Boolean isHint) {
        add(MineModel.getMsgList(ts).subscribe(new ServiceResponse<List<ExpMsg>>() {
            @Override
            public void onNext(List<ExpMsg> expMsgs) {
                // Only an empty result triggers the guide
                if (expMsgs != null && (expMsgs.size() == 0)){
                    if(isHint){
                        getView().guide();
                    }
                } else if (expMsgs != null) {
                    getView().afterGetMsgList(expMsgs);
                }
            }
        }));
    }
}
