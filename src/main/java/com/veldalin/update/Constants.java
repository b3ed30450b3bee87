/*
 * Shared settings for the update check: the version-file address, log tag, display-type codes and
 * JSON keys of a version response.
 */
package com.veldalin.update;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Constants {

    /**
     * The query suffix is fixed once at class load, and "hh" is the 12-hour hour.
     */
    static final String UPDATE_URL
            = "https://apk-ver.app-host.example/exp-ver.json?v="
            + new SimpleDateFormat("yyyy-MM-dd-hh").format(new Date());

    static final String TAG = "UpdateChecker";
    static final int TYPE_DIALOG = 1;
    static final int TYPE_NOTIFICATION = 2;

    static final String APK_VERSION_CODE = "versionCode";
    static final String APK_DOWNLOAD_URL = "url";
    static final String APK_UPDATE_CONTENT = "updateMessage";
    static final String APK_FORCE = "force";
}
