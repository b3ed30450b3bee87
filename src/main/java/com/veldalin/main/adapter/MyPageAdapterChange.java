/*
 * Listens to ViewPager page changes, lets the parent class keep the TabLayout in sync, and
 * restyles a custom header for the selected page. onPageSelected reports the position to
 * MainActivity and then branches on it. Page 0 highlights live and joins the chat room, and page 1
 * highlights square and leaves it. Any other page highlights msg, slides the card view down out of
 * sight and leaves the chat room. The context must be a MainActivity, because it is cast on every
 * selection.
 */
package com.veldalin.main.adapter;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldalin.changeim.R;
import com.veldalin.main.MainActivity;

public class MyPageAdapterChange extends TabLayout.TabLayoutOnPageChangeListener {

    private Context context;
    /**
     * The selected page's label is set to gunmetal and the other labels to five_gunmetal.
     */
    private TextView square, msg, chooseSex,live;
    private View squareVi, msgVi;
    private CardView cardView;
    private RelativeLayout boringRl;

    /**
     * Any Context other than a MainActivity causes a ClassCastException on the first page
     * selection.
     */
    public MyPageAdapterChange(Context context, TabLayout tabLayout, TextView square,
                               View squareVi, TextView live, TextView msg,
                               View msgVi, CardView cardView, TextView chooseSex, RelativeLayout boringRl) {
        super(tabLayout);
        this.square = square;
        this.msg = msg;
        this.context = context;
        this.squareVi = squareVi;
        this.msgVi = msgVi;
        this.cardView = cardView;
        this.chooseSex = chooseSex;
        this.live = live;
        this.boringRl = boringRl;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The parent call runs first, so the tab indicator updates before the custom header
        // changes.
        super.onPageSelected(position);
        ((MainActivity) context).setCurrentPos(position);
        if (position == 1) {
            // Animating translationY back to 0 brings the card back if another page had slid it
            // away.
            cardView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2.0f)).start();
            square.setTextColor(context.getResources().getColor(R.color.gunmetal));
            msg.setTextColor(context.getResources().getColor(R.color.five_gunmetal));
            live.setTextColor(context.getResources().getColor(R.color.five_gunmetal));
            // squareVi is hidden on page 1 and msgVi on every other page, and neither is made
            // visible again here.
            squareVi.setVisibility(View.GONE);
            chooseSex.setVisibility(View.VISIBLE);
            // boringRl is shown only on page 0.
            boringRl.setVisibility(View.GONE);
            ((MainActivity) context).logoutChatRoom();
        } else if(position == 0 ){
            cardView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2.0f)).start();
            msg.setTextColor(context.getResources().getColor(R.color.five_gunmetal));
            square.setTextColor(context.getResources().getColor(R.color.five_gunmetal));
            live.setTextColor(context.getResources().getColor(R.color.gunmetal));
            msgVi.setVisibility(View.GONE);
            chooseSex.setVisibility(View.GONE);
            boringRl.setVisibility(View.VISIBLE);
            ((MainActivity) context).joinChatRoom();
        } else {
            // Moving the card down by its own height puts it fully below its laid-out spot. If
            // getHeight is still 0 before layout, the card does not move.
            cardView.animate().translationY(cardView.getHeight()).setInterpolator(new AccelerateInterpolator(2.0f)).start();
            msg.setTextColor(context.getResources().getColor(R.color.gunmetal));
            square.setTextColor(context.getResources().getColor(R.color.five_gunmetal));
            live.setTextColor(context.getResources().getColor(R.color.five_gunmetal));
            msgVi.setVisibility(View.GONE);
            // boringRl is left alone here, so it keeps whatever visibility page 0 or page 1 last
            // set.
            chooseSex.setVisibility(View.GONE);
            ((MainActivity) context).logoutChatRoom();
        }
    }
}
