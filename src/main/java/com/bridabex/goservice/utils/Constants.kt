/*
 * Declares app-wide constants: string keys whose text is what gets stored or looked up, small
 * integer codes grouped by purpose, durations, and date formatters fixed to Locale.US. Codes only
 * have to differ inside their own group, so the same number appears in several groups. Each
 * formatter is one shared instance, so a time zone or pattern that any caller sets on it stays set
 * for every later caller.
 */
package com.bridabex.goservice.utils

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Changing a key's text means any value already saved under the old text can no longer be read
 * through the new key.
 */
const val ENCRYPTED_PASSWORD_TEXT = "encrypted_password_text"
const val ENCRYPTED_ACCESS_CODE_TEXT = "encrypted_access_code_text"
const val ACCESS_CODE_TEXT = "access_code_text"
const val PASSWORD_TEXT = "password_text"
const val PARTNER_ID_TEXT = "partner_id_text"
const val FINGERPRINT_PARTNER_ID_TEXT = "fingerprint_partner_id_text"
const val RESTAURANT_TEXT = "restaurant_text"
const val FINGERPRINT_RESTAURANT_TEXT = "fingerprint_restaurant_text"
/**
 * These are DecimalFormat patterns where each zero forces a digit: with "0.00", 3.456 prints as
 * 3.46 and 3 prints as 3.00, while "0.0" prints 3 as 3.0.
 */
const val DECIMAL_FORMAT_ONE_AFTER = "0.0"
const val DECIMAL_FORMAT = "0.00"
const val PHONE_DECIMAL_FORMAT = "0.00"
const val STORE_TIMEZONE = "istore_timezone"
const val SUPPORT_NUMBER = "support_number"
const val SUPPORT_EMAIL = "support_email"
const val SUPPORT_NAME = "support_name"
const val FACILITY_TYPE = "facility_type"
const val FACILITY_TYPE_PLURAL = "facility_type_plural"
const val MASTER_ACCESS = "master_access"
const val LICENSE_AGREEMENT_VERSION = "license_agreement_version"
const val LICENSE_AGREEMENT_URL = "license_agreement_url"
const val OWNER_MUST_APPROVE_PO = "owner_must_approve_po"
const val APP_MIN_BUILD = "app_min_build"
const val APP_MIN_BUILD_NOTE = "app_min_build_note"
const val APP_FORCE_UPDATE = "app_force_update"
const val SELECTED_COMPLAINT_TYPE = "selected_complaint_type"
const val CONTACT_INFO_NAME = "contact_info_name"
const val CONTACT_INFO_PHONE = "contact_info_phone"
const val CONTACT_INFO_EMAIL = "contact_info_email"
const val WORK_ORDER_QUOTE_ID_OBJECT = "work_order_quote_id_object"
const val WORK_ORDER_OBJECT = "work_order_object"
const val EQUIPMENT_MODEL_ID = "work_order_object"
const val EQUIP_TYPE_ID = "equip_type_id"
const val EQUIP_TYPE_NAME = "equip_type_name"
const val STORE_EQUIPMENT_OBJECT = "store_equipment_object"
const val MAINTENANCE_SCHEDULE_OBJECT = "maintenance_schedule_object"
const val WORK_ORDER_ID = "work_order_id"
const val QUICK_REQUEST = "quick_request"
const val CREATE_WO_MODEL = "create_wo_model"
const val EQUIPMENT_TYPE_OBJECT = "equipment_type_object"
const val CHOSEN_STORE = "chosen_store"
const val EDIT_STORE_SETTINGS = "edit_store_settings"
const val IMAGE_OBJECT = "imageObject"
const val IMAGE_DATE = "imageDate"
const val IMAGE_UPLOADER = "imageUploader"
const val IS_QR = "is_qr"
const val EQUIP_DETAILS_DATA = "equip_details_data"
const val EQUIP_DETAILS_RESPONSE = "equip_details_reponse"
const val CAN_RETIRE_EQUIPMENT = "can_retire_equipment"
const val INTERNAL_TRACKING_STRING = "internal_tracking_string"
const val EQUIPMENT_LIST = "equipmentList"
const val NEW_APP_SESSION = "new_app_session"
const val OPEN_CREATE_WO = "open_create_wo"

const val FINGERPRINT_LOGIN_TENANT_ID = "login_tenant_id"
const val LOGIN_ACCOUNT_TYPE = "login_account_type"
const val FINGERPRINT_TENANT_ID = "tenant_id"
const val SELECTED_TENANT_ID = "selected_tenant_id"
const val FINGERPRINT_LOGIN_ACCOUNT_TYPE = "fingerprint_login_account_type"
const val ACCOUNT_TYPE = "account_type"
const val ACCESS_CODE_ACCOUNT_TYPE = 2
const val PARTNER_ID_ACCOUNT_TYPE = 3
const val SERVICE_ENVIRONMENT = "service_environment"
/**
 * Environment codes run from 0 to 3, one per environment, so a new environment needs a number not
 * used here.
 */
const val DEV_AUTH_ENVIRONMENT = 0
const val STAGING_AUTH_ENVIRONMENT = 1
const val PRODUCTION_AUTH_ENVIRONMENT = 2
const val LOCAL_AUTH_ENVIRONMENT = 3
const val GO_BRAND = 1
const val BOHA_BRAND = 2

const val ACTION_TYPE = "action_type"
const val SKIP_FINGERPRINT = 1
const val USE_FINGERPRINT = 2
const val FILTER_EVERYONE = 0
const val FILTER_RESTAURANT = 1
const val FILTER_SERVICE_PROVIDER = 2
/**
 * All four "all" codes share 0. Every other code in these filter groups is non-zero, so 0 never
 * collides within a group.
 */
const val FILTER_ALL_TYPES = 0
const val FILTER_ALL_STATUSES = 0
const val FILTER_ALL_ATTACHMENTS = 0
const val FILTER_ALL_WARRANTY = 0
/**
 * Warranty codes are 2, 1 and -1; the negative value keeps expired apart from 0, the all-warranty
 * code.
 */
const val FILTER_VALID = 2
const val FILTER_EXPIRING_SOON = 1
const val FILTER_EXPIRED = -1
const val FILTER_PICTURES = 1
const val FILTER_NOTES = 2
const val FILTER_AWAITING_ACTION = 3
const val NUMBER_PAD = 1
const val FULL_KEYBOARD = 0

const val EQUIPMENT_STORE_ID = "equipment_store_id"

const val FROM_SIGN_IN = "from_sign_in"

const val FINGERPRINT_SETTINGS = "fingerprint_settings"
const val FINGERPRINT_SETUP = "fingerprint_setup"
const val FINGERPRINT_SIGN_IN_ENABLED = "fingerprint_sign_in_enabled"

const val PREFERENCES_KEY_IV = "preferences_key_iv"

/**
 * These are milliseconds, the same unit as the comment on SNACKBAR_LONG_DURATION: 5000L is 5 s,
 * 4000L is 4 s and 1000L is 1 s. The L suffix makes each a Long.
 */
const val LONG_THROTTLE_DURATION = 5000L
const val THROTTLE_DURATION = 4000L
const val SHORT_THROTTLE_DURATION = 1000L

const val PDF_NAME = "pdf_name"
const val PDF_LINK = "pdf_link"
const val VIDEO_NAME = "video_name"
const val VIDEO_LINK = "video_link"

const val OPEN_CAMERA = 3
const val OPEN_GALLERY = 4

/**
 * The codes are not declared in numeric order: REQUEST_SERVICE is 1, QR_CODE is 2, RETIRE is 3 and
 * MOVE is 4.
 */
const val QR_CODE_ACTION = 2
const val MOVE_EQUIPMENT_ACTION = 4
const val RETIRE_EQUIPMENT_ACTION = 3
const val REQUEST_SERVICE_ACTION = 1

const val USER_NAME = "user_name"
const val USER_ROLE = "user_role"
const val USER_TOKEN = "user_token"
const val WO_LIST = "wo_list"
const val ALL_STATUSES_LIST = "all_statuses_list"
const val STORES_LIST = "stores_list"
const val ACCESS_TOKEN = "access_token"
const val TEMP_TOKEN = "temp_token"
const val TEMP_SUBV_TOKEN = "temp_subv_token"
const val REFRESH_TOKEN = "refresh_token"
const val REVIEWING_WORK_ORDER = "reviewing_work_order"
const val TOKEN_TYPE = "token_type"
const val TOKEN_EXPIRE_DURATION = "token_expire_duration"
const val TOKEN_SAVED_START_DATE = "token_saved_start_date"
const val CHANGE_CARD = "change_card"

const val CREDIT_CARD_INFO = "credit_card_info"

// firebase
const val GOVENTORY_TOKEN = "goventory_token"
const val APP_INSTANCE_ID = "appInstanceId"

// Push Notifications
const val FCMTOKEN = "FCMtoken"
const val REGISTRATIONID = "registrationID"
const val NUM_OF_UNREAD_NOTIFICATION = "num_of_unread_notification"

const val URI_LIST = "uri_list"
const val SIGNED_OUT_ACTION = "signed_out_action"
const val LOG_FILE = "log_file"

/**
 * A new code in this set must use a value not already listed here.
 */
const val CREATE_WORK_ORDER = 1510
const val MOVE_EQUIPMENT = 47556
const val ADD_EQUIPMENT = 47564
const val EQUIPMENT_ACTION = 4752

const val NOTE_TYPE = 0
const val PICTURE_TYPE = 1

const val REQUEST_CHECK_SETTINGS_GPS = 2

const val ACTION_CHOOSE_STORE = 999

const val LICENSE_AGREEMENT = 7535

const val SNACKBAR_LONG_DURATION = 3500 // 3.5 seconds

const val SHARE_ENABLED = "share_enabled"

// Fresh Chat tag for this app
const val FreshChatDefaultTag = "goservicemain"

/**
 * Gives an English three-letter month, a two-digit day and a four-digit year joined by hyphens,
 * with no spaces or commas.
 */
val fileDateFormatter = SimpleDateFormat("MMM-dd-yyyy", Locale.US)
val shortDateFormatter = SimpleDateFormat("MMM dd, yyyy", Locale.US)
/**
 * The 00 after the minutes is literal text, so seconds always print as 00. Z adds the offset of
 * the formatter's zone, which is the device default at creation, such as -0500, so 14:30 in that
 * zone prints as ...T14:30:00-0500.
 */
val createWorkOrderDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00Z", Locale.US)
/**
 * With no seconds and no zone, the output matches the first pattern that
 * DateHelper.dateFromISO8601String tries, so such a string reads back in the device zone.
 */
val reviewWorkOrderDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
/**
 * hh is the 12-hour clock and aaa is the AM/PM marker, so 14:05 prints as 02:05 PM and 00:05
 * prints as 12:05 AM.
 */
val longDateFormatter = SimpleDateFormat("MMM dd, yyyy hh:mm aaa", Locale.US)
/**
 * The quoted 'at' is copied as-is between the date and the time; preferredServiceDateFormatter
 * uses the same pattern.
 */
val longAtDateFormatter = SimpleDateFormat("MMM dd, yyyy 'at' hh:mm aaa", Locale.US)
val preferredServiceDateFormatter = SimpleDateFormat("MMM dd, yyyy 'at' hh:mm aaa", Locale.US)
val timeFormatter = SimpleDateFormat("hh:mm aaa", Locale.US)
