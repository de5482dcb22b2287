package com.example.remote_camera;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131099681;
        public static int pink = 2131099723;
        public static int purple_200 = 2131099732;
        public static int purple_500 = 2131099733;
        public static int purple_700 = 2131099734;
        public static int teal_200 = 2131099747;
        public static int teal_700 = 2131099748;
        public static int white = 2131099753;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_backward_frame_fill = 2131230888;
        public static int ic_forward_frame_fill = 2131230895;
        public static int ic_info = 2131230896;
        public static int ic_launcher_background = 2131230897;
        public static int ic_launcher_foreground = 2131230898;
        public static int ic_launcher_foreground_final = 2131230899;
        public static int ic_launcher_foreground_original = 2131230900;
        public static int ic_launcher_foreground_scaled = 2131230901;
        public static int ic_live_photo = 2131230902;
    }

    public static final class layout {
        private layout() {}

        public static int video_extraction_player_timebar = 2131558451;
        public static int video_extraction_timebar_controls = 2131558452;
        public static int view_membership_video_player = 2131558453;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class raw {
        private raw() {}

        public static int fragment_shader_transformation_hdr_internal_es3 = 2131755017;
    }

    public static final class string {
        private string() {}

        public static int activate_pro = 2131820571;
        public static int add_watermark = 2131820572;
        public static int agree_terms = 2131820573;
        public static int all_data_reset = 2131820574;
        public static int api_device_limit_reached = 2131820576;
        public static int api_invalid_code = 2131820577;
        public static int api_invalid_response = 2131820578;
        public static int app_name = 2131820579;
        public static int apple_logo_desc = 2131820580;
        public static int auto_mode = 2131820581;
        public static int back = 2131820582;
        public static int back_camera = 2131820583;
        public static int cache_clear_failed = 2131820584;
        public static int cache_cleared = 2131820585;
        public static int camera_permission_usage_reason = 2131820593;
        public static int camera_permission_usage_title = 2131820594;
        public static int cancel = 2131820595;
        public static int cancel_anytime = 2131820596;
        public static int cannot_open_link = 2131820597;
        public static int check_payment_failed = 2131820598;
        public static int check_spam_folder_hint = 2131820599;
        public static int clear_cache = 2131820600;
        public static int clip_end_time = 2131820601;
        public static int clip_start_time = 2131820602;
        public static int close = 2131820603;
        public static int color_all_match = 2131820606;
        public static int color_chick_yellow = 2131820607;
        public static int color_cool_white = 2131820608;
        public static int color_fresh_blue = 2131820609;
        public static int color_girl_pink = 2131820610;
        public static int color_purple_web = 2131820611;
        public static int color_skin_smooth = 2131820612;
        public static int confirm = 2131820613;
        public static int confirm_delete_watermark = 2131820614;
        public static int contact_us = 2131820615;
        public static int continue_anyway = 2131820616;
        public static int copied_to_clipboard = 2131820617;
        public static int copy = 2131820618;
        public static int create_order_failed = 2131820619;
        public static int current_frame = 2131820620;
        public static int current_position = 2131820621;
        public static int custom_watermark = 2131820622;
        public static int default_watermark_black = 2131820625;
        public static int default_watermark_white = 2131820626;
        public static int delete = 2131820627;
        public static int delete_account = 2131820628;
        public static int delete_watermark = 2131820629;
        public static int device_auto_logout_hint = 2131820630;
        public static int device_list_title = 2131820631;
        public static int device_management = 2131820632;
        public static int done = 2131820633;
        public static int duration_format = 2131820635;
        public static int email_address = 2131820636;
        public static int email_empty_error = 2131820637;
        public static int email_invalid_error = 2131820638;
        public static int email_login_subtitle = 2131820639;
        public static int email_login_title = 2131820640;
        public static int email_placeholder = 2131820641;
        public static int email_typo_alert_message = 2131820642;
        public static int email_typo_alert_title = 2131820643;
        public static int email_typo_keep_con = 2131820644;
        public static int email_typo_use_com = 2131820645;
        public static int enter_watermark_name = 2131820646;
        public static int enter_watermark_name_hint = 2131820647;
        public static int export_failed = 2131820700;
        public static int export_hdr_note = 2131820701;
        public static int export_live_photo = 2131820702;
        public static int export_live_photo_success_message = 2131820703;
        public static int export_original_image = 2131820704;
        public static int export_success = 2131820705;
        public static int export_success_message = 2131820706;
        public static int export_video_clip = 2131820707;
        public static int exporting = 2131820708;
        public static int exposure = 2131820709;
        public static int extract_failed = 2131820710;
        public static int extract_failed_dialog_message = 2131820711;
        public static int extract_failed_dialog_title = 2131820712;
        public static int extract_success = 2131820713;
        public static int extract_ultra_hd_original = 2131820714;
        public static int extracting = 2131820715;
        public static int extraction_mode = 2131820716;
        public static int feature_add_frame = 2131820717;
        public static int feature_album_cleanup = 2131820718;
        public static int feature_batch_live_photo = 2131820719;
        public static int feature_fill_light = 2131820720;
        public static int feature_stitch_live = 2131820721;
        public static int feature_video_frame = 2131820722;
        public static int feedback = 2131820723;
        public static int feedback_empty = 2131820724;
        public static int feedback_failed = 2131820725;
        public static int feedback_no_email_warning = 2131820726;
        public static int feedback_submitted = 2131820727;
        public static int fixed_duration_confirm = 2131820728;
        public static int fixed_duration_exceeds_video = 2131820729;
        public static int fixed_duration_seconds = 2131820730;
        public static int fixed_duration_title = 2131820731;
        public static int flash_always = 2131820732;
        public static int flash_auto = 2131820733;
        public static int flash_close = 2131820734;
        public static int flash_open = 2131820735;
        public static int free_access_new_features = 2131820736;
        public static int front_camera = 2131820737;
        public static int get_membership = 2131820738;
        public static int grid = 2131820739;
        public static int hd = 2131820740;
        public static int hdr = 2131820741;
        public static int hdr_disabled = 2131820742;
        public static int hdr_enabled = 2131820743;
        public static int help = 2131820744;
        public static int horizontal = 2131820745;
        public static int i_know = 2131820746;
        public static int id_copied = 2131820747;
        public static int ignore = 2131820748;
        public static int initializing = 2131820751;
        public static int invitation_code = 2131821009;
        public static int ios_redirect_dialog_message = 2131820752;
        public static int last_photo_preview = 2131820753;
        public static int light_enhancement_badge = 2131820754;
        public static int light_enhancement_close = 2131820755;
        public static int light_enhancement_coach_dismiss = 2131820756;
        public static int light_enhancement_coach_message = 2131820757;
        public static int light_enhancement_effect_answer = 2131820758;
        public static int light_enhancement_effect_hint = 2131820759;
        public static int light_enhancement_level_natural = 2131820760;
        public static int light_enhancement_level_original = 2131820761;
        public static int light_enhancement_level_soft = 2131820762;
        public static int light_enhancement_level_strong = 2131820763;
        public static int light_enhancement_level_vivid = 2131820764;
        public static int light_enhancement_swipe_hint = 2131820765;
        public static int light_enhancement_title = 2131820766;
        public static int live_cover_position = 2131820767;
        public static int live_cover_position_end = 2131820768;
        public static int live_cover_position_middle = 2131820769;
        public static int live_cover_position_start = 2131820770;
        public static int live_photo_cover_marker = 2131820771;
        public static int live_photo_duration_mode = 2131820772;
        public static int live_photo_duration_mode_fixed = 2131820773;
        public static int live_photo_duration_mode_free = 2131820774;
        public static int live_preview_dismiss_hint = 2131820775;
        public static int live_preview_hold_hint = 2131820776;
        public static int load_devices_failed = 2131820777;
        public static int load_failed = 2131820778;
        public static int loading = 2131820779;
        public static int loading_devices = 2131820780;
        public static int login = 2131820781;
        public static int login_failed = 2131820782;
        public static int logout = 2131820783;
        public static int manage_watermarks = 2131820840;
        public static int mode_live_photo = 2131820841;
        public static int mode_static_image = 2131820842;
        public static int mode_video = 2131820843;
        public static int more_options = 2131820844;
        public static int more_settings = 2131820845;
        public static int multi_device_share = 2131820846;
        public static int next_frame = 2131820848;
        public static int no_devices = 2131820849;
        public static int no_video_selected = 2131820850;
        public static int not_vip = 2131820852;
        public static int payment_description = 2131820855;
        public static int payment_init_failed = 2131820856;
        public static int payment_not_completed = 2131820857;
        public static int payment_success = 2131820858;
        public static int period_lifetime = 2131820859;
        public static int period_monthly = 2131820860;
        public static int period_weekly = 2131820861;
        public static int period_yearly = 2131820862;
        public static int permission_camera_reason = 2131820863;
        public static int permission_internet_reason = 2131820864;
        public static int permission_mac_address_reason = 2131820865;
        public static int permission_sensor_reason = 2131820866;
        public static int photo_cleaner_restart_confirm_message = 2131820867;
        public static int photo_cleaner_restart_confirm_title = 2131820868;
        public static int plan_default = 2131820869;
        public static int play_pause = 2131820870;
        public static int please_agree_terms = 2131820871;
        public static int please_login_first = 2131820872;
        public static int please_select_product = 2131820873;
        public static int please_wait = 2131820874;
        public static int preview_hide = 2131820875;
        public static int preview_show = 2131820876;
        public static int previous_frame = 2131820877;
        public static int privacy_agree = 2131820878;
        public static int privacy_policy = 2131820879;
        public static int privacy_policy_link = 2131820880;
        public static int privacy_policy_prefix = 2131820881;
        public static int privacy_reject = 2131820882;
        public static int privacy_title = 2131820883;
        public static int pro_vip = 2131820884;
        public static int processing_initializing = 2131820885;
        public static int processing_initializing_progress = 2131820886;
        public static int processing_video = 2131820887;
        public static int proxy_detected_message = 2131820888;
        public static int proxy_detected_title = 2131820889;
        public static int quota_exceeded_message = 2131820890;
        public static int quota_exceeded_title = 2131820891;
        public static int rate_app = 2131820894;
        public static int rating_confirm = 2131820895;
        public static int rating_dialog_message = 2131820896;
        public static int rating_dialog_title = 2131820897;
        public static int read_and_agree = 2131820898;
        public static int rename = 2131820899;
        public static int reset_to_default = 2131820900;
        public static int restore_purchase_question = 2131820901;
        public static int restore_success = 2131820902;
        public static int rotate_video = 2131820903;
        public static int rotate_video_degrees = 2131820904;
        public static int save_to_gallery = 2131820905;
        public static int saved_to_gallery = 2131820906;
        public static int select_login_method = 2131820908;
        public static int selecting_video = 2131820910;
        public static int send_code = 2131820911;
        public static int send_failed = 2131820912;
        public static int separator_dot = 2131820913;
        public static int set_clip_end = 2131820914;
        public static int set_clip_start = 2131820915;
        public static int settings_delete_confirm = 2131820916;
        public static int settings_logout_confirm = 2131820917;
        public static int settings_title = 2131820918;
        public static int share_app = 2131820919;
        public static int static_image_format = 2131820920;
        public static int static_image_format_jpeg = 2131820921;
        public static int static_image_format_png = 2131820922;
        public static int storage_permission_usage_reason = 2131820924;
        public static int storage_permission_usage_title = 2131820925;
        public static int submitting = 2131820926;
        public static int switch_camera = 2131820927;
        public static int system_time_exception_message = 2131820929;
        public static int system_time_exception_title = 2131820930;
        public static int tab_camera = 2131820932;
        public static int tab_camera_control = 2131820933;
        public static int tab_color_card = 2131820934;
        public static int tab_mine = 2131820935;
        public static int this_device = 2131820937;
        public static int timeline_pinch_zoom_hint = 2131820938;
        public static int total_duration = 2131820941;
        public static int total_frames = 2131820942;
        public static int try_again_later = 2131820943;
        public static int unit_gb = 2131820944;
        public static int unit_kb = 2131820945;
        public static int unit_mb = 2131820946;
        public static int unknown_error = 2131820947;
        public static int unlimited_original_photos = 2131820948;
        public static int update_dialog_cancel = 2131820949;
        public static int update_dialog_confirm = 2131820950;
        public static int update_dialog_message = 2131820951;
        public static int update_dialog_title = 2131820952;
        public static int update_now = 2131820953;
        public static int update_reminder = 2131820954;
        public static int use_original_video_capture_time = 2131820955;
        public static int user_agreement = 2131820956;
        public static int user_id_prefix = 2131820957;
        public static int version = 2131820958;
        public static int vertical = 2131820959;
        public static int video_display_fill_mode = 2131820960;
        public static int video_extraction_timeline = 2131820961;
        public static int video_frame_extraction = 2131820962;
        public static int video_load_failed_check_network = 2131820963;
        public static int video_unplayable_dialog_title = 2131820964;
        public static int video_watermark_toggle = 2131820965;
        public static int vip_service_agreement = 2131820966;
        public static int vip_slogan_1 = 2131820967;
        public static int vip_slogan_2 = 2131820968;
        public static int visitor = 2131820969;
        public static int watermark_delete_failed = 2131820970;
        public static int watermark_fill_lock_reason = 2131820971;
        public static int watermark_format_warning = 2131820972;
        public static int watermark_format_warning_message = 2131820973;
        public static int watermark_invalid_image = 2131820974;
        public static int watermark_library_add = 2131820975;
        public static int watermark_library_builtin = 2131820976;
        public static int watermark_library_custom = 2131820977;
        public static int watermark_library_default = 2131820978;
        public static int watermark_library_delete_message = 2131820979;
        public static int watermark_library_swipe_hint = 2131820980;
        public static int watermark_library_title = 2131820981;
        public static int watermark_management = 2131820982;
        public static int watermark_name = 2131820983;
        public static int watermark_none = 2131820984;
        public static int watermark_opacity = 2131820985;
        public static int watermark_png_required = 2131820986;
        public static int watermark_position_bottom = 2131820987;
        public static int watermark_position_bottom_center = 2131820988;
        public static int watermark_position_center = 2131820989;
        public static int watermark_position_settings = 2131820990;
        public static int watermark_position_top = 2131820991;
        public static int watermark_position_top_center = 2131820992;
        public static int watermark_preview_landscape = 2131820993;
        public static int watermark_preview_portrait = 2131820994;
        public static int watermark_replace = 2131820995;
        public static int watermark_rotation = 2131820996;
        public static int watermark_save_failed = 2131820997;
        public static int watermark_scale_settings = 2131820998;
        public static int watermark_selection = 2131820999;
        public static int watermark_too_large = 2131821000;
        public static int watermark_too_many = 2131821001;
        public static int wechat_login = 2131821002;
        public static int wechat_login_cancelled = 2131821003;
        public static int wechat_login_failed = 2131821004;
        public static int wechat_login_success = 2131821005;
        public static int wechat_not_installed = 2131821006;
        public static int wechat_support = 2131821007;
        public static int worry_free_purchase = 2131821008;
    }

    public static final class style {
        private style() {}

        public static int Theme_Fotee = 2131886381;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;
    }
}
