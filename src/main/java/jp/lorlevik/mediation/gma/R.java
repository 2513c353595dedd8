package jp.lorlevik.mediation.gma;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130903308;
        public static final int fontProviderAuthority = 2130903310;
        public static final int fontProviderCerts = 2130903311;
        public static final int fontProviderFetchStrategy = 2130903312;
        public static final int fontProviderFetchTimeout = 2130903313;
        public static final int fontProviderPackage = 2130903314;
        public static final int fontProviderQuery = 2130903315;
        public static final int fontStyle = 2130903316;
        public static final int fontWeight = 2130903318;
        public static final int adSize = 2130903083;
        public static final int adSizes = 2130903084;
        public static final int adUnitId = 2130903085;

    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131034246;
        public static final int notification_icon_bg_color = 2131034247;
        public static final int notification_material_background_media_default_color = 2131034248;
        public static final int primary_text_default_material_dark = 2131034254;
        public static final int ripple_material_light = 2131034260;
        public static final int secondary_text_default_material_dark = 2131034261;
        public static final int secondary_text_default_material_light = 2131034262;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131099735;
        public static final int compat_button_inset_vertical_material = 2131099736;
        public static final int compat_button_padding_horizontal_material = 2131099737;
        public static final int compat_button_padding_vertical_material = 2131099738;
        public static final int compat_control_corner_material = 2131099739;
        public static final int notification_action_icon_size = 2131099877;
        public static final int notification_action_text_size = 2131099878;
        public static final int notification_big_circle_margin = 2131099879;
        public static final int notification_content_margin_start = 2131099880;
        public static final int notification_large_icon_height = 2131099881;
        public static final int notification_large_icon_width = 2131099882;
        public static final int notification_main_column_padding_top = 2131099883;
        public static final int notification_media_narrow_margin = 2131099884;
        public static final int notification_right_icon_size = 2131099885;
        public static final int notification_right_side_padding_top = 2131099886;
        public static final int notification_small_icon_background_padding = 2131099887;
        public static final int notification_small_icon_size_as_large = 2131099888;
        public static final int notification_subtext_size = 2131099889;
        public static final int notification_top_pad = 2131099890;
        public static final int notification_top_pad_large_text = 2131099891;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131165383;
        public static final int notification_bg = 2131165384;
        public static final int notification_bg_low = 2131165385;
        public static final int notification_bg_low_normal = 2131165386;
        public static final int notification_bg_low_pressed = 2131165387;
        public static final int notification_bg_normal = 2131165388;
        public static final int notification_bg_normal_pressed = 2131165389;
        public static final int notification_icon_background = 2131165390;
        public static final int notification_template_icon_bg = 2131165391;
        public static final int notification_template_icon_low_bg = 2131165392;
        public static final int notification_tile_bg = 2131165393;
        public static final int notify_panel_notification_icon_bg = 2131165394;
    }

    public static final class id {
        private id() {
        }

        public static final int action0 = 2131230761;
        public static final int action_container = 2131230769;
        public static final int action_divider = 2131230771;
        public static final int action_image = 2131230772;
        public static final int action_text = 2131230778;
        public static final int actions = 2131230779;
        public static final int async = 2131230787;
        public static final int blocking = 2131230791;
        public static final int cancel_action = 2131230799;
        public static final int chronometer = 2131230806;
        public static final int end_padder = 2131230834;
        public static final int forever = 2131230871;
        public static final int icon = 2131230896;
        public static final int icon_group = 2131230898;
        public static final int info = 2131230903;
        public static final int italic = 2131230905;
        public static final int line1 = 2131230911;
        public static final int line3 = 2131230912;
        public static final int media_actions = 2131230917;
        public static final int normal = 2131230963;
        public static final int notification_background = 2131230964;
        public static final int notification_main_column = 2131230965;
        public static final int notification_main_column_container = 2131230966;
        public static final int right_icon = 2131230986;
        public static final int right_side = 2131230987;
        public static final int status_bar_latest_event_content = 2131231032;
        public static final int text = 2131231047;
        public static final int text2 = 2131231048;
        public static final int time = 2131231057;
        public static final int title = 2131231058;
    }

    public static final class integer {
        private integer() {
        }

        public static final int cancel_button_image_alpha = 2131296260;
        public static final int google_play_services_version = 2131296264;
        public static final int status_bar_notification_info_maxnum = 2131296272;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131427397;
        public static final int notification_action_tombstone = 2131427398;
        public static final int notification_media_action = 2131427399;
        public static final int notification_media_cancel_action = 2131427400;
        public static final int notification_template_big_media = 2131427401;
        public static final int notification_template_big_media_custom = 2131427402;
        public static final int notification_template_big_media_narrow = 2131427403;
        public static final int notification_template_big_media_narrow_custom = 2131427404;
        public static final int notification_template_custom_big = 2131427405;
        public static final int notification_template_icon_group = 2131427406;
        public static final int notification_template_lines_media = 2131427407;
        public static final int notification_template_media = 2131427408;
        public static final int notification_template_media_custom = 2131427409;
        public static final int notification_template_part_chronometer = 2131427410;
        public static final int notification_template_part_time = 2131427411;
    }

    public static final class string {
        private string() {
        }

        public static final int common_google_play_services_unknown_issue = 2131623979;
        public static final int s1 = 2131624065;
        public static final int s2 = 2131624066;
        public static final int s3 = 2131624067;
        public static final int s4 = 2131624068;
        public static final int s5 = 2131624069;
        public static final int s6 = 2131624070;
        public static final int s7 = 2131624071;
        public static final int status_bar_notification_info_overflow = 2131624078;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131689789;
        public static final int TextAppearance_Compat_Notification_Info = 2131689790;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689791;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689792;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689793;
        public static final int TextAppearance_Compat_Notification_Media = 2131689794;
        public static final int TextAppearance_Compat_Notification_Time = 2131689795;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689796;
        public static final int TextAppearance_Compat_Notification_Title = 2131689797;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689798;
        public static final int Theme_IAPTheme = 2131689858;
        public static final int Widget_Compat_NotificationActionContainer = 2131689975;
        public static final int Widget_Compat_NotificationActionText = 2131689976;
    }

    public static final class styleable {

        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight,
                android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, R.attr.font,
                R.attr.fontStyle, 2130903317, R.attr.fontWeight, 2130903677};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        public static final int[] AdsAttrs = { R.attr.adSize, R.attr.adSizes, R.attr.adUnitId };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        private styleable() {
        }

    }

}
