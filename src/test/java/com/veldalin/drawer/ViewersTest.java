/*
 * Covers three screens against the stub server. Saving from PicViewActivity asks for storage
 * permission, toasts on denial and, once granted, writes the exact downloaded bytes under
 * TuYou/Download. Sharing a GIF through ShareDialog sends WeChat chat an emoji file copied into
 * tuyo, and Moments a web page link. The picker's ImageViewActivity pager titles itself
 * position/count and finishes on Up.
 */
package com.veldalin.drawer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXEmojiObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.gallery.ImageViewActivity;
import com.veldalin.gallery.engine.ImageLoaderEngine;
import com.veldalin.main.MainActivity;
import com.veldalin.mine.activity.PicViewActivity;
import com.veldalin.view.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import stubserver.ServerState;

import static com.veldalin.drawer.DrawerTest.click;
import static com.veldalin.drawer.DrawerTest.toasted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Saving a picture from PicViewActivity, GIF shares, and the picker's preview pager. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    @Test
    public void downloadSavesUnderTheDownloadFolderOnlyWithPermission() throws Exception {
        ServerState server = AppDriver.reset();
        String me = AppDriver.signIn(server, "ann", "Ann", 2);
        byte[] bytes = DrawerTest.png(0xff00ff00, 16);
        server.upload(server.newQnToken(server.user(me)), "green.png", bytes);
        MainActivity main = DrawerTest.start();
        PicViewActivity viewer = ShareTest.viewer(main, ServerState.IMAGE_HOST + "green.png");

        click(viewer.findViewById(R.id.download));
        // The requested permission is read back rather than named. The denial is delivered by
        // calling onRequestPermissionsResult directly with that request's code.
        String asked = shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0];
        viewer.onRequestPermissionsResult(shadowOf(viewer).getLastRequestedPermission().requestCode,
                new String[]{asked}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(toasted("没有权限，不能下载"));

        // With the permission granted first, the second click goes straight to saving. The saved
        // path is the toast text after its prefix.
        shadowOf(viewer.getApplication()).grantPermissions(asked);
        click(viewer.findViewById(R.id.download));
        AppDriver.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存到:"));
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("图片已保存到:".length()));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "TuYou/Download"), saved.getParentFile());
        // Equal bytes show the file is the uploaded PNG as served, not re-encoded.
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadAsksForWriteAccessWhenOnlyReadIsGranted() throws Exception {
        ServerState server = AppDriver.reset();
        AppDriver.signIn(server, "ann", "Ann", 2);
        MainActivity main = DrawerTest.start();
        PicViewActivity viewer = ShareTest.viewer(main, ServerState.IMAGE_HOST + "green.png");
        // Granting read alone still leads to a request for write access, so read permission is not
        // enough to save.
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(viewer.findViewById(R.id.download));
        assertNotNull(shadowOf(viewer).getLastRequestedPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pickerPreviewPagesWithTitlesAndUpCloses() throws Exception {
        ServerState server = AppDriver.reset();
        AppDriver.signIn(server, "ann", "Ann", 2);
        MainActivity main = DrawerTest.start();
        ArrayList<Uri> picked = new ArrayList<>();
        // Writes three 8-pixel PNGs into the cache, coloured 0xff000000 plus 0, 1 and 2, and
        // passes them as file Uris.
        for (int i = 0; i < 3; i++) {
            File file = new File(main.getCacheDir(), i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(DrawerTest.png(0xff000000 + i, 8));
            }
            picked.add(Uri.fromFile(file));
        }
        // Starting at index 1 gives the title 2/3, a one-based position over the list size. Paging
        // to index 2 gives 3/3 once the 300 ms idle lets the pager settle.
        ImageViewActivity.startActivity(main, picked, 1, new ImageLoaderEngine());
        AppCompatActivity preview = (AppCompatActivity) AppDriver.next(main);
        assertEquals("2/3", preview.getSupportActionBar().getTitle().toString());
        ((ViewPager) preview.findViewById(R.id.viewPager)).setCurrentItem(2);
        AppDriver.idle(300);
        assertEquals("3/3", preview.getSupportActionBar().getTitle().toString());
        // Delivering android.R.id.home straight to onOptionsItemSelected, with no real menu, is
        // enough to finish the preview.
        preview.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aGifGoesToWechatChatAsAFileAndToMomentsAsALink() throws Exception {
        ServerState server = AppDriver.reset();
        String me = AppDriver.signIn(server, "ann", "Ann", 2);
        WXAPIFactory.SHARED.clear();
        MainActivity main = DrawerTest.start();
        // Flag 0 is Base64.DEFAULT; the decoded bytes are uploaded under a .gif key.
        byte[] bytes = Base64.decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==", 0);
        server.upload(server.newQnToken(server.user(me)), "dance.gif", bytes);
        String gif = ServerState.IMAGE_HOST + "dance.gif";
        // The callback fails the test if it is ever called, so neither share may go through it.
        ShareDialog dialog = new ShareDialog(main, url -> fail());
        dialog.setUrl(gif, "Ann", true, me, 0);
        dialog.show();
        click(dialog.findViewById(R.id.ll_share_wchar));
        AppDriver.waitFor(() -> WXAPIFactory.SHARED.size() == 1);
        // Chat gets a WXEmojiObject whose path is the GIF copied byte for byte to tuyo/dance.gif
        // under external storage.
        File file = new File(((WXEmojiObject) WXAPIFactory.SHARED.get(0).message.mediaObject).emojiPath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "tuyo/dance.gif"), file);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        // The dialog is shown again because choosing an entry closed it.
        dialog.show();
        click(dialog.findViewById(R.id.ll_share_friend));
        AppDriver.waitFor(() -> WXAPIFactory.SHARED.size() == 2);
        SendMessageToWX.Req moments = WXAPIFactory.SHARED.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        // Moments gets a web page link, built from the user id and the uploaded key, instead of a
        // file.
        assertEquals("https://exp.app-host.example/pic_share/" + me + "/dance.gif",
                ((WXWebpageObject) moments.message.mediaObject).webpageUrl);
    }
}
