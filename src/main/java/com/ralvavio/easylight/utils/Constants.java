/*
 * String constants shared across the app: intent and preference keys, broadcast action names, two
 * request result codes, an update URL and storage paths. Most values are plain literals. SDCARDDIR
 * and RESULTPATH are the exception: they are computed from the external storage directory when the
 * class is first initialized.
 */
package com.ralvavio.easylight.utils;

import android.os.Environment;

public class Constants {
    public static final String UPDATE_APP_URL = "http://updates.example/apps/android/version";
    /**
     * The value begins with the "action_" prefix that the ACTION_ constants below also use, so it
     * is not the bare package id.
     */
    public static final String PACKAGE_NAME = "action_com.ralvavio.easylight";
    public static final String KEY_BLEDEVICE = "key_bledevice";
    public static final String KEY_DEVICE_ADDRESS = "key_device_address";
    public static final String KEY_READ_DATA = "key_read_data";
    public static final String KEY_CHILD_UUID_SERVICE = "key_child_uuid_service";
    public static final String KEY_GROUP_UUID_SERVICE = "key_group_uuid_service";
    /**
     * SDCARDDIR is not final and is read from Environment once, during class initialization.
     * RESULTPATH is concatenated from it at that same moment, so reassigning SDCARDDIR later
     * leaves RESULTPATH pointing at the old directory.
     */
    public static String SDCARDDIR = Environment.getExternalStorageDirectory().getAbsolutePath().toString();
    public static final String RESULTPATH = SDCARDDIR + "/easylights/image";
    /**
     * The success and failure codes are 1 and 0; callers must compare against these constants,
     * because the values are not booleans.
     */
    public static final int MSG_REQUEST_SUCCESS = 1;
    public static final int MSG_REQUEST_FAILED = 0;

    public static final String ACTION_UPDATA_TIMERACTIVITY = "action_com.ralvavio.easylight.activity.TimerActivity";
    public static final String ACTION_UPDATA_DIYMODEACTIVITY = "action_com.ralvavio.easylight.activity.DIYModeActivity";
    public static final String KEY_DIYCOLOR = "key_DiyColor";
    public static final String KEY_DIYMODE = "key_DIYMode";
    public static final String KEY_TIMER = "key_timer";

    public static final String KEY_FIRST_BOOT = "key_first_boot";
    public static final String KEY_TITLE_NAME = "key_title_name";
    public static final String KEY_SEND_DATA = "key_send_data";
    //ColourFragment
    public static final String ACTION_ADDORUPDATA_COLOURFRAGMENT = "action_com.ralvavio.easylight.fragment.ColourFragment_save";
    public static final String KEY_DIYCOLOR_POSITION = "key_diycolor_position";
    /**
     * SceneFragment
     */
    public static final String ACTION_ADDORUPDATA_SCENEFRAGMENT = "action_com.ralvavio.easylight.fragment.SceneFragment_addorupdata";
    /**
     * ImagePickActivity action
     **/
    public static final String ACTION_SCENE_WRITE_DATA = "action_com.ralvavio.easylight.activity.ImagePickActivity_write_data";
    /**
     * TimerActivity action
     */
    public static final String ACTION_TIMERACTIVITY_WRITE_DATA = "action_com.ralvavio.easylight.activity.TimerActivity_write_data";
    /**
     * These two values spell "raed", not "read". Sender and receiver only match if both use the
     * constant rather than retyping the text.
     */
    public static final String ACTION_TIMERACTIVITY_RAED_DATA = "action_com.ralvavio.easylight.activity.TimerActivity_raed_data";
    public static final String ACTION_BLUETOOTHSERVICE_READ_DATA = "action_com.ralvavio.easylight.service.BluetoothService_raed_data";
    public static final String ACTION_TIMERACTIVITY_CLOSE = "action_com.ralvavio.easylight.activity.TimerActivity_close";
    public static final String KEY_TIMER_POSITION = "key_timer_position";
    /**
     * custom action
     */
    public static final String ACTION_ADDORUPDATA_CUSTOMFRAGMENT = "action_com.ralvavio.easylight.fragment.CustomFragment_save";
    public static final String ACTION_PREVIEW_CUSTOMFRAGMENT = "action_com.ralvavio.easylight.fragment.CustomFragment_preview";
    public static final String ACTION_PREVIEW_CANCEL_CUSTOMFRAGMENT = "action_com.ralvavio.easylight.fragment.CustomFragment_preview_cancel";
}
