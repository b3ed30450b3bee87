/*
 * Supplies a relative download path: a fixed folder name joined to Environment.DIRECTORY_DOWNLOADS
 * with the platform separator, giving for example name/Download.
 */
package com.veldalin.tool;

import android.os.Environment;

import java.io.File;

public class FileSaveHelp {
    private String defaultPath = "TuYou" + File.separator + Environment.DIRECTORY_DOWNLOADS;

    public String getFileDownloadPath() {
        return defaultPath;
    }
}
