/*
 * Shares one picture from PicViewActivity through ShareDialog's WeChat chat, Moments, QQ and
 * cancel entries. Setup resets the stub server and signs in. It also empties the static SHARED
 * lists of WXAPIFactory and Tencent, so their sizes count only this test's shares. The picture is
 * a plain red 200-pixel PNG uploaded to the image host. Native graphics mode makes getPixel return
 * really drawn pixels, so a mark over the red can be detected.
 */
package com.veldalin.drawer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.widget.ImageView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.main.MainActivity;
import com.veldalin.mine.activity.PicViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.ServerState;

import static com.veldalin.drawer.DrawerTest.click;
import static com.veldalin.drawer.DrawerTest.toasted;
import static org.junit.Assert.*;

/** ShareDialog through the WeChat and QQ stand-ins; real pixels, to see the stamp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * Opaque red in ARGB; the uploaded picture is filled with it, so any other pixel in the
     * scanned corner means something was drawn over it.
     */
    static final int RED = 0xffff0000;
    ServerState server;
    String me;
    MainActivity main;

    @Before
    public void signedIn() throws Exception {
        server = AppDriver.reset();
        me = AppDriver.signIn(server, "ann", "Ann", 2);
        WXAPIFactory.SHARED.clear();
        Tencent.SHARED.clear();
        main = DrawerTest.start();
    }

    /** Puts a file on the image host; answers its URL. */
    String host(String key, byte[] bytes) {
        // Uploads with a fresh token for the signed-in user; the URL depends only on IMAGE_HOST
        // and the key.
        server.upload(server.newQnToken(server.user(me)), key, bytes);
        return ServerState.IMAGE_HOST + key;
    }

    /** Opens the viewer as a private chat does, for the picture at url. */
    static PicViewActivity viewer(MainActivity main, String url) throws Exception {
        // The extras give a from of 1 and a 10x10 thumbnail rect and size with CENTER_CROP. The
        // 500 ms idle lets work started on opening run before the viewer is returned.
        Intent intent = new Intent(main, PicViewActivity.class).putExtra("image", url).putExtra("from", 1)
                .putExtra("rect", new Rect(0, 0, 10, 10)).putExtra("thumbSize", new Point(10, 10))
                .putExtra("scaleType", ImageView.ScaleType.CENTER_CROP);
        PicViewActivity viewer = (PicViewActivity) AppDriver.start(intent);
        AppDriver.idle(500);
        return viewer;
    }

    /**
     * Clicks the viewer's share button, asserts the newest dialog is showing, then clicks the
     * given entry. It returns that dialog so callers can check whether it closed.
     */
    Dialog choose(PicViewActivity viewer, int entry) {
        click(viewer.findViewById(R.id.share));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.findViewById(entry));
        return dialog;
    }

    /** True when the bitmap's QR corner is no longer plain red. */
    static boolean stamped(Bitmap bitmap) {
        // Scans one row through a square a fifth of the shorter side wide, inset from the right
        // and bottom by an eighth of that square. For 200x200, size is 40 and margin 5, so x runs
        // 155 to 194 at y 175.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 5, margin = size / 8;
        for (int x = bitmap.getWidth() - margin - size; x < bitmap.getWidth() - margin; x++) {
            if (bitmap.getPixel(x, bitmap.getHeight() - margin - size / 2) != RED) return true;
        }
        return false;
    }

    @Test
    public void sharesAStampedPictureToWechatChatMomentsAndQq() throws Exception {
        PicViewActivity viewer = viewer(main, host("red.png", DrawerTest.png(RED, 200)));
        Dialog dialog = choose(viewer, R.id.ll_share_wchar);
        assertFalse(dialog.isShowing());
        // The request lands after the click returns, so the test polls. A width of 200 shows the
        // bitmap was sent at its full size.
        AppDriver.waitFor(() -> WXAPIFactory.SHARED.size() == 1);
        SendMessageToWX.Req chat = WXAPIFactory.SHARED.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        Bitmap sent = ((WXImageObject) chat.message.mediaObject).bitmap;
        assertEquals(200, sent.getWidth());
        assertTrue(stamped(sent));

        choose(viewer, R.id.ll_share_friend);
        AppDriver.waitFor(() -> WXAPIFactory.SHARED.size() == 2);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.SHARED.get(1).scene);
        assertTrue(stamped(((WXImageObject) WXAPIFactory.SHARED.get(1).message.mediaObject).bitmap));

        choose(viewer, R.id.ll_share_qq);
        AppDriver.waitFor(() -> Tencent.SHARED.size() == 1);
        // QQ gets a path rather than a bitmap: the picture is written into the tuyo folder on
        // external storage, and the file must be non-empty.
        File saved = new File(Tencent.SHARED.get(0).getString("imageLocalUrl"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "tuyo"), saved.getParentFile());
        assertTrue(saved.length() > 0);
        assertEquals(5, Tencent.SHARED.get(0).getInt("req_type"));
        AppDriver.idle(100);
        assertTrue(toasted("分享成功"));


        // Cancel closes the dialog without sharing; after 500 ms the three earlier requests are
        // still the only ones.
        dialog = choose(viewer, R.id.tv_cancle);
        assertFalse(dialog.isShowing());
        AppDriver.idle(500);
        assertEquals(3, WXAPIFactory.SHARED.size() + Tencent.SHARED.size());
    }
}
