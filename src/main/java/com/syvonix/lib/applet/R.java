package com.syvonix.lib.applet;

/**
 * The applet SDK's resources that the host app names through this class. They are the app's own
 * resources (one R for the whole build), so the ids are the app's.
 */
public final class R {

    public static final class color {
        public static final int color_666666 = com.games.yikegames.R.color.color_666666;
    }

    public static final class layout {
        public static final int fin_applet_activity_home = com.games.yikegames.R.layout.fin_applet_activity_home;
        public static final int fin_applet_component_page = com.games.yikegames.R.layout.fin_applet_component_page;
        public static final int fin_applet_activity_applet_scope_manage = com.games.yikegames.R.layout.fin_applet_activity_applet_scope_manage;
        public static final int fin_applet_activity_applet_scope_setting = com.games.yikegames.R.layout.fin_applet_activity_applet_scope_setting;
        public static final int fin_applet_activity_applet_scope_location = com.games.yikegames.R.layout.fin_applet_activity_applet_scope_location;
        public static final int fin_applet_item_scope_manage = com.games.yikegames.R.layout.fin_applet_item_scope_manage;
        public static final int fin_applet_item_applet_scope = com.games.yikegames.R.layout.fin_applet_item_applet_scope;
        public static final int fin_applet_item_applet_scope_location = com.games.yikegames.R.layout.fin_applet_item_applet_scope_location;
        public static final int fin_applet_shortcut_hint_dialog = com.games.yikegames.R.layout.fin_applet_shortcut_hint_dialog;
        public static final int fin_applet_activity_web_view = com.games.yikegames.R.layout.fin_applet_activity_web_view;
    }

    public static final class id {
        public static final int fin_applet_root = com.games.yikegames.R.id.fin_applet_root;
        public static final int fin_applet_error_page = com.games.yikegames.R.id.fin_applet_error_page;
        public static final int fin_applet_error_title = com.games.yikegames.R.id.fin_applet_error_title;
        public static final int fin_applet_error_message = com.games.yikegames.R.id.fin_applet_error_message;
        public static final int fin_applet_loading_page = com.games.yikegames.R.id.fin_applet_loading_page;
        public static final int fin_applet_loading_title = com.games.yikegames.R.id.fin_applet_loading_title;
        public static final int pageLayout = com.games.yikegames.R.id.pageLayout;
        public static final int webLayout = com.games.yikegames.R.id.webLayout;
        public static final int coverLayout = com.games.yikegames.R.id.coverLayout;
        public static final int navigationBar = com.games.yikegames.R.id.navigationBar;
        public static final int capsuleView = com.games.yikegames.R.id.capsuleView;
        public static final int tvEmpty = com.games.yikegames.R.id.tvEmpty;
        public static final int recyclerView = com.games.yikegames.R.id.recyclerView;
        public static final int riv = com.games.yikegames.R.id.riv;
        public static final int tvName = com.games.yikegames.R.id.tvName;
        public static final int tvScope = com.games.yikegames.R.id.tvScope;
        public static final int tvDesc = com.games.yikegames.R.id.tvDesc;
        public static final int scopeSwitch = com.games.yikegames.R.id.scopeSwitch;
        public static final int tvWhen = com.games.yikegames.R.id.tvWhen;
        public static final int rgLocation = com.games.yikegames.R.id.rgLocation;
        public static final int rbDisallow = com.games.yikegames.R.id.rbDisallow;
        public static final int rbAllowUsing = com.games.yikegames.R.id.rbAllowUsing;
        public static final int rbAllow = com.games.yikegames.R.id.rbAllow;
        public static final int fin_applet_camera_id = com.games.yikegames.R.id.fin_applet_camera_id;
        public static final int fin_applet_camera_webview_id = com.games.yikegames.R.id.fin_applet_camera_webview_id;
        public static final int fin_applet_camera_page_core_id = com.games.yikegames.R.id.fin_applet_camera_page_core_id;
        public static final int fin_applet_player_window = com.games.yikegames.R.id.fin_applet_player_window;
        public static final int root = com.games.yikegames.R.id.root;
        public static final int tvHintContent = com.games.yikegames.R.id.tvHintContent;
        public static final int tvBack = com.games.yikegames.R.id.tvBack;
        public static final int tvDetail = com.games.yikegames.R.id.tvDetail;
        public static final int webView = com.games.yikegames.R.id.webView;
    }

    public static final class style {
        public static final int FinAppletTheme_BottomSheet = com.games.yikegames.R.style.FinAppletTheme_BottomSheet;
        public static final int FinAppletTheme_BottomSheet_Dark = com.games.yikegames.R.style.FinAppletTheme_BottomSheet_Dark;
        public static final int FinCommonDialogTheme = com.games.yikegames.R.style.FinCommonDialogTheme;
    }

    public static final class string {
        public static final int fin_applet_router_url_scheme = com.games.yikegames.R.string.fin_applet_router_url_scheme;
        public static final int fin_error_nfc_not_supported = com.games.yikegames.R.string.fin_error_nfc_not_supported;
        public static final int fin_error_nfc_is_off = com.games.yikegames.R.string.fin_error_nfc_is_off;
        public static final int fin_error_nfc_unknown = com.games.yikegames.R.string.fin_error_nfc_unknown;
        public static final int fin_error_user_not_authorized = com.games.yikegames.R.string.fin_error_user_not_authorized;
        public static final int fin_error_invalid_parameter = com.games.yikegames.R.string.fin_error_invalid_parameter;
        public static final int fin_error_parse_ndef_msg_failed = com.games.yikegames.R.string.fin_error_parse_ndef_msg_failed;
        public static final int fin_error_nfc_discovery_already_started = com.games.yikegames.R.string.fin_error_nfc_discovery_already_started;
        public static final int fin_error_nfc_discovery_not_started = com.games.yikegames.R.string.fin_error_nfc_discovery_not_started;
        public static final int fin_error_tech_already_connected = com.games.yikegames.R.string.fin_error_tech_already_connected;
        public static final int fin_error_tech_not_connected = com.games.yikegames.R.string.fin_error_tech_not_connected;
        public static final int fin_error_nfc_tag_not_discovered = com.games.yikegames.R.string.fin_error_nfc_tag_not_discovered;
        public static final int fin_error_invalid_tech = com.games.yikegames.R.string.fin_error_invalid_tech;
        public static final int fin_error_unavailable_tech = com.games.yikegames.R.string.fin_error_unavailable_tech;
        public static final int fin_error_function_not_support = com.games.yikegames.R.string.fin_error_function_not_support;
        public static final int fin_error_system_internal_error = com.games.yikegames.R.string.fin_error_system_internal_error;
        public static final int fin_error_connect_fail = com.games.yikegames.R.string.fin_error_connect_fail;
        public static final int fin_applet_pull_to_refresh = com.games.yikegames.R.string.fin_applet_pull_to_refresh;
        public static final int fin_applet_refreshing = com.games.yikegames.R.string.fin_applet_refreshing;
        public static final int fin_applet_all_data_max_ten_mb = com.games.yikegames.R.string.fin_applet_all_data_max_ten_mb;
        public static final int fin_applet_single_key_max_one_mb = com.games.yikegames.R.string.fin_applet_single_key_max_one_mb;
        public static final int fin_applet_fdbk_report_desc_title = com.games.yikegames.R.string.fin_applet_fdbk_report_desc_title;
        public static final int fin_applet_min_sdk_version_error = com.games.yikegames.R.string.fin_applet_min_sdk_version_error;
        public static final int fin_applet_sdk_init_fail = com.games.yikegames.R.string.fin_applet_sdk_init_fail;
        public static final int fin_applet_error_code_applet_starting = com.games.yikegames.R.string.fin_applet_error_code_applet_starting;
        public static final int fin_applet_app_type_is_missing = com.games.yikegames.R.string.fin_applet_app_type_is_missing;
        public static final int fin_applet_app_type_is_invalid = com.games.yikegames.R.string.fin_applet_app_type_is_invalid;
        public static final int fin_applet_code_id_is_invalid = com.games.yikegames.R.string.fin_applet_code_id_is_invalid;
        public static final int fin_applet_applet_api_server_mismatched_message = com.games.yikegames.R.string.fin_applet_applet_api_server_mismatched_message;
        public static final int fin_applet_applet_api_server_mismatched_title = com.games.yikegames.R.string.fin_applet_applet_api_server_mismatched_title;
        public static final int fin_applet_app_id_is_invalid = com.games.yikegames.R.string.fin_applet_app_id_is_invalid;
        public static final int fin_applet_loading_failed_tip_without_message = com.games.yikegames.R.string.fin_applet_loading_failed_tip_without_message;
        public static final int fin_applet_error_code_unknown = com.games.yikegames.R.string.fin_applet_error_code_unknown;
        public static final int fin_applet_error_code_offline_app_key_invalid = com.games.yikegames.R.string.fin_applet_error_code_offline_app_key_invalid;
        public static final int fin_applet_error_code_net_work_error = com.games.yikegames.R.string.fin_applet_error_code_net_work_error;
        public static final int fin_applet_error_code_invalid_param = com.games.yikegames.R.string.fin_applet_error_code_invalid_param;
        public static final int fin_applet_error_code_sdk_not_init = com.games.yikegames.R.string.fin_applet_error_code_sdk_not_init;
        public static final int fin_applet_unzip_failed = com.games.yikegames.R.string.fin_applet_unzip_failed;
        public static final int fin_applet_framework_load_failed = com.games.yikegames.R.string.fin_applet_framework_load_failed;
        public static final int fin_applet_service_exception_download_failed = com.games.yikegames.R.string.fin_applet_service_exception_download_failed;
        public static final int fin_applet_network_cannot_connect = com.games.yikegames.R.string.fin_applet_network_cannot_connect;
        public static final int fin_applet_package_json_null = com.games.yikegames.R.string.fin_applet_package_json_null;
        public static final int fin_applet_path_null = com.games.yikegames.R.string.fin_applet_path_null;
        public static final int fat_file_not_exist = com.games.yikegames.R.string.fat_file_not_exist;
        public static final int fin_applet_scope_user_info = com.games.yikegames.R.string.fin_applet_scope_user_info;
        public static final int fin_applet_scope_user_location = com.games.yikegames.R.string.fin_applet_scope_user_location;
        public static final int fin_applet_scope_user_location_background = com.games.yikegames.R.string.fin_applet_scope_user_location_background;
        public static final int fin_applet_scope_address = com.games.yikegames.R.string.fin_applet_scope_address;
        public static final int fin_applet_scope_record = com.games.yikegames.R.string.fin_applet_scope_record;
        public static final int fin_applet_scope_camera = com.games.yikegames.R.string.fin_applet_scope_camera;
        public static final int fin_applet_scope_write_photos_album = com.games.yikegames.R.string.fin_applet_scope_write_photos_album;
        public static final int fin_applet_scope_bluetooth = com.games.yikegames.R.string.fin_applet_scope_bluetooth;
        public static final int fin_applet_scope_phone_number = com.games.yikegames.R.string.fin_applet_scope_phone_number;
        public static final int fin_applet_scope_request_message = com.games.yikegames.R.string.fin_applet_scope_request_message;
        public static final int fin_applet_scope_allow = com.games.yikegames.R.string.fin_applet_scope_allow;
        public static final int fin_applet_scope_deny = com.games.yikegames.R.string.fin_applet_scope_deny;
        public static final int fin_applet_scope_manage = com.games.yikegames.R.string.fin_applet_scope_manage;
        public static final int fin_applet_scope_manage_empty = com.games.yikegames.R.string.fin_applet_scope_manage_empty;
        public static final int fin_applet_applet_scope_unused = com.games.yikegames.R.string.fin_applet_applet_scope_unused;
        public static final int fin_applet_other_count = com.games.yikegames.R.string.fin_applet_other_count;
        public static final int fin_applet_scope_disallow = com.games.yikegames.R.string.fin_applet_scope_disallow;
        public static final int fin_applet_scope_location_disallow = com.games.yikegames.R.string.fin_applet_scope_location_disallow;
        public static final int fin_applet_scope_location_allow_using_short = com.games.yikegames.R.string.fin_applet_scope_location_allow_using_short;
        public static final int fin_applet_scope_location_allow_short = com.games.yikegames.R.string.fin_applet_scope_location_allow_short;
        public static final int fin_applet_scope_location = com.games.yikegames.R.string.fin_applet_scope_location;
        public static final int fin_applet_scope_location_background = com.games.yikegames.R.string.fin_applet_scope_location_background;
        public static final int fin_applet_scope_photos_album = com.games.yikegames.R.string.fin_applet_scope_photos_album;
        public static final int fin_applet_scope_invoice_title = com.games.yikegames.R.string.fin_applet_scope_invoice_title;
        public static final int fin_applet_remote_debug_connect_failure = com.games.yikegames.R.string.fin_applet_remote_debug_connect_failure;
        public static final int fin_applet_remote_debug_disconnected = com.games.yikegames.R.string.fin_applet_remote_debug_disconnected;
        public static final int fin_applet_remote_debug_illegal_argument = com.games.yikegames.R.string.fin_applet_remote_debug_illegal_argument;
        public static final int fin_applet_remote_debug_confirm_exit = com.games.yikegames.R.string.fin_applet_remote_debug_confirm_exit;
        public static final int fin_applet_confirm = com.games.yikegames.R.string.fin_applet_confirm;
        public static final int fin_applet_cancel = com.games.yikegames.R.string.fin_applet_cancel;
        public static final int fin_applet_add_to_desktop_hint_content = com.games.yikegames.R.string.fin_applet_add_to_desktop_hint_content;
        public static final int fin_applet_more_menu_desktop = com.games.yikegames.R.string.fin_applet_more_menu_desktop;
    }
}
