/*
 * Robolectric tests check that the app boots through its manifest to PreviewActivity. They also
 * check that the user and message stores open files written under schema version 1.
 */
package com.veldalin;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.veldalin.changeim.R;
import com.veldalin.database.MessageDB;
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmMessageUtils;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.global.AppApplication;
import com.veldalin.login.activity.PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppBootTest {

    @Test
    public void bootsThroughTheManifestToTheSplash() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        // reset runs before launch so singletons left by earlier tests do not carry into this one.
        AppDriver.reset();
        Activity activity = AppDriver.launch();
        assertTrue(activity instanceof PreviewActivity);
        // Checks that the splash layout was inflated, not only the activity class.
        assertNotNull(activity.findViewById(R.id.cv_wchar));
    }

    @Test
    public void opensStoresWrittenUnderAnotherSchemaVersion() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        // Each store file is JSON with a schemaVersion and one table per entity class, keyed by
        // the fully qualified class name.
        Files.write(new File(dir, RealmUserUtils.UserName).toPath(), ("{\"schemaVersion\":1,\"tables\":{\""
                + UserDB.class.getName() + "\":[{\"user_id\":\"u1\"}]}}").getBytes());
        Files.write(new File(dir, RealmMessageUtils.MessageName).toPath(), ("{\"schemaVersion\":1,\"tables\":{\""
                + MessageDB.class.getName() + "\":[{\"id\":\"m1\",\"userId\":\"u1\"}]}}").getBytes());
        // Only getFilesDir is overridden, so both store classes read the temp directory while
        // everything else comes from the test application.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        assertNotNull(new RealmUserUtils(context).findUserByID("u1"));
        // Message m1 belongs to u1, so exactly one message is read back.
        assertEquals(1, new RealmMessageUtils(context).readMessage("u1").size());
    }
}
