/*
 * Holds the app's shared constants: string keys, numeric request and result codes, status values
 * and mode numbers, all public static final so they fold into the code that reads them. Codes from
 * different groups reuse the same numbers, so a value only has meaning within the group it was
 * read from.
 */
package cn.teldanor.socialsec.client;

public class Constants {
    public static final String ERROR_MESSAGE = "error_msg";

    // this is the file folder we used to save video/jpeg/text file
    public static final String EZID_FOLDER_NAME = "ezid";

    public static final String USER_NAME = "user_name";
    public static final String EZID_CERT_PERSON_ID = "ezid_cert_person_id";

    public static final String DISPLAY_FUNC_INTRO = "display_func_intro";

    // this is wechat official account information
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    // constants used in activity result
    public static final int ACTIVITY_REQ_CODE = 1;
    /**
     * With ACTIVITY_REQ_CODE these request codes take 1, 2 and 3, which SCANNIN_REQUEST_CODE,
     * PIC_VIDEO_REQUEST_CODE and PIC_VIDEO_RECAPTURE_REQUEST_CODE also use, so a result handler
     * must tell requests apart by context, not by number alone.
     */
    public static final int ACTIVITY_REQ_PIC_PASSPORT_CODE = 2;
    public static final int ACTIVITY_REQ_PIC_CERT_CODE = 3;
    /**
     * Result codes are 99, 100 and 101; SCAN_BARCODE_FOR_RELOGIN and SCAN_BARCODE_FOR_CERT hold
     * 100 and 101 too.
     */
    public static final int ACTIVITY_RET_CODE_SUCCESS = 100;
    public static final int ACTIVITY_RET_CODE_SUCCESS_2 = 99;
    public static final int ACTIVITY_RET_CODE_FAIL = 101;

    // usr related account information
    public static final String EZID_NEWS_BEAN = "ezid_news_bean";
    public static final String EZID_ENTITY = "ezid_entity";

    /**
     * Other accounts are 0, so an int field left at Java's default of 0 reads as
     * OTHER_ACCOUNT_TYPE.
     */
    public static final int PRIMARY_ACCOUNT_TYPE = 1;
    public static final int OTHER_ACCOUNT_TYPE = 0;

    public static final String ID_CARD_ID = "id_card_id";
    public static final String USER_INFO_INPUT_TYPE = "user_info_input_type";

    // service units related constants
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_URL = "extra_url";

    // others
    public static final int EXT_PIC_TAKEN_CODE = 4;
    public static final int EXT_VIDEO_TAKEN_CODE = 5;
    public static final int PIC_TAKEN_INFO_CODE = 6;
    /**
     * Unlike the 4 to 6 run above, this code is 3, the same value as ACTIVITY_REQ_PIC_CERT_CODE.
     */
    public static final int TAKE_PICTURE_REFRESH_VIEW_CODE = 3;

    public static final String EXTRA_TAKEN_PIC_TIP = "extra_taken_pic_tip";
    public static final String EXTRA_PIC_PATH = "extra_pic_path";

    // daily working task related contents
    public static final String TASK_INFO = "task_info";

    public static final String TASK_LAUNCH_MODE = "task_wizard_launch_mode";

    /**
     * Launch modes are 1 to 3.
     */
    public static final int TASK_DETAIL_LAUNCH_MODE_CREATE = 1;
    public static final int TASK_DETAIL_LAUNCH_MODE_EDIT = 2;
    public static final int TASK_DETAIL_LAUNCH_MODE_EDIT_WITH_WARNING = 3;

    public static final int SCAN_DELAY = 30000;

    // video related content
    public static final String VIDEO_TAKEN_PATH = "video_taken_uri";
    /**
     * The names say PATH but the key strings end in "_uri", so code must use these constants
     * rather than a literal built from the name.
     */
    public static final String VIDEO_TAKEN_SIZE = "video_taken_size";

    public static final String PIC_TAKEN_PATH = "pic_taken_uri";
    public static final String PIC_TAKEN_RESULT = "pic_result";
    public static final String PIC_TAKEN_SIZE = "pic_taken_size";

    public static final String VIDEO_TAKEN_RESULT = "video_result";

    public static final int PIC_VIDEO_REQUEST_CODE = 2;
    public static final int PIC_VIDEO_RECAPTURE_REQUEST_CODE = 3;

    public static final int SCAN_BARCODE_FOR_RELOGIN = 100;
    public static final int SCAN_BARCODE_FOR_CERT = 101;

    public static final String ZIP_FILE_SIZE = "zip_file_size";
    public static final String ZIP_FILE_PATH = "zip_file_path";
    public static final String ZIP_FILE_MD5 = "zip_file_md5";

    public static final String EXTRA_SCAN_MODE = "scan_mode";

    public static final int SCAN_METHOD_IDCARD = 1;
    public static final int SCAN_METHOD_BARCODE = 2;
    public static final int SCAN_METHOD_MANUAL = 3;

    /**
     * The key string is spelled as it stands; writer and reader match only if both use this
     * constant.
     */
    public static final String EXTRA_CONSTANT_DELETE_ENABLE = "delete_enalbe";
    public static final String EXTRA_CONSTANT_ZIP_ENABLE = "zip_enable";
    public static final String EXTRA_CONSTANT_PERSON_ID_CARD = "personIdCard";

    // upload file status
    public static final int VAR_NOT_INITIATE = -1;
    /**
     * Upload states run 1 to 5 and VAR_NOT_INITIATE is -1 for a value not yet set; no state is 0.
     */
    public static final int NOT_UPLOAD = 1;
    public static final int INFO_NOT_COMPLETE = 2;
    public static final int UPLOAD_SUCCESS = 3;
    public static final int UPLOAD_FAILED = 4;
    public static final int READY_4_UPLOAD = 5;

    // cert task status
    public static final String CERT_STATUS_OVER = "认证期已结束";
    /**
     * Certification states are literal text, so a status matches only on exactly equal strings.
     */
    public static final String CERT_STATUS_RESUBMIT = "重新认证";
    public static final String CERT_STATUS_PROCESSING = "认证中";
    public static final String CERT_STATUS_SUBMITTED = "已提交";
    public static final String CERT_STATUS_READY = "待认证";
    public static final String CERT_STATUS_UNKNOWN = "未知";

    // last used photo take method
    public static final String LAST_USED_SCAN_METHOD = "last_used_scan_method";

    // service unit related constant
    public static final String EXTRA_DEPARTMENT = "extra_department";
    public static final String EXTRA_SERVICE_UNIT = "extra_service_unit";

    // take picture, supported camera method
    public static final int NO_AVAILABLE_CAMERA = 0;
    /**
     * The camera values work as bit flags: rear 1 OR front 2 gives 3 for both, and 0 means none.
     */
    public static final int ONLY_REAR_CAMERA = 1;
    public static final int ONLY_FRONT_CAMERA = 2;
    public static final int BOTH_FRONT_REAR_CAMERA = 3;

    // take picture, type of media requested
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Media types run 1 to 5 and share numbers with other code groups.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_IMAGE_IDCARD = 3;
    public static final int MEDIA_TYPE_IMAGE_PASSPORT = 4;
    public static final int MEDIA_TYPE_IMAGE_CERT_PAPER = 5;

    // take picture menu item action id
    public static final int MENU_HELP_ACTION_ID = 100;
    /**
     * Menu action ids are 100 to 102.
     */
    public static final int MENU_SHARE_ACTION_ID = 101;
    public static final int MENU_SCANINPUT_ACTION_ID = 102;

    public static final int SCANNIN_REQUEST_CODE = 1;

    /**
     * Flags kept as text compare against these exact lowercase strings.
     */
    public static final String CONSTANTS_FALSE = "false";
    public static final String CONSTANTS_TRUE = "true";
    public static final String USER_IDCARD_ID = "user_idcard_id";
    public static final String EXTRA_VALIDATE_CODE = "extra_validate_code";
    public static final String EXTRA_CERT_FORM_ID = "extra_cert_form_id";
    public static final String EXTRA_IDCARD_NUM = "extra_idcard_num";
    public static final String SAVE_STATUS = "save_status";

    /**
     * Input-source codes 1001 and 1002 sit above the 1 to 101 range used by the other codes.
     */
    public static final int MANUAL_INPUT_USER_INFO = 1001;
    public static final int QCODE_INPUT_USER_INFO = 1002;
    public static final String QCODE_RESULT = "qcode_result";
    public static final String USER_INFO = "user_info";

    /**
     * This has the value 3, the same as TASK_DETAIL_LAUNCH_MODE_EDIT_WITH_WARNING.
     */
    public static final int NO_ACTIVE_TASK_LAUNCH = 3;
}
