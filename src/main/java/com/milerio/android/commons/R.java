package com.milerio.android.commons;

public final class R {
    public static final class attr {
        public static final int dialogCmdText = 2130771973;
        public static final int dialogHint = 2130771972;
    }

    public static final class bool {
        public static final int commons_aboutbox_as_html = 2131296263;
        public static final int commons_aboutbox_credits_available = 2131296264;
        public static final int commons_systemid_prefer_serial = 2131296265;
        public static final int commons_use_settings_password = 2131296266;
    }

    public static final class color {
        public static final int commons_pwdDialog_error = 2131361808;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230721;
        public static final int activity_vertical_gap = 2131230722;
        public static final int activity_vertical_margin = 2131230723;
    }

    public static final class drawable {
        public static final int btn_erase_default = 2130837508;
        public static final int btn_erase_pressed = 2130837509;
        public static final int btn_erase_selected = 2130837510;
        public static final int bulb_lit = 2130837529;
        public static final int bulb_unlit = 2130837530;
        public static final int commons_milerio_logo = 2130837564;
    }

    public static final class id {
        public static final int activity_permission = 2131427470;
        public static final int activity_welcome_buttons = 2131427482;
        public static final int activity_welcome_info = 2131427481;
        public static final int activity_welcome_pager = 2131427483;
        public static final int alpha_name = 2131427434;
        public static final int alpha_seekbar = 2131427436;
        public static final int alpha_value = 2131427435;
        public static final int billing_license_acquisition = 2131427428;
        public static final int billing_license_form = 2131427426;
        public static final int billling_license_products = 2131427427;
        public static final int billing_license_progress_bar = 2131427429;
        public static final int blue_name = 2131427443;
        public static final int blue_seekbar = 2131427445;
        public static final int blue_value = 2131427444;
        public static final int commons_about_btn_credits = 2131427409;
        public static final int commons_about_btn_done = 2131427410;
        public static final int commons_about_buttons = 2131427408;
        public static final int commons_about_contents = 2131427407;
        public static final int commons_billing_iab_layList = 2131427411;
        public static final int commons_billing_iab_layWait = 2131427417;
        public static final int commons_billing_iab_lvProducts = 2131427416;
        public static final int commons_billing_iab_progress = 2131427418;
        public static final int commons_billing_iab_tvDescription = 2131427412;
        public static final int commons_billing_iab_txtError = 2131427414;
        public static final int commons_billing_iab_txtInfo = 2131427413;
        public static final int commons_billing_iab_txtListEmpty = 2131427415;
        public static final int commons_billing_iab_txtWait = 2131427419;
        public static final int commons_billing_iabitem_layLine1 = 2131427420;
        public static final int commons_billing_iabitem_txtDescription = 2131427422;
        public static final int commons_billing_iabitem_txtItemType = 2131427424;
        public static final int commons_billing_iabitem_txtPrice = 2131427423;
        public static final int commons_billing_iabitem_txtPurchased = 2131427425;
        public static final int commons_billing_iabitem_txtTitle = 2131427421;
        public static final int commons_billing_license_product_descr = 2131427431;
        public static final int commons_billing_license_product_name = 2131427430;
        public static final int commons_billing_license_product_price = 2131427432;
        public static final int commons_help_btn_back = 2131427462;
        public static final int commons_help_btn_done = 2131427463;
        public static final int commons_help_buttons = 2131427461;
        public static final int commons_help_contents = 2131427460;
        public static final int commons_pwdDialog_edConfirmPwd = 2131427452;
        public static final int commons_pwdDialog_edNewPwd = 2131427450;
        public static final int commons_pwdDialog_edPwd = 2131427456;
        public static final int commons_pwdDialog_lblConfirmPwd = 2131427451;
        public static final int commons_pwdDialog_lblNewPwd = 2131427449;
        public static final int commons_pwdDialog_lblPwd = 2131427455;
        public static final int commons_pwdDialog_txtChangeDesc = 2131427448;
        public static final int commons_pwdDialog_txtDifferentPwd = 2131427446;
        public static final int commons_pwdDialog_txtEmptyPwd = 2131427447;
        public static final int commons_pwdDialog_txtEnterDesc = 2131427454;
        public static final int commons_pwdDialog_txtInvalidPwd = 2131427453;
        public static final int commons_setup_wizard_application_icon = 2131427473;
        public static final int commons_setup_wizard_application_name = 2131427474;
        public static final int commons_setup_wizard_application_title = 2131427472;
        public static final int commons_setup_wizard_back = 2131427477;
        public static final int commons_setup_wizard_content = 2131427476;
        public static final int commons_setup_wizard_next = 2131427478;
        public static final int commons_setup_wizard_title = 2131427475;
        public static final int commons_version_copyright = 2131427458;
        public static final int commons_version_link = 2131427459;
        public static final int commons_version_text = 2131427457;
        public static final int green_name = 2131427440;
        public static final int green_seekbar = 2131427442;
        public static final int green_value = 2131427441;
        public static final int linear_layout = 2131427361;
        public static final int linear_layout_page_indicator = 2131427480;
        public static final int manual_license_acquisition = 2131427468;
        public static final int manual_license_base64 = 2131427466;
        public static final int manual_license_device_id = 2131427465;
        public static final int manual_license_form = 2131427464;
        public static final int manual_license_import = 2131427467;
        public static final int manual_license_progress_bar = 2131427469;
        public static final int message = 2131427484;
        public static final int pager = 2131427479;
        public static final int permission_tvDummy = 2131427471;
        public static final int preview = 2131427433;
        public static final int red_name = 2131427437;
        public static final int red_seekbar = 2131427439;
        public static final int red_value = 2131427438;
        public static final int webview = 2131427362;
    }

    public static final class integer {
        public static final int commons_MOAS_product_id = 2131492869;
        public static final int commons_MOAS_product_id_debug = 2131492870;
        public static final int commons_welcome_activity_pages = 2131492871;
    }

    public static final class layout {
        public static final int abstract_setup_wizard_fragment = 2130903040;
        public static final int commons_about = 2130903049;
        public static final int commons_activity_iab_list = 2130903050;
        public static final int commons_activity_iab_list_item = 2130903051;
        public static final int commons_billing_license = 2130903052;
        public static final int commons_billing_license_product = 2130903053;
        public static final int commons_color_picker = 2130903054;
        public static final int commons_dialog_change_password = 2130903055;
        public static final int commons_dialog_enter_password = 2130903056;
        public static final int commons_dlg_version = 2130903057;
        public static final int commons_help = 2130903058;
        public static final int commons_manual_license = 2130903059;
        public static final int commons_permission = 2130903060;
        public static final int commons_preferences_adapter_item = 2130903061;
        public static final int commons_setup_wizard = 2130903062;
        public static final int commons_setup_wizard_html = 2130903063;
        public static final int commons_welcome_activity = 2130903064;
        public static final int commons_welcome_wait = 2130903065;
    }

    public static final class string {
        public static final int commons_MOAS_licenseFile = 2131100397;
        public static final int commons_MOAS_product_name = 2131100391;
        public static final int commons_MOAS_product_namefolder = 2131100392;
        public static final int commons_MOAS_server_url = 2131100393;
        public static final int commons_agreement_btn_agree = 2131099904;
        public static final int commons_agreement_btn_decline = 2131099905;
        public static final int commons_agreement_title = 2131099906;
        public static final int commons_android_market_publickey = 2131100394;
        public static final int commons_application_manager_none_name = 2131099902;
        public static final int commons_application_manager_none_package = 2131099903;
        public static final int commons_billing_iab_error_already_purchased = 2131099907;
        public static final int commons_billing_iab_error_consume_purchase = 2131099908;
        public static final int commons_billing_iab_error_no_subscription = 2131099909;
        public static final int commons_billing_iab_error_purchase = 2131099910;
        public static final int commons_billing_iab_error_purchase_authenticity = 2131099911;
        public static final int commons_billing_iab_error_query_inventory = 2131099912;
        public static final int commons_billing_iab_error_query_owned_item = 2131099913;
        public static final int commons_billing_iab_error_setup = 2131099914;
        public static final int commons_billing_iab_error_setup_not_done = 2131099915;
        public static final int commons_billing_iab_error_start_consume_purchase = 2131099916;
        public static final int commons_billing_iab_error_start_purchase = 2131099917;
        public static final int commons_billing_iab_error_start_query_inventory = 2131099918;
        public static final int commons_billing_iab_error_start_query_owned_item = 2131099919;
        public static final int commons_billing_iab_purchase_type_inapp = 2131099920;
        public static final int commons_billing_iab_purchase_type_subscription = 2131099921;
        public static final int commons_billing_iab_title = 2131099922;
        public static final int commons_billing_iab_txtInfo_text = 2131099923;
        public static final int commons_billing_iab_txtListEmpty_text = 2131099924;
        public static final int commons_billing_iab_txtWait_text = 2131099925;
        public static final int commons_billing_license_checking_license = 2131099926;
        public static final int commons_billing_license_info = 2131099927;
        public static final int commons_billing_license_msg_ERR_BAD_RESPONSE = 2131099928;
        public static final int commons_billing_license_msg_ERR_REMOTE_EXCEPTION = 2131099929;
        public static final int commons_billing_license_msg_ERR_SEND_INTENT_FAILED = 2131099930;
        public static final int commons_billing_license_msg_ERR_SERVICE_ERROR = 2131099931;
        public static final int commons_billing_license_msg_ERR_SERVICE_UNAVAILABLE = 2131099932;
        public static final int commons_billing_license_msg_ERR_SUBSCRIPTIONS_NOT_AVAILABLE = 2131099933;
        public static final int commons_billing_license_msg_ERR_UNKNOWN_ERROR = 2131099934;
        public static final int commons_billing_license_msg_ERR_USER_CANCELLED = 2131099935;
        public static final int commons_billing_license_msg_ERR_VERIFICATION_FAILED = 2131099936;
        public static final int commons_billing_license_msg_just_purchase = 2131099937;
        public static final int commons_billing_license_msg_success = 2131099938;
        public static final int commons_billing_license_msg_unsupported = 2131099939;
        public static final int commons_billing_license_msg_unsupported_google_play_service = 2131099940;
        public static final int commons_billing_license_title = 2131099941;
        public static final int commons_button_abort = 2131099942;
        public static final int commons_button_buy = 2131099943;
        public static final int commons_button_cancel = 2131099944;
        public static final int commons_button_close = 2131099945;
        public static final int commons_button_no = 2131099946;
        public static final int commons_button_ok = 2131099947;
        public static final int commons_button_reset = 2131099948;
        public static final int commons_button_retry = 2131099949;
        public static final int commons_button_revert = 2131099950;
        public static final int commons_button_save = 2131099951;
        public static final int commons_button_yes = 2131099952;
        public static final int commons_color_picker_alpha = 2131099953;
        public static final int commons_color_picker_blue = 2131099954;
        public static final int commons_color_picker_green = 2131099955;
        public static final int commons_color_picker_preview = 2131099956;
        public static final int commons_color_picker_red = 2131099957;
        public static final int commons_color_picker_value = 2131100398;
        public static final int commons_credits_title = 2131099958;
        public static final int commons_error_fatal = 2131099959;
        public static final int commons_error_no_internet = 2131099960;
        public static final int commons_full_version_market = 2131100395;
        public static final int commons_help_btn_back = 2131099961;
        public static final int commons_help_btn_done = 2131099962;
        public static final int commons_homepage = 2131100396;
        public static final int commons_license_message = 2131099963;
        public static final int commons_manual_license_base64_hint = 2131099964;
        public static final int commons_manual_license_checking_license = 2131099965;
        public static final int commons_manual_license_device_id = 2131099966;
        public static final int commons_manual_license_import = 2131099967;
        public static final int commons_manual_license_info = 2131099968;
        public static final int commons_manual_license_msg_license_empty = 2131099969;
        public static final int commons_manual_license_msg_license_exception = 2131099970;
        public static final int commons_manual_license_msg_license_google_ko = 2131099971;
        public static final int commons_manual_license_msg_license_google_ok = 2131099972;
        public static final int commons_manual_license_msg_license_reset = 2131099973;
        public static final int commons_manual_license_msg_license_saved = 2131099974;
        public static final int commons_manual_license_msg_license_unknown = 2131099975;
        public static final int commons_manual_license_title = 2131099976;
        public static final int commons_message_device_util_confirm_enable_gps = 2131099977;
        public static final int commons_message_fileutil_cannot_create_dir = 2131099978;
        public static final int commons_message_invalid_format = 2131099979;
        public static final int commons_message_invalid_preference_value = 2131099980;
        public static final int commons_message_invalid_value = 2131099981;
        public static final int commons_message_please_wait = 2131099982;
        public static final int commons_preference_file_name = 2131100399;
        public static final int commons_preferences_about_category = 2131099983;
        public static final int commons_preferences_configuration_category = 2131099984;
        public static final int commons_preferences_export_preferences_button_summary = 2131099987;
        public static final int commons_preferences_export_preferences_button_title = 2131099988;
        public static final int commons_preferences_export_preferences_error = 2131099985;
        public static final int commons_preferences_export_preferences_message = 2131099986;
        public static final int commons_preferences_general_category = 2131099989;
        public static final int commons_preferences_import_preferences_button_summary = 2131099997;
        public static final int commons_preferences_import_preferences_button_title = 2131099998;
        public static final int commons_preferences_import_preferences_error = 2131099990;
        public static final int commons_preferences_import_preferences_invalid_file = 2131099991;
        public static final int commons_preferences_import_preferences_message = 2131099992;
        public static final int commons_preferences_import_preferences_no_file_explorer_dialog_message = 2131099993;
        public static final int commons_preferences_import_preferences_no_file_explorer_dialog_no = 2131099994;
        public static final int commons_preferences_import_preferences_no_file_explorer_dialog_title = 2131099995;
        public static final int commons_preferences_import_preferences_no_file_explorer_dialog_yes = 2131099996;
        public static final int commons_preferences_license_status_dialog_btn_billing = 2131099999;
        public static final int commons_preferences_license_status_dialog_btn_manual = 2131100000;
        public static final int commons_preferences_license_status_dialog_btn_reset = 2131100001;
        public static final int commons_preferences_license_status_dialog_msg_demo = 2131100002;
        public static final int commons_preferences_license_status_dialog_msg_err = 2131100003;
        public static final int commons_preferences_license_status_dialog_msg_expired = 2131100004;
        public static final int commons_preferences_license_status_dialog_msg_inapp = 2131100005;
        public static final int commons_preferences_license_status_dialog_msg_ko = 2131100006;
        public static final int commons_preferences_license_status_dialog_msg_ok_android_market = 2131100007;
        public static final int commons_preferences_license_status_dialog_msg_ok_billing = 2131100008;
        public static final int commons_preferences_license_status_dialog_msg_ok_file = 2131100009;
        public static final int commons_preferences_license_status_dialog_msg_ok_manual = 2131100010;
        public static final int commons_preferences_license_status_dialog_msg_ok_setup = 2131100011;
        public static final int commons_preferences_license_status_dialog_msg_update_android_market = 2131100012;
        public static final int commons_preferences_license_status_dialog_msg_update_file = 2131100013;
        public static final int commons_preferences_license_status_dialog_msg_update_manual = 2131100014;
        public static final int commons_preferences_license_status_dialog_msg_wait = 2131100015;
        public static final int commons_preferences_license_status_summary = 2131100016;
        public static final int commons_preferences_license_status_title = 2131100017;
        public static final int commons_preferences_manual_link = 2131100400;
        public static final int commons_preferences_manual_summary = 2131100018;
        public static final int commons_preferences_manual_title = 2131100019;
        public static final int commons_preferences_password_summary = 2131100029;
        public static final int commons_preferences_password_title = 2131100030;
        public static final int commons_preferences_systemid_clipboard = 2131100020;
        public static final int commons_preferences_systemid_summary = 2131100021;
        public static final int commons_preferences_systemid_title = 2131100022;
        public static final int commons_preferences_validator_mandatory = 2131100031;
        public static final int commons_preferences_version_summary = 2131100023;
        public static final int commons_preferences_version_title = 2131100024;
        public static final int commons_preferences_videos_summary = 2131100025;
        public static final int commons_preferences_videos_title = 2131100026;
        public static final int commons_preferences_videos_url = 2131100401;
        public static final int commons_preferences_welcome_summary = 2131100027;
        public static final int commons_preferences_welcome_title = 2131100028;
        public static final int commons_pwdDialog_btChangePassword = 2131100032;
        public static final int commons_pwdDialog_btClearPassword = 2131100033;
        public static final int commons_pwdDialog_btUnlockSettings = 2131100034;
        public static final int commons_pwdDialog_lblConfirmPwd_text = 2131100035;
        public static final int commons_pwdDialog_lblNewPwd_text = 2131100036;
        public static final int commons_pwdDialog_lblPwd_text = 2131100037;
        public static final int commons_pwdDialog_toast_protectionSuspended = 2131100038;
        public static final int commons_pwdDialog_toast_settingsProtected = 2131100039;
        public static final int commons_pwdDialog_txtChangeDesc_text = 2131100040;
        public static final int commons_pwdDialog_txtDifferentPwd_text = 2131100041;
        public static final int commons_pwdDialog_txtEmptyPwd_text = 2131100042;
        public static final int commons_pwdDialog_txtEnterDesc_text = 2131100043;
        public static final int commons_pwdDialog_txtInvalidPwd_text = 2131100044;
        public static final int commons_setup_wizard_back = 2131100045;
        public static final int commons_setup_wizard_end = 2131100046;
        public static final int commons_setup_wizard_next = 2131100047;
        public static final int commons_setup_wizard_test = 2131100048;
        public static final int commons_version_btn_credits = 2131100049;
        public static final int commons_version_copyright = 2131100050;
        public static final int commons_version_detail = 2131100402;
        public static final int commons_version_note = 2131100051;
        public static final int commons_version_text = 2131100052;
        public static final int commons_version_years = 2131100403;
        public static final int commons_welcome_activity_languages = 2131100404;
        public static final int commons_welcome_activity_swipe_more = 2131100053;
        public static final int commons_welcome_activity_swipe_start = 2131100054;
        public static final int permission_msg_BluetoothNotActivated = 2131100180;
        public static final int permission_msg_GpsNotActivated = 2131100181;
        public static final int permission_msg_PermissionsNotAccepted = 2131100182;
        public static final int permission_msg_confirm_activate_gps = 2131100183;
    }

    public static final class styleable {
        public static final int[] EditTextPreferenceExt = new int[]{2130771972, 2130771973};
        public static final int EditTextPreferenceExt_dialogCmdText = 1;
        public static final int EditTextPreferenceExt_dialogHint = 0;
    }

    public static final class xml {
        public static final int commons_preferences = 2130968577;
    }
}
