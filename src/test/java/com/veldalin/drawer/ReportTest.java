/*
 * Drives ReportActivity against the stub server for another user's picture. Submitting with no
 * reason chosen shows a toast and leaves the screen open. After two clicks on the four-entry
 * reason list, one report is sent. It carries only the last-clicked reason, plus the target user,
 * host id, host type and the signed-in user.
 */
package com.veldalin.drawer;

import android.widget.ListView;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.main.MainActivity;
import com.veldalin.mine.activity.ReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubserver.ServerState;

import static com.veldalin.drawer.DrawerTest.click;
import static com.veldalin.drawer.DrawerTest.toasted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ReportActivity, started as the square does for another user's picture. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void reportSendsTheChosenReasonOnlyOnceOneIsChosen() throws Exception {
        ServerState server = AppDriver.reset();
        String me = AppDriver.signIn(server, "ann", "Ann", 2);
        String bob = server.createUser("bob", "password1", "Bob", 1);
        MainActivity main = DrawerTest.start();
        // The host type goes in as the int 2 but is expected back on the server as the string "2".
        ReportActivity.startActivity(main, bob, "77", 2);
        ReportActivity report = (ReportActivity) AppDriver.next(main);

        click(report.findViewById(R.id.bt_submit));
        assertTrue(toasted("你还未选择"));
        assertFalse(report.isFinishing());

        ListView reasons = report.findViewById(R.id.lv_report);
        assertEquals(4, reasons.getCount());
        // Clicking item 0 and then item 2 shows that a later click replaces an earlier one. Only
        // report3's text, the third entry, is expected in reasons.
        shadowOf(reasons).performItemClick(0);
        shadowOf(reasons).performItemClick(2);
        AppDriver.idle(100);
        click(report.findViewById(R.id.bt_submit));
        // Polling until the activity finishes makes sure the server's report list is read only
        // after the send has completed.
        AppDriver.waitFor(report::isFinishing);
        assertTrue(toasted(report.getString(R.string.success_report)));
        assertEquals(1, server.reports.size());
        Map<String, Object> sent = server.reports.get(0);
        assertEquals(report.getString(R.string.report3), sent.get("reasons"));
        assertEquals(bob, sent.get("target_id"));
        assertEquals("77", sent.get("host_id"));
        assertEquals("2", sent.get("host_type"));
        assertEquals(me, sent.get("user_id"));
    }
}
