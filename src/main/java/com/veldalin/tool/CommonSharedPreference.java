/*
 * Central store for app settings and small cached values in one private SharedPreferences file
 * named "sf". The file is opened lazily from the AppApplication instance and cached in a static
 * field. Each key has a save method and a get method. Each save method writes through commit,
 * which blocks until the write reaches disk. Each get method has its own default for an absent
 * key. cleanSharedPreference deletes the files in the app's shared_prefs directory instead of
 * editing keys.
 */
package com.veldalin.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldalin.global.AppApplication;

import java.io.File;

public class CommonSharedPreference {
    /**
     * Public and mutable; it stays null until getShare_pf first runs, so direct reads before then
     * see null.
     */
    public static SharedPreferences share_pf;
    public static final String SHAREDPREFERENCES = "sf";
    public static String USER_NAME = "user_name";
    public static String USER_NUMBER = "user_number";
    public static String UN_READ_ALL_COUNT = "un_read_all_count";
    public static String SWITCH_VOICE = "switch_voice";
    /**
     * The stored key text spells "frist" and differs from the constant name, as do the two
     * chatroom keys below. Changing these strings would lose values already saved under them.
     */
    public static String FIRST_CLICK_HINT = "frist_click_hint";
    public static String IS_SHOW_LOGIN = "is_show_login";
    public static String SWITCH_NO_DISTURB = "switch_no_disturb";
    public static String IS_WXLogin = "is_wx_login";
    public static String LAST_PICTURE_ID = "last_picture_id";
    public static String LAST_MESSAGE_ID = "last_message_id";
    public static String UPDATE_ACTION = "update_action";
    public static String LAST_VERSION_CODE = "last_version_code";
    public static String IS_FIRST_LIVE = "is_first_live";
    public static String FIRST_CHATROOM_PHOTO = "frist_chatroom_photo";
    public static String FIRST_CHATROOM_POINT = "frist_chatroom_point";
    public static SharedPreferences getShare_pf() {
        // The first call needs AppApplication.getInstance() to be ready, so it must come after the
        // application object exists.
        if (share_pf == null) {
            share_pf = AppApplication.getInstance().getSharedPreferences(SHAREDPREFERENCES, Context.MODE_PRIVATE);

        }
        return share_pf;
    }

    public static void cleanSharedPreference(Context context) {
        // The path is built from the package name under /data/data. Only files directly inside
        // shared_prefs are deleted; the directory itself stays.
        String filepath = "/data/data/" + context.getPackageName() + "/shared_prefs";
        File file = new File(filepath);
        deleteFilesByDirectory(file);
    }

    private static void deleteFilesByDirectory(File directory) {
        // Missing or non-directory paths are ignored. Results of delete() are not checked, so a
        // file that cannot be removed stays without notice.
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }

    public static void saveUserTitle(String name) {
        getShare_pf().edit().putString(USER_NAME, name).commit();
    }

    public static String getUserTitle() {
        // Null until a name has been saved.
        return getShare_pf().getString(USER_NAME, null);
    }

    public static void saveUserNumber(int num) {
        getShare_pf().edit().putInt(USER_NUMBER, num).commit();
    }

    public static int getUserNumber() {
        return getShare_pf().getInt(USER_NUMBER, 0);
    }

    public static void saveUnReadAllCount(int count) {
        getShare_pf().edit().putInt(UN_READ_ALL_COUNT, count).commit();
    }

    public static int getUnReadAllCount() {
        return getShare_pf().getInt(UN_READ_ALL_COUNT, 0);
    }

    public static void saveSwitchVoice(boolean voice) {
        getShare_pf().edit().putBoolean(SWITCH_VOICE, voice).commit();
    }

    public static boolean getSwitchVoice() {
        // Voice is on when nothing has been saved.
        return getShare_pf().getBoolean(SWITCH_VOICE, true);
    }

    public static void saveFristHint(boolean hint) {
        getShare_pf().edit().putBoolean(FIRST_CLICK_HINT, hint).commit();
    }

    public static boolean getFristHint() {
        return getShare_pf().getBoolean(FIRST_CLICK_HINT, true);
    }

    public static void saveIsShowLogin(boolean showLogin) {
        getShare_pf().edit().putBoolean(IS_SHOW_LOGIN, showLogin).commit();
    }

    public static boolean getIsShowLogin() {
        // False when unset, while the WeChat login flag below defaults to true.
        return getShare_pf().getBoolean(IS_SHOW_LOGIN, false);
    }

    public static void saveSwitchNoDisturb(boolean noDisturb) {
        getShare_pf().edit().putBoolean(SWITCH_NO_DISTURB, noDisturb).commit();
    }

    public static boolean getSwitchNoDisturb() {
        return getShare_pf().getBoolean(SWITCH_NO_DISTURB, false);
    }

    public static void saveIsWxLogin(boolean wxLogin) {
        getShare_pf().edit().putBoolean(IS_WXLogin, wxLogin).commit();
    }

    public static boolean getIsWxLogin() {
        return getShare_pf().getBoolean(IS_WXLogin, true);
    }

    public static void saveLastPictureId(String pictureId) {
        getShare_pf().edit().putString(LAST_PICTURE_ID, pictureId).commit();
    }

    public static String getLastPictureId() {
        // Null when no picture id has been saved.
        return getShare_pf().getString(LAST_PICTURE_ID, null);
    }

    public static void saveLastMessageId(String messageId) {
        getShare_pf().edit().putString(LAST_MESSAGE_ID, messageId).commit();
    }

    public static String getLastMessageId() {
        // Returns the string "0" rather than null when unset, so a fresh install reads message id
        // 0.
        return getShare_pf().getString(LAST_MESSAGE_ID, "0");
    }

    public static void saveUpdateAction(int action) {
        getShare_pf().edit().putInt(UPDATE_ACTION, action).commit();
    }

    public static int getUpdateAction() {
        return getShare_pf().getInt(UPDATE_ACTION, 0);
    }

    public static void saveLastVersionCode(int versionCode) {
        getShare_pf().edit().putInt(LAST_VERSION_CODE, versionCode).commit();
    }

    public static int getLastVersionCode() {
        return getShare_pf().getInt(LAST_VERSION_CODE, 0);
    }

    public static void saveIsFirstLive(boolean firstLive) {
        getShare_pf().edit().putBoolean(IS_FIRST_LIVE, firstLive).commit();
    }

    public static boolean getIsFirstLive() {
        // True until false is stored through saveIsFirstLive.
        return getShare_pf().getBoolean(IS_FIRST_LIVE, true);
    }

    public static void saveFirstChatroomPhoto(boolean first) {
        getShare_pf().edit().putBoolean(FIRST_CHATROOM_PHOTO, first).commit();
    }

    public static boolean getFristChatroomPhoto() {
        // Both chatroom flags default to false when unset, unlike the other first-time flags,
        // which default to true.
        return getShare_pf().getBoolean(FIRST_CHATROOM_PHOTO, false);
    }
    public static void saveFirstChatroomPoint(boolean first) {
        getShare_pf().edit().putBoolean(FIRST_CHATROOM_POINT, first).commit();
    }

    public static boolean getFristChatroomPoint() {
        return getShare_pf().getBoolean(FIRST_CHATROOM_POINT, false);
    }
}
