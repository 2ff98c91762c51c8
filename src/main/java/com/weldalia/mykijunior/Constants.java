/*
 * Holds shared constant values only and has no methods. The values are grouped in this order:
 * intent extras and actions, vibration patterns, call and audio codes, storage keys, server
 * request and reply type names, error texts, build switches, activity request and result codes,
 * permission names, then vendor names. Every field is public static final. Primitive and String
 * fields set from literals are compile-time constants, so Java copies their values into the
 * classes that read them, and changing one needs a rebuild of those classes.
 */
package com.weldalia.mykijunior;

public class Constants {

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Notifies UI to display a message.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.androidhive.pushnotifications.DISPLAY_MESSAGE";

    /**
     * Six values totalling 800, in a 100, 200, 100 shape played twice.
     */
    public static final long[] VIBRATION_NORMAL = {100, 200, 100, 100, 200, 100};
    /**
     * The group 100, 100, 500, 100 repeated six times: 24 values totalling 4800, six times the sum
     * of VIBRATION_NORMAL.
     */
    public static final long[] VIBRATION_INTENSIVE = {100, 100, 500, 100, 100, 100, 500, 100, 100, 100, 500, 100, 100, 100, 500, 100, 100, 100, 500, 100, 100, 100, 500, 100};

    /**
     * Voice codes run from 1 to 3, and each video code is the voice code of the same kind plus 10,
     * e.g. missed is 3 for voice and 13 for video. So value % 10 gives the kind and value >= 11
     * marks video.
     */
    public static final int CALL_TYPE_VOICE_INCOMING = 1;
    public static final int CALL_TYPE_VOICE_OUTGOING = 2;
    public static final int CALL_TYPE_VOICE_MISSED = 3;
    public static final int CALL_TYPE_VIDEO_INCOMING = 11;
    public static final int CALL_TYPE_VIDEO_OUTGOING = 12;
    public static final int CALL_TYPE_VIDEO_MISSED = 13;

    /**
     * Audio profiles are contiguous from 0 to 2 and the audio settings below from 0 to 3, so
     * either set can serve as an array index starting at 0.
     */
    public static final int AUDIO_PROFILE_GENERAL = 0;
    public static final int AUDIO_PROFILE_VIBRATE = 1;
    public static final int AUDIO_PROFILE_SILENCE = 2;

    public static final int AUDIO_SETTING_CALL = 0;
    public static final int AUDIO_SETTING_NOTIFICATION = 1;
    public static final int AUDIO_SETTING_ALARM = 2;
    public static final int AUDIO_SETTING_PROFILE = 3;

    /**
     * Storage key names: the string, not the constant name, is what gets stored, and the two
     * differ in places, e.g. PREFERENCES_KEY_SYSTEM_PIN is "parentPin" and
     * PREFERENCES_KEY_MOBILE_OPERATOR is "mop". Changing a string means values saved under the old
     * one are no longer found.
     */
    public static final String PREFERENCES_KEY_SCREEN_BRIGHTNESS = "brightness";
    public static final String PREFERENCES_KEY_SMS_KEY = "smsKey";
    /**
     * This and PREFERENCES_KEY_SYSTEM_PIN_DEFAULT hold default values for the key declared just
     * above each, not key names.
     */
    public static final String PREFERENCES_KEY_SMS_KEY_DEFAULT = "MyK1";
    public static final String PREFERENCES_KEY_AUDIO_PROFILE = "audioProfile";
    public static final String PREFERENCES_KEY_HOUR_24 = "hour24";
    public static final String PREFERENCES_KEY_SYSTEM_PIN = "parentPin";
    public static final String PREFERENCES_KEY_SYSTEM_PIN_DEFAULT = "1234";
    public static final String PREFERENCES_KEY_IS_ROAMING = "isRoaming";
    public static final String PREFERENCES_KEY_LANGUAGE = "lang";
    public static final String PREFERENCES_KEY_SOS_ACTION = "sos";
    public static final String PREFERENCES_KEY_BATTERY_CHARGING_CYCLES = "batteryChargingCycles";
    public static final String PREFERENCES_KEY_BATTERY_FULL_CYCLES = "batteryFullCycles";
    public static final String PREFERENCES_KEY_LAST_GPS_FIX_TIME = "lastGPSFixTime";
    public static final String PREFERENCES_KEY_LAST_SIGNAL_STRENGTH = "lastKnownSignalStrength";
    public static final String PREFERENCES_KEY_LAST_BATTERY_LEVEL = "lastKnownBatteryLevel";
    public static final String PREFERENCES_KEY_LAST_SOCKET_STATUS = "lastKnownSocketState";

    public static final String PREFERENCES_KEY_AUTO_POWER_OFF = "autoPowerOff";
    public static final String PREFERENCES_KEY_BATTERY_SAVE_MODE = "batterySaveMode";
    public static final String PREFERENCES_KEY_FIRMWARE_VERSION = "fwVersion";
    public static final String PREFERENCES_KEY_LOCKED = "locked";

    public static final String PREFERENCES_KEY_SERIAL_NUMBER = "serialNumber";
    public static final String PREFERENCES_KEY_SIM_IMSI = "simImsi";
    public static final String PREFERENCES_KEY_MSISDN = "msisdn";
    public static final String PREFERENCES_KEY_MAP_SATELLITE_VIEW = "mapSatView";
    public static final String PREFERENCES_KEY_SCREEN_TIMEOUT = "screenTimeoutIndex";
    public static final String PREFERENCES_KEY_DND_MODE = "dndTime";
    public static final String PREFERENCES_KEY_NOTIFICATIONS = "notifications";
    public static final String PREFERENCES_KEY_APP_VERSIONS = "appVersions";
    public static final String PREFERENCES_KEY_SUPPORT_MAIN = "support_main";
    public static final String PREFERENCES_KEY_GAME_TIMES = "gameTimes";
    public static final String PREFERENCES_KEY_MOBILE_OPERATOR = "mop";
    public static final String PREFERENCES_KEY_LAST_OTA = "lastInstalledOTA";
    public static final String PREFERENCES_KEY_WATCH_FACE = "watchFace";
    public static final String PREFERENCES_KEY_WATCH_THEME = "theme";
    public static final String PREFERENCES_KEY_LAST_BOOT_TIME = "lastBootTime";

    /**
     * Request type names; several strings are shorter than their constants, e.g.
     * REQUEST_TYPE_RESET_PASSWORD is "resetPass" and REQUEST_TYPE_SEND_DEVICE_COMMAND is
     * "sendDevCmd", so search by the string when tracing a request.
     */
    public static final String REQUEST_TYPE_HELLO = "hello";
    public static final String REQUEST_TYPE_OTA_UPDATE = "OTAUpdate";
    public static final String REQUEST_TYPE_LOCATE = "locate";
    public static final String REQUEST_TYPE_SET_USER_LANGUAGE = "setUserLanguage";
    public static final String REQUEST_TYPE_CALL_ME = "callMe";
    public static final String REQUEST_TYPE_REQUEST_PRIVILEGES = "requestPrivileges";
    public static final String REQUEST_TYPE_GET_PRIVILEGED_USERS = "getPrivilegedUsers";
    public static final String REQUEST_TYPE_SET_PRIVILEGES = "setPrivileges";
    public static final String REQUEST_TYPE_GET_PRIVILEGES = "getPrivileges";
    public static final String REQUEST_TYPE_DELETE_ACCOUNT = "deleteAccount";
    public static final String REQUEST_TYPE_SET_SAFE_ZONE = "setSafeZone";
    public static final String REQUEST_TYPE_DELETE_SAFE_ZONE = "deleteSafeZone";
    public static final String REQUEST_TYPE_ENABLE_SAFE_ZONE = "enableSafeZone";
    public static final String REQUEST_TYPE_DISABLE_SAFE_ZONE = "disableSafeZone";
    public static final String REQUEST_TYPE_GET_DEVICE_LIST = "getDeviceList";
    public static final String REQUEST_TYPE_REGISTER_DEVICE = "registerDevice";
    public static final String REQUEST_TYPE_RESET_PASSWORD = "resetPass";
    public static final String REQUEST_TYPE_REGISTER_ACCOUNT = "registerAccount";
    public static final String REQUEST_TYPE_GET_SECURE_TOKEN = "getSecureToken";
    public static final String REQUEST_TYPE_GET_PHONE_BOOK = "getPhoneBook";
    public static final String REQUEST_TYPE_UNREGISTER_DEVICE = "unregisterDevice";
    public static final String REQUEST_TYPE_UPLOAD_FILE = "uploadFile";
    public static final String REQUEST_TYPE_SET_CONTACT_PHOTO = "uploadContactImg";
    public static final String REQUEST_TYPE_GET_CHAT_HISTORY = "getMyChatHistory";
    public static final String REQUEST_TYPE_GET_CALL_HISTORY = "getAllCallHistory";
    public static final String REQUEST_TYPE_SEND_CHAT_MESSAGE = "sendChatMessage";
    public static final String REQUEST_TYPE_SET_SETTING = "setSetting";
    public static final String REQUEST_TYPE_SET_STRING_SETTING = "setStringSetting";
    public static final String REQUEST_TYPE_SET_SOS_ACTION = "setSosAction";
    public static final String REQUEST_TYPE_NAME_ME = "nameMe";
    public static final String REQUEST_TYPE_NAME_MY_DEVICE = "nameMyDevice";
    public static final String REQUEST_TYPE_SEND_DEVICE_COMMAND = "sendDevCmd";
    public static final String REQUEST_TYPE_GET_DEVICE_LOCATION_HISTORY = "getLocationHistory";
    public static final String REQUEST_TYPE_GET_DEVICE_STATUS = "getStatus";
    public static final String REQUEST_TYPE_GET_USER_SETTINGS = "getUserSettings";
    public static final String REQUEST_TYPE_CHANGE_PASSWORD = "changePassword";
    public static final String REQUEST_TYPE_GET_SYSTEM_SETTINGS = "getSystemSettings";
    public static final String REQUEST_TYPE_VIDEO_CALL = "videoCall";
    public static final String REQUEST_TYPE_VIDEO_CALL_ACCEPT = "videoCallAccept";
    public static final String REQUEST_TYPE_VIDEO_CALL_REJECT = "videoCallReject";
    public static final String REQUEST_TYPE_VIDEO_CALL_ABORT = "videoCallAbort";
    public static final String REQUEST_TYPE_DELETE_PHONE_BOOK_CONTACT = "deletePhonebookContact";
    public static final String REQUEST_TYPE_SET_PHONE_BOOK_CONTACT = "setPhonebookContact";
    public static final String REQUEST_TYPE_SET_PHONE_BOOK = "setPhonebook";
    public static final String REQUEST_TYPE_GET_EVENT_HISTORY = "getEventHistory";
    public static final String REQUEST_TYPE_REMOVE_DEVICE = "removeDevice";
    public static final String REQUEST_TYPE_GET_SETTINGS = "getSettings";
    public static final String REQUEST_TYPE_SET_SETTINGS = "setSettings";

    /**
     * Reply type names are not unique: RESPONSE_TYPE_GET_DEVICE_SETTINGS and
     * RESPONSE_TYPE_GET_USER_SETTINGS are both "settings", and RESPONSE_TYPE_GET_DEVICE_LIST is
     * "hello", the same text as REQUEST_TYPE_HELLO. The type string alone cannot tell such replies
     * apart.
     */
    public static final String RESPONSE_TYPE_OK = "ok";
    public static final String RESPONSE_TYPE_ERROR = "error";
    public static final String RESPONSE_TYPE_PRIVILEGES = "privileges";
    public static final String RESPONSE_TYPE_GET_DEVICE_LIST = "hello";
    public static final String RESPONSE_TYPE_SEND_CHAT_MESSAGE = "chatDlr";
    public static final String RESPONSE_TYPE_REGISTER_ACCOUNT = "accountRegistered";
    public static final String RESPONSE_TYPE_SET_URL = "setUrl";
    public static final String RESPONSE_TYPE_UPLOAD_FILE = "fileUploaded";
    public static final String RESPONSE_TYPE_GET_CHAT_HISTORY = "myChatHistory";
    public static final String RESPONSE_TYPE_GET_CALL_HISTORY = "allCallHistory";
    public static final String RESPONSE_TYPE_GET_PHONE_BOOK = "phonebook";
    public static final String RESPONSE_TYPE_GET_SECURE_TOKEN = "secureToken";
    public static final String RESPONSE_TYPE_GET_DEVICE_LOCATION_HISTORY = "locHistory";
    public static final String RESPONSE_TYPE_GET_SYSTEM_SETTINGS = "systemSettings";
    public static final String RESPONSE_TYPE_GET_DEVICE_SETTINGS = "settings";
    public static final String RESPONSE_TYPE_GET_USER_SETTINGS = "settings";
    public static final String RESPONSE_TYPE_VIDEO_CALL_ACCEPTED = "videoCallAccepted";
    public static final String RESPONSE_TYPE_GET_DEVICE_STATUS = "status";
    public static final String RESPONSE_TYPE_GET_PRIVILEGED_USERS = "privilegedUsers";
    public static final String RESPONSE_TYPE_GET_EVENT_HISTORY = "eventHistory";

    /**
     * Error texts are whole phrases with spaces and capitals, unlike the camel-case type names, so
     * an exact string match against them depends on exact case and spacing.
     */
    public static final String RESPONSE_ERROR_WRONG_SECURITY_TOKEN = "Wrong security token";
    public static final String RESPONSE_ERROR_PERMISSION_DENIED = "Permission denied";

    /**
     * Both switches are compile-time constants set to false, so javac leaves out code inside an if
     * guarded by either one; flipping one needs a rebuild of every class that reads it.
     */
    public static final boolean DEBUG_OTA_UPDATES = false;
    public static final boolean USE_TEST_SERVER = false;

    public static final String STATUS_AUDIO_PROFILE = "audioProfileSetting";

    /**
     * Activity request codes. REQUEST_TC_AND_PP is 666, the same number as
     * RESULT_VIDEO_CALL_ENDED, so a handler has to keep request codes and result codes apart
     * rather than compare one number against both groups.
     */
    public static final int REQUEST_TC_AND_PP = 666;
    public static final int REQUEST_ADD_WATCH = 680;
    public static final int REQUEST_IMAGE_FOR_CHAT = 502;
    public static final int REQUEST_IMAGE_FOR_WATCH_ICON = 503;
    public static final int REQUEST_IMAGE_FOR_CONTACT = 504;
    public static final int REQUEST_MICROPHONE_FOR_CHAT = 505;
    /**
     * Each crop code is its pick code above plus 100, e.g. REQUEST_IMAGE_FOR_CONTACT 504 pairs
     * with REQUEST_CROP_IMAGE_FOR_CONTACT 604, so code - 100 maps a crop code back to its source
     * code.
     */
    public static final int REQUEST_CROP_IMAGE_FOR_CHAT = 602;
    public static final int REQUEST_CROP_IMAGE_FOR_WATCH_ICON = 603;
    public static final int REQUEST_CROP_IMAGE_FOR_CONTACT = 604;
    public static final int REQUEST_CROP_MICROPHONE_FOR_CHAT = 605;
    public static final int REQUEST_START_VIDEO_CALL = 678;
    public static final int REQUEST_SCAN_BARCODE = 679;
    /**
     * Result codes run from 662 to 668, with 667 not used.
     */
    public static final int RESULT_WATCH_ADDED = 662;
    public static final int RESULT_BARCODE_SCANNED = 663;
    public static final int RESULT_VIDEO_CALL_BAD_URI = 664;
    public static final int RESULT_VIDEO_CALL_BAD_INTENT = 665;
    public static final int RESULT_VIDEO_CALL_ENDED = 666;
    public static final int RESULT_VIDEO_CALL_ABORTED = 668;
    /**
     * Width and height are both 512, a square target size.
     */
    public static final int RESIZE_IMAGE_X = 512;
    public static final int RESIZE_IMAGE_Y = 512;
    /**
     * An int holding the same digits as the String PREFERENCES_KEY_SYSTEM_PIN_DEFAULT, so the
     * default exists in two types and both carry the same value.
     */
    public static final int PREF_DEFAULT_SYSTEM_PIN = 1234;
    public static final String PERMISSION_OWNER = "owner";
    public static final String PERMISSION_CHAT = "chat";
    public static final String PERMISSION_TRACK = "track";
    public static final String PERMISSION_MODIFY = "modify";
    public static final int VIDEOCALL_WAIT_TIMEOUT = 28000;
    /**
     * PK_ keys are storage key names under a shorter prefix; their strings also differ from the
     * constant names, e.g. PK_NOTIFICATION_TOKEN is "fbToken" and PK_NO_OVERLAY_ASKING is
     * "noTopPermission".
     */
    public static final String PK_LAST_VIDEO_NOTIFICATION_ID = "lastVideoNotification";
    public static final String PK_PASSWORD = "mPassword";
    public static final String PK_USERNAME = "mUsername";
    public static final String PK_TOKEN = "sToken";
    public static final String PK_AUTO_LOGIN = "mAutoLogin";
    public static final String PK_NOTIFICATION_TOKEN = "fbToken";
    public static final String PK_NO_OVERLAY_ASKING = "noTopPermission";
    /**
     * Vendor names are lowercase, so matching mixed-case input needs the input lowercased first or
     * an ignore-case comparison.
     */
    public static final String VENDOR_GOOGLE = "google";
    public static final String VENDOR_HUAWEI = "huawei";
}
