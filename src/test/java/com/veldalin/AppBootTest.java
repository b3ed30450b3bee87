package com.veldalin;

import android.app.Activity;

import com.veldalin.changeim.R;
import com.veldalin.global.AppApplication;
import com.veldalin.login.activity.PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppBootTest {

    @Test
    public void bootsThroughTheManifestToTheSplash() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        AppDriver.reset();
        Activity activity = AppDriver.launch();
        assertTrue(activity instanceof PreviewActivity);
        assertNotNull(activity.findViewById(R.id.cv_wchar));
    }
}
