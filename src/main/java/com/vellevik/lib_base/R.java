package com.vellevik.lib_base;

public final class R {
    public static final class attr {
        public static int duration_max = 2130969151;
        public static int iconLeft = 2130969319;
        public static int iconMargin = 2130969320;
        public static int iconRight = 2130969322;
        public static int iconSize = 2130969323;
        public static int iconSrc = 2130969325;
        public static int indicatorDotHeight = 2130969344;
        public static int indicatorNormalColor = 2130969346;
        public static int indicatorNormalWidth = 2130969347;
        public static int indicatorSelectedColor = 2130969348;
        public static int indicatorSelectedWidth = 2130969349;
        public static int indicatorSpace = 2130969351;
        public static int synthesized_default_image = 2130970267;
        public static int synthesized_image_bg = 2130970268;
        public static int synthesized_image_gap = 2130970269;
        public static int synthesized_image_size = 2130970270;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131099710;
        public static int colorPrimary = 2131099751;
        public static int color_00B849 = 2131099757;
        public static int color_07C060 = 2131099758;
        public static int color_07C160 = 2131099759;
        public static int color_161823 = 2131099760;
        public static int color_434343 =2131099761;
        public static int color_60646B = 2131099762;
        public static int color_8A9099 = 2131099763;
        public static int color_919499 = 2131099764;
        public static int color_D8D8D8 = 2131099765;
        public static int color_EDEDED = 2131099766;
        public static int color_F5F6F7 = 2131099767;
        public static int color_F5F7FA = 2131099768;
        public static int color_FF6633 = 2131099770;
        public static int navigationBarColor = 2131100629;
        public static int statusBarColor = 2131100769;
        public static int transparent = 2131100793;
        public static int white = 2131100836;

        private color() {
        }
    }

    public static final class drawable {
        public static int base_permission_description_popup_bg = 2131230885;
        public static int chat_camera_back_btn_icon = 2131231031;
        public static int chat_camera_cancel_btn_icon = 2131231032;
        public static int chat_camera_commit_bg = 2131231033;
        public static int chat_camera_commit_btn_icon = 2131231034;
        public static int chat_camera_select_image_icon = 2131231035;
        public static int chat_camera_switchcamera = 2131231036;
        public static int chat_ic_back = 2131231037;
        public static int icon_back = 2131231596;
        public static int icon_cha = 2131231597;
        public static int icon_refresh = 2131231608;
        public static int loading_bg = 2131231886;
        public static int shape_202124_a40_rx12 = 2131232365;
        public static int shape_picture_select_send = 2131232395;
        public static int shape_picture_select_send_normal = 2131232396;
        public static int shape_ps_num_oval = 2131232398;
        public static int shape_ps_original_checkbox = 2131232399;
        public static int shape_transparent_a50_rx24 = 2131232402;
        public static int shape_white_r10 = 2131232407;
        public static int shape_white_r16 = 2131232408;
        public static int shape_white_r20 = 2131232409;
        public static int shape_white_r40 = 2131232410;
        public static int shape_white_r8 = 2131232411;
        public static int shape_white_rx24_a12 = 2131232413;
        public static int shape_white_top_r16 = 2131232414;
        public static int toast_bg = 2131232425;

        private drawable() {
        }
    }

    public static final class id {
        public static int back_btn = 2131362084;
        public static int btn_center_line = 2131362135;
        public static int camera_view = 2131362163;
        public static int cancel_btn = 2131362165;
        public static int capture_btn = 2131362167;
        public static int capture_layout = 2131362168;
        public static int confirm_btn = 2131362343;
        public static int dialogRootView = 2131362403;
        public static int focus_view = 2131362830;
        public static int frame_container = 2131362836;
        public static int image_photo = 2131362891;
        public static int image_switch = 2131362893;
        public static int select_image_btn = 2131365155;
        public static int text_tips = 2131365283;
        public static int tvCancel = 2131365369;
        public static int tvContent = 2131365376;
        public static int tvFilingNumber = 2131365383;
        public static int tvOk = 2131365390;
        public static int tvTitle = 2131365408;
        public static int tv_msg = 2131365480;
        public static int tv_permission_description_message = 2131365493;
        public static int tv_text = 2131365521;
        public static int video_preview = 2131365586;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_normal = 2131558441;
        public static int base_permission_description_popup = 2131558506;
        public static int chat_camera_capture_layout = 2131558519;
        public static int chat_input_camera_view = 2131558520;
        public static int dialog_custom_loading = 2131558554;
        public static int dialog_msg = 2131558558;
        public static int fragment_chat_camera_layout = 2131558678;
        public static int toast_custom = 2131559367;
        public static int view_filing_number_info = 2131559385;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131951709;
        public static int base_chat_group_title = 2131951711;
        public static int base_common_permission_access_media_location = 2131951712;
        public static int base_common_permission_activity_recognition_api29 = 2131951713;
        public static int base_common_permission_activity_recognition_api30 = 2131951714;
        public static int base_common_permission_alarms_reminders = 2131951715;
        public static int base_common_permission_alert = 2131951716;
        public static int base_common_permission_all_file_access = 2131951717;
        public static int base_common_permission_allow_notifications = 2131951718;
        public static int base_common_permission_allow_notifications_access = 2131951719;
        public static int base_common_permission_apps_with_usage_access = 2131951720;
        public static int base_common_permission_background_default_option_label = 2131951721;
        public static int base_common_permission_background_location_fail_hint = 2131951722;
        public static int base_common_permission_background_sensors_fail_hint = 2131951723;
        public static int base_common_permission_body_sensors = 2131951724;
        public static int base_common_permission_body_sensors_background = 2131951725;
        public static int base_common_permission_calendar = 2131951726;
        public static int base_common_permission_call_logs = 2131951727;
        public static int base_common_permission_camera = 2131951728;
        public static int base_common_permission_colon = 2131951729;
        public static int base_common_permission_comma = 2131951730;
        public static int base_common_permission_contacts = 2131951731;
        public static int base_common_permission_denied = 2131951732;
        public static int base_common_permission_description_title = 2131951733;
        public static int base_common_permission_display_over_other_apps = 2131951734;
        public static int base_common_permission_do_not_disturb_access = 2131951735;
        public static int base_common_permission_fail_assign_hint = 2131951736;
        public static int base_common_permission_fail_hint = 2131951737;
        public static int base_common_permission_get_installed_apps = 2131951738;
        public static int base_common_permission_goto_setting_page = 2131951739;
        public static int base_common_permission_granted = 2131951740;
        public static int base_common_permission_ignore_battery_optimize = 2131951741;
        public static int base_common_permission_image_and_video = 2131951742;
        public static int base_common_permission_install_unknown_apps = 2131951743;
        public static int base_common_permission_location = 2131951744;
        public static int base_common_permission_location_background = 2131951745;
        public static int base_common_permission_manual_assign_fail_background_location_hint = 2131951746;
        public static int base_common_permission_manual_assign_fail_background_sensors_hint = 2131951747;
        public static int base_common_permission_manual_assign_fail_hint = 2131951748;
        public static int base_common_permission_manual_fail_hint = 2131951749;
        public static int base_common_permission_media_location_hint_fail = 2131951750;
        public static int base_common_permission_microphone = 2131951751;
        public static int base_common_permission_modify_system_settings = 2131951752;
        public static int base_common_permission_music_and_audio = 2131951753;
        public static int base_common_permission_nearby_devices = 2131951754;
        public static int base_common_permission_phone = 2131951755;
        public static int base_common_permission_picture_in_picture = 2131951756;
        public static int base_common_permission_post_notifications = 2131951757;
        public static int base_common_permission_sms = 2131951758;
        public static int base_common_permission_storage = 2131951759;
        public static int base_common_permission_unknown = 2131951760;
        public static int base_common_permission_vpn = 2131951761;
        public static int base_data_parsing_failure = 2131951762;
        public static int base_http_bad_request = 2131951763;
        public static int base_http_conflict = 2131951764;
        public static int base_http_forbidden = 2131951765;
        public static int base_http_gateway_timeout = 2131951766;
        public static int base_http_not_found = 2131951767;
        public static int base_http_payload_too_large = 2131951768;
        public static int base_http_server_error = 2131951769;
        public static int base_http_too_many_requests = 2131951770;
        public static int base_http_unauthorized = 2131951771;
        public static int base_http_unavailable = 2131951772;
        public static int base_i_know = 2131951773;
        public static int base_loading = 2131951774;
        public static int base_menu_cancel = 2131951776;
        public static int base_menu_sure = 2131951777;
        public static int base_network_connection_error = 2131951778;
        public static int base_network_connection_timeout = 2131951779;
        public static int base_network_io_error = 2131951780;
        public static int base_network_protocol_error = 2131951781;
        public static int base_network_request_canceled = 2131951782;
        public static int base_network_request_interrupted = 2131951783;
        public static int base_network_response_incomplete = 2131951784;
        public static int base_network_socket_error = 2131951785;
        public static int base_network_unknown_host_error = 2131951786;
        public static int base_request_failed = 2131951787;
        public static int base_scan_permission_request = 2131951788;
        public static int base_send = 2131951789;
        public static int base_send_format_number = 2131951790;
        public static int base_ssl_certificate_error = 2131951791;
        public static int base_tips_max_image = 2131951792;
        public static int base_tips_max_video = 2131951793;
        public static int not_have_external_storage = 2131952450;
        public static int open_file_tips = 2131952453;
        public static int record_null = 2131952552;
        public static int record_occupied = 2131952553;
        public static int record_time_tip = 2131952554;
        public static int save_file_failed = 2131952561;
        public static int save_file_success = 2131952562;
        public static int tap_capture = 2131952782;
        public static int tap_tips = 2131952783;
        public static int tap_video = 2131952784;

        private string() {
        }
    }

    public static final class style {
        public static int BottomSheetDialogFragmentStyle = 2132017454;
        public static int BottomSheetDialogFragmentTheme = 2132017455;
        public static int FullScreenDialogThemeTransparent = 2132017516;
        public static int MsgDialogThemeR16 = 2132017545;
        public static int MsgDialogThemeTransparent = 2132017546;
        public static int TopRounded20ImageView = 2132018043;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] BannerIndicatorView = new int[]{2130969344, 2130969346, 2130969347, 2130969348, 2130969349, 2130969351};
        public static int BannerIndicatorView_indicatorDotHeight = 0;
        public static int BannerIndicatorView_indicatorNormalColor = 1;
        public static int BannerIndicatorView_indicatorNormalWidth = 2;
        public static int BannerIndicatorView_indicatorSelectedColor = 3;
        public static int BannerIndicatorView_indicatorSelectedWidth = 4;
        public static int BannerIndicatorView_indicatorSpace = 5;
        public static int[] CameraView = new int[]{2130969151, 2130969319, 2130969320, 2130969322, 2130969323, 2130969325};
        public static int CameraView_duration_max = 0;
        public static int CameraView_iconLeft = 1;
        public static int CameraView_iconMargin = 2;
        public static int CameraView_iconRight = 3;
        public static int CameraView_iconSize = 4;
        public static int CameraView_iconSrc = 5;
        public static int[] SynthesizedImageView = new int[]{2130970267, 2130970268, 2130970269, 2130970270};
        public static int SynthesizedImageView_synthesized_default_image = 0;
        public static int SynthesizedImageView_synthesized_image_bg = 1;
        public static int SynthesizedImageView_synthesized_image_gap = 2;
        public static int SynthesizedImageView_synthesized_image_size = 3;

        private styleable() {
        }
    }

    public static final class xml {
        public static int file_paths_public = 2132148233;

        private xml() {
        }
    }
}
