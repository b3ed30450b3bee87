package com.veldalin.tool;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.veldalin.changeim.R;

public class PlayShorkUtils {

    /**
     * 播放自己的提示音
     *
     */
    public static void playSound(Context context) {
        Log.d("mytest", "播放自己的提示音");
        // In this URI form the segment after the package is read as a resource id.
        String uriStr = "android.resource://" + context.getPackageName() + "/" + R.raw.send_sound;
        Uri mUri = Uri.parse(uriStr);
        Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), mUri);
        r.play();

    }

    /**
     * 震动
     *
     */
    public static void shock(Context context) {
        ((Vibrator) context.getSystemService(context.VIBRATOR_SERVICE)).vibrate(1000);
    }
}
