/*
 * Shows a short, self-clearing feed of name and content lines inside an inflated no-scroll list.
 * setNameAndContent appends an entry stamped with its creation time and keeps at most two. It also
 * schedules a check that removes the oldest entry once it is old enough, and the list hides when
 * it empties. Taps on names reach the caller through the adapter, which setChatRoomCallBack
 * configures.
 */
package com.veldalin.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.veldalin.changeim.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatRoomShowLayout extends RelativeLayout{
    private final int WRAP_WIDTH = 100;
    private final int WRAP_HEIGHT = 72;

    private NoScrollListView lvShow;
    private ShowAdapter mShowAdapter;
    private List<AnimalBean> showList;
    private Context mContext;
    public void setChatRoomCallBack(ChatRoomCallBack chatRoomCallBack){
        mShowAdapter.setChatRoomCallBack(chatRoomCallBack);
    }

    public ChatRoomShowLayout(Context context) {
        this(context,null);
    }

    public ChatRoomShowLayout(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ChatRoomShowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.item_chatroom_show, this);
        mContext = context;
        lvShow = (NoScrollListView)findViewById(R.id.lv_show);
        showList = new ArrayList<>();
        mShowAdapter = new ShowAdapter(context,showList);
        lvShow.setAdapter(mShowAdapter);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setNameAndContent(String uid,String name, String content){
        AnimalBean each = new AnimalBean(uid,name,content);
        // Reveals the list on the first entry; the delayed check hides it again when the last
        // entry goes.
        if (showList.size() == 0){
            lvShow.setVisibility(VISIBLE);
        }
        showList.add(each);
        // With two entries showing, a third makes the size 3 and the oldest is dropped at once, so
        // the size stays 2.
        if (showList.size() > 2){
            showList.remove(0);
        }
        mShowAdapter.notifyDataSetChanged();

        // Drop the oldest entry once it has been shown long enough
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's looper, so this has to run on a thread that
        // has one, normally the UI thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showList.size() < 3 && showList.size() > 0){
                    Long now = new Date().getTime();
                    // Each check runs 4000 ms after its entry and removes only the current oldest
                    // entry, and only if it is at least 3800 ms old. Example: A arrives at 0, B at
                    // 1000, and C at 2000 evicts A. A's check at 4000 sees B aged 3000 and keeps
                    // it, and B's check at 5000 removes B.
                    if (now - showList.get(0).nowTime >= 3800) {
                        showList.remove(0);
                        mShowAdapter.notifyDataSetChanged();
                        if (showList.size() == 0){
                            lvShow.setVisibility(GONE);
                        }
                    }
                }
            }
        },4000);
    }

    public class AnimalBean{
        public String uid;
        public String name;
        public String content;
        /**
         * Creation time in epoch milliseconds, compared by the delayed removal check.
         */
        public Long nowTime;

        public AnimalBean(String uid,String name,String content){
            this.uid=uid;
            this.name=name;
            this.content=content;
            this.nowTime = new Date().getTime();
        }
    }

    public interface ChatRoomCallBack{
        /**
         * Receives the uid bound to the tapped name.
         */
        void clickName(String uid);
    }
}
