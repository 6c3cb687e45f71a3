package com.altalin;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f05000f;

    public static int splash_background = 0x7f050012;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_empty_albums = 0x7f07001e;

    public static int ic_empty_family = 0x7f07001f;

    public static int ic_empty_gallery = 0x7f070020;

    public static int ic_launcher_foreground = 0x7f070021;

    public static int ic_mascot_blue = 0x7f070022;

    public static int ic_mascot_coral = 0x7f070023;

    public static int ic_mascot_gold = 0x7f070024;

    public static int ic_mascot_teal = 0x7f070025;

    public static int ic_mascot_violet = 0x7f070026;

    public static int ic_onboarding_battery = 0x7f070027;

    public static int ic_onboarding_notifications = 0x7f070028;

    public static int ic_onboarding_photos = 0x7f070029;

    public static int ic_onboarding_sync = 0x7f07002a;

    public static int ic_onboarding_welcome = 0x7f07002b;
  }

  public static final class font {
    private font() {}

    public static int fredoka = 0x7f080000;

    public static int manrope = 0x7f080001;

    public static int material_symbols_outlined = 0x7f080002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class plurals {
    private plurals() {}

    public static int album_add_whole_confirm_title = 0x7f0d0000;

    public static int album_photo_count = 0x7f0d0001;

    public static int album_remove_confirm_body = 0x7f0d0002;

    public static int album_remove_confirm_title = 0x7f0d0003;

    public static int album_selected_count = 0x7f0d0004;

    public static int album_shared_with_count = 0x7f0d0005;

    public static int days_ago = 0x7f0d0006;

    public static int family_active_invites_count = 0x7f0d0007;

    public static int family_group_member_count = 0x7f0d0008;

    public static int gallery_item_count = 0x7f0d0009;

    public static int media_failure_attempts = 0x7f0d000a;

    public static int msg_added_photos_to_album = 0x7f0d000b;

    public static int msg_asked_family_to_resync = 0x7f0d000c;

    public static int msg_couldnt_add_some_photos = 0x7f0d000d;

    public static int msg_download_finished_all_failed = 0x7f0d000e;

    public static int msg_download_finished_all_saved = 0x7f0d000f;

    public static int msg_download_finished_partial = 0x7f0d0010;

    public static int msg_download_started_some_saved = 0x7f0d0011;

    public static int msg_download_started_zero_saved = 0x7f0d0012;

    public static int msg_photos_removed = 0x7f0d0013;

    public static int msg_photos_unsupported_format = 0x7f0d0014;

    public static int msg_shared_no_peers = 0x7f0d0015;

    public static int msg_sharing_items_count = 0x7f0d0016;

    public static int msg_sharing_members_count = 0x7f0d0017;

    public static int msg_still_missing_count = 0x7f0d0018;

    public static int sync_notification_new_photos = 0x7f0d0019;

    public static int sync_notification_new_photos_from_sender = 0x7f0d001a;
  }

  public static final class string {
    private string() {}

    public static int account_edit_profile_subtitle = 0x7f0f0000;

    public static int account_edit_profile_title = 0x7f0f0001;

    public static int account_feedback_email_subject = 0x7f0f0002;

    public static int account_send_feedback_subtitle = 0x7f0f0003;

    public static int account_send_feedback_title = 0x7f0f0004;

    public static int action_add = 0x7f0f0005;

    public static int action_allow = 0x7f0f0006;

    public static int action_cancel = 0x7f0f0007;

    public static int action_continue = 0x7f0f0008;

    public static int action_create = 0x7f0f0009;

    public static int action_dismiss = 0x7f0f000a;

    public static int action_done = 0x7f0f000b;

    public static int action_got_it = 0x7f0f000c;

    public static int action_join = 0x7f0f000d;

    public static int action_leave = 0x7f0f000e;

    public static int action_not_now = 0x7f0f000f;

    public static int action_ok = 0x7f0f0010;

    public static int action_remove = 0x7f0f0011;

    public static int action_save = 0x7f0f0012;

    public static int action_share = 0x7f0f0013;

    public static int action_tap_to_manage = 0x7f0f0014;

    public static int album_add_all = 0x7f0f0015;

    public static int album_add_whole_confirm_body = 0x7f0f0016;

    public static int album_create_new_album_button = 0x7f0f0017;

    public static int album_create_title = 0x7f0f0018;

    public static int album_detail_add_photos_label = 0x7f0f0019;

    public static int album_detail_adding_label = 0x7f0f001a;

    public static int album_download_full_size_label = 0x7f0f001b;

    public static int album_download_full_size_subtitle = 0x7f0f001c;

    public static int album_downloading_label = 0x7f0f001d;

    public static int album_leave_confirm_body = 0x7f0f001e;

    public static int album_leave_confirm_title = 0x7f0f001f;

    public static int album_leave_sharing_group_subtitle = 0x7f0f0020;

    public static int album_leave_sharing_group_title = 0x7f0f0021;

    public static int album_not_shared_yet = 0x7f0f0022;

    public static int album_rename_title = 0x7f0f0023;

    public static int album_section_unassigned = 0x7f0f0024;

    public static int album_share_to_another_group_empty = 0x7f0f0025;

    public static int album_share_to_another_group_no_tribes_empty = 0x7f0f0026;

    public static int album_share_to_another_group_subtitle = 0x7f0f0027;

    public static int album_share_to_another_group_title = 0x7f0f0028;

    public static int albums_empty_message = 0x7f0f0029;

    public static int app_name = 0x7f0f002b;

    public static int app_tour_add_member_body = 0x7f0f002c;

    public static int app_tour_add_member_title = 0x7f0f002d;

    public static int app_tour_add_photos_body = 0x7f0f002e;

    public static int app_tour_add_photos_title = 0x7f0f002f;

    public static int app_tour_albums_body = 0x7f0f0030;

    public static int app_tour_albums_title = 0x7f0f0031;

    public static int app_tour_family_body = 0x7f0f0032;

    public static int app_tour_family_title = 0x7f0f0033;

    public static int app_tour_gallery_body = 0x7f0f0034;

    public static int app_tour_gallery_title = 0x7f0f0035;

    public static int app_tour_new_album_body = 0x7f0f0036;

    public static int app_tour_new_album_title = 0x7f0f0037;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0042;

    public static int diagnostics_copy_crash = 0x7f0f0058;

    public static int diagnostics_copy_full_log = 0x7f0f0059;

    public static int diagnostics_crash_title = 0x7f0f005a;

    public static int diagnostics_filter_all = 0x7f0f005b;

    public static int diagnostics_recent_log_label = 0x7f0f005c;

    public static int diagnostics_title = 0x7f0f005d;

    public static int family_add_member_chooser_title = 0x7f0f005f;

    public static int family_add_member_dialog_title = 0x7f0f0060;

    public static int family_add_member_fab = 0x7f0f0061;

    public static int family_add_member_group_picker_title = 0x7f0f0062;

    public static int family_check_photos_label = 0x7f0f0063;

    public static int family_checking_label = 0x7f0f0064;

    public static int family_empty_message = 0x7f0f0065;

    public static int family_join_invite_body = 0x7f0f0066;

    public static int family_join_invite_title = 0x7f0f0067;

    public static int family_join_notification_channel_name = 0x7f0f0068;

    public static int family_join_notification_text = 0x7f0f0069;

    public static int family_join_notification_title = 0x7f0f006a;

    public static int family_pair_qr_subtitle = 0x7f0f006b;

    public static int family_pair_qr_title = 0x7f0f006c;

    public static int family_profile_avatar_content_description = 0x7f0f006d;

    public static int family_remove_member_body = 0x7f0f006e;

    public static int family_remove_member_title = 0x7f0f006f;

    public static int family_scan_code_subtitle = 0x7f0f0070;

    public static int family_scan_code_title = 0x7f0f0071;

    public static int family_scan_prompt = 0x7f0f0072;

    public static int family_self_you_label = 0x7f0f0073;

    public static int family_send_invite_subtitle = 0x7f0f0074;

    public static int family_send_invite_title = 0x7f0f0075;

    public static int family_sync_info_body = 0x7f0f0076;

    public static int family_sync_info_title = 0x7f0f0077;

    public static int family_version_footer = 0x7f0f0078;

    public static int gallery_add_whole_album_subtitle = 0x7f0f007a;

    public static int gallery_add_whole_album_title = 0x7f0f007b;

    public static int gallery_album_with_count = 0x7f0f007c;

    public static int gallery_empty_message = 0x7f0f007d;

    public static int gallery_grant_access = 0x7f0f007e;

    public static int gallery_new_album_option = 0x7f0f007f;

    public static int gallery_no_device_albums = 0x7f0f0080;

    public static int gallery_no_photos_found = 0x7f0f0081;

    public static int gallery_permission_rationale_denied = 0x7f0f0082;

    public static int gallery_permission_rationale_initial = 0x7f0f0083;

    public static int gallery_recents_label = 0x7f0f0084;

    public static int gallery_recommended_albums_title = 0x7f0f0085;

    public static int gallery_select_photos_subtitle = 0x7f0f0086;

    public static int gallery_select_photos_title = 0x7f0f0087;

    public static int gallery_share_to_album_title = 0x7f0f0088;

    public static int gcm_defaultSenderId = 0x7f0f0089;

    public static int google_api_key = 0x7f0f008a;

    public static int google_app_id = 0x7f0f008b;

    public static int google_crash_reporting_api_key = 0x7f0f008c;

    public static int google_storage_bucket = 0x7f0f008d;

    public static int grid_columns_switch_to_2 = 0x7f0f008e;

    public static int grid_columns_switch_to_3 = 0x7f0f008f;

    public static int groups_create_dialog_confirm = 0x7f0f0090;

    public static int groups_create_dialog_label = 0x7f0f0091;

    public static int groups_create_dialog_title = 0x7f0f0092;

    public static int groups_create_fab = 0x7f0f0093;

    public static int groups_leave_action = 0x7f0f0094;

    public static int groups_leave_confirm_body = 0x7f0f0095;

    public static int groups_leave_confirm_button = 0x7f0f0096;

    public static int groups_leave_confirm_title = 0x7f0f0097;

    public static int groups_paywall_body = 0x7f0f0098;

    public static int groups_paywall_purchase_button = 0x7f0f0099;

    public static int groups_paywall_title = 0x7f0f009a;

    public static int groups_rename_action = 0x7f0f009b;

    public static int invite_create_body = 0x7f0f009e;

    public static int invite_create_confirm = 0x7f0f009f;

    public static int invite_create_title = 0x7f0f00a0;

    public static int invite_error_auth = 0x7f0f00a1;

    public static int invite_error_malformed = 0x7f0f00a2;

    public static int invite_error_network = 0x7f0f00a3;

    public static int invite_error_timeout = 0x7f0f00a4;

    public static int invite_error_unknown = 0x7f0f00a5;

    public static int invite_error_version = 0x7f0f00a6;

    public static int invite_expired = 0x7f0f00a7;

    public static int invite_expiry_days = 0x7f0f00a8;

    public static int invite_expiry_hours = 0x7f0f00a9;

    public static int invite_expiry_minutes = 0x7f0f00aa;

    public static int invite_list_item_default_label = 0x7f0f00ab;

    public static int invite_list_title = 0x7f0f00ac;

    public static int invite_revoke = 0x7f0f00ad;

    public static int invite_share_chooser_title = 0x7f0f00ae;

    public static int invite_share_message = 0x7f0f00af;

    public static int invite_ttl_one_day = 0x7f0f00b0;

    public static int invite_ttl_one_hour = 0x7f0f00b1;

    public static int invite_ttl_one_week = 0x7f0f00b2;

    public static int label_album_name = 0x7f0f00b4;

    public static int label_name = 0x7f0f00b5;

    public static int media_availability_hd_label = 0x7f0f00f8;

    public static int media_availability_preview_label = 0x7f0f00f9;

    public static int media_failure_reason_with_attempts = 0x7f0f00fa;

    public static int media_failure_reason_with_attempts_and_time = 0x7f0f00fb;

    public static int media_failure_retry_now = 0x7f0f00fc;

    public static int media_failure_unknown_error = 0x7f0f00fd;

    public static int media_failure_wont_retry_suffix = 0x7f0f00fe;

    public static int media_saving_photo_toast = 0x7f0f00ff;

    public static int media_sync_detail_delivered = 0x7f0f0100;

    public static int media_sync_detail_in_progress = 0x7f0f0101;

    public static int media_sync_detail_pending = 0x7f0f0102;

    public static int media_sync_details_empty = 0x7f0f0103;

    public static int media_sync_details_title = 0x7f0f0104;

    public static int media_sync_status_failed = 0x7f0f0105;

    public static int media_sync_status_partial = 0x7f0f0106;

    public static int media_sync_status_sending = 0x7f0f0107;

    public static int media_sync_status_synced = 0x7f0f0108;

    public static int msg_album_no_photos_yet = 0x7f0f0109;

    public static int msg_album_not_refreshable_yet = 0x7f0f010a;

    public static int msg_couldnt_add_photos = 0x7f0f010b;

    public static int msg_couldnt_reach_any_family_member = 0x7f0f010c;

    public static int msg_device_album_empty = 0x7f0f010d;

    public static int msg_download_timeout = 0x7f0f010e;

    public static int msg_no_family_to_refresh = 0x7f0f010f;

    public static int msg_photo_save_failed = 0x7f0f0110;

    public static int msg_photo_saved = 0x7f0f0111;

    public static int msg_photos_already_in_album = 0x7f0f0112;

    public static int msg_requesting_full_size_photo = 0x7f0f0113;

    public static int msg_retrying = 0x7f0f0114;

    public static int msg_shared_to_peers_template = 0x7f0f0115;

    public static int nav_albums_label = 0x7f0f0116;

    public static int nav_family_label = 0x7f0f0117;

    public static int nav_gallery_label = 0x7f0f0118;

    public static int notification_permission_blocked_message = 0x7f0f011b;

    public static int notification_permission_blocked_title = 0x7f0f011c;

    public static int notification_permission_open_settings = 0x7f0f011d;

    public static int onboarding_action_allow_access = 0x7f0f011e;

    public static int onboarding_action_turn_on_notifications = 0x7f0f011f;

    public static int onboarding_battery_body = 0x7f0f0120;

    public static int onboarding_battery_title = 0x7f0f0121;

    public static int onboarding_not_now_start_anyway = 0x7f0f0122;

    public static int onboarding_notifications_body = 0x7f0f0123;

    public static int onboarding_notifications_title = 0x7f0f0124;

    public static int onboarding_photos_body = 0x7f0f0125;

    public static int onboarding_photos_title = 0x7f0f0126;

    public static int onboarding_skip = 0x7f0f0127;

    public static int onboarding_start = 0x7f0f0128;

    public static int onboarding_sync_body = 0x7f0f0129;

    public static int onboarding_sync_title = 0x7f0f012a;

    public static int onboarding_welcome_body = 0x7f0f012b;

    public static int onboarding_welcome_title = 0x7f0f012c;

    public static int pairing_connecting_title = 0x7f0f012d;

    public static int pairing_couldnt_join_title = 0x7f0f012e;

    public static int pairing_error_auth = 0x7f0f012f;

    public static int pairing_error_malformed = 0x7f0f0130;

    public static int pairing_error_network = 0x7f0f0131;

    public static int pairing_error_timeout = 0x7f0f0132;

    public static int pairing_error_unknown = 0x7f0f0133;

    public static int pairing_error_version = 0x7f0f0134;

    public static int pairing_failed_title = 0x7f0f0135;

    public static int pairing_joining_title = 0x7f0f0136;

    public static int pairing_qr_content_description = 0x7f0f0137;

    public static int pairing_show_code_title = 0x7f0f0138;

    public static int pairing_success_text = 0x7f0f0139;

    public static int pairing_success_title = 0x7f0f013a;

    public static int pairing_waiting_other_phone = 0x7f0f013b;

    public static int pairing_waking_phone = 0x7f0f013c;

    public static int photos_share_to_another_album_title = 0x7f0f013d;

    public static int presence_active_now = 0x7f0f013e;

    public static int presence_away = 0x7f0f013f;

    public static int presence_last_seen = 0x7f0f0140;

    public static int presence_never_connected = 0x7f0f0141;

    public static int profile_avatar_content_description = 0x7f0f0142;

    public static int profile_choose_avatar_label = 0x7f0f0143;

    public static int profile_name_field_label = 0x7f0f0144;

    public static int profile_title = 0x7f0f0145;

    public static int project_id = 0x7f0f0146;

    public static int receiver_notification_channel_name = 0x7f0f0149;

    public static int receiver_notification_title = 0x7f0f014a;

    public static int relay_notification_channel_name = 0x7f0f014b;

    public static int relay_notification_title = 0x7f0f014c;

    public static int snackbar_checking_for_photos = 0x7f0f014e;

    public static int snackbar_invite_create_failed = 0x7f0f014f;

    public static int snackbar_invite_revoked = 0x7f0f0150;

    public static int snackbar_no_email_app = 0x7f0f0151;

    public static int sync_notification_channel_name = 0x7f0f0157;

    public static int sync_notification_title = 0x7f0f0158;

    public static int sync_progress_notification_channel_name = 0x7f0f0159;

    public static int sync_progress_notification_title = 0x7f0f015a;

    public static int tour_next = 0x7f0f015f;

    public static int tour_skip = 0x7f0f0160;

    public static int tour_step_progress = 0x7f0f0161;
  }

  public static final class style {
    private style() {}

    public static int Theme_AltaLin = 0x7f100011;

    public static int Theme_AltaLin_Starting = 0x7f100012;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120001;
  }
}
