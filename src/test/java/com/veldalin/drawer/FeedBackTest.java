/*
 * Tests of the feedback screen opened from the drawer: the send button's state and colour follow
 * the input, a sent message shows in the list and reaches the stub server under the device's
 * registration id, a developer reply appears after a refresh, and the conversation is still there
 * when the screen is opened again. open clicks the drawer's feedback entry and answers the
 * activity it starts.
 */
package com.veldalin.drawer;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.message.UmengRegistrar;
import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.main.MainActivity;
import com.veldalin.mine.activity.FeedBackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubserver.ServerState;

import static com.veldalin.drawer.DrawerTest.click;
import static org.junit.Assert.*;

/** FeedBackActivity from the drawer, on the Umeng feedback stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

    static FeedBackActivity open(MainActivity main) throws Exception {
        click(DrawerTest.drawer(main).findViewById(R.id.tv_feedBack));
        return (FeedBackActivity) AppDriver.next(main);
    }

    @Test
    public void sendLightsWithTextAndRepliesStayAcrossVisits() throws Exception {
        ServerState server = AppDriver.reset();
        AppDriver.signIn(server, "ann", "Ann", 2);
        MainActivity main = DrawerTest.start();
        FeedBackActivity feedback = open(main);
        EditText input = feedback.findViewById(R.id.comment);
        TextView send = feedback.findViewById(R.id.send);
        input.setText("图片加载太慢");
        // With text in the input, send is clickable and uses eight_seven_color; once the input is
        // empty it turns unclickable and five_four_color.
        assertTrue(send.isClickable());
        assertEquals(feedback.getResources().getColor(R.color.eight_seven_color), send.getCurrentTextColor());
        input.setText("");
        assertFalse(send.isClickable());
        assertEquals(feedback.getResources().getColor(R.color.five_four_color), send.getCurrentTextColor());

        input.setText("图片加载太慢");
        click(send);
        AppDriver.idle(500);
        RecyclerView replies = feedback.findViewById(R.id.recycleView);
        // Sending clears the input and adds the message to the list at once.
        assertEquals("", input.getText().toString());
        assertTrue(AppDriver.texts(replies).contains("图片加载太慢"));

        // The server keeps the conversation under this id, so the test reads and answers it with
        // the same id.
        String device = UmengRegistrar.getRegistrationId(feedback);
        AppDriver.waitFor(() -> server.feedbackReplies(device).size() == 1);
        server.addDevReply(device, "谢谢，我们会改进");

        SwipeRefreshLayout pull = feedback.findViewById(R.id.swipeRefreshLayout);
        // Set on first, as a real pull would be, so the check below shows the activity turns it
        // off after the reply loads.
        pull.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AppDriver.waitFor(() -> AppDriver.texts(replies).contains("谢谢，我们会改进"));
        assertFalse(pull.isRefreshing());

        feedback.finish();
        // A fresh start and a new visit must still show the message sent earlier.
        FeedBackActivity again = open(DrawerTest.start());
        AppDriver.idle(500);
        assertTrue(AppDriver.texts(again.findViewById(R.id.recycleView)).contains("图片加载太慢"));
    }
}
