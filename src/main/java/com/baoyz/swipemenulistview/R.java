package com.baoyz.swipemenulistview;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, R.attr.font, R.attr.fontStyle, R.attr.fontWeight};

        private styleable() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624268;
        public static final int TextAppearance_Compat_Notification_Info = 2131624269;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131624270;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624271;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624272;
        public static final int TextAppearance_Compat_Notification_Media = 2131624273;
        public static final int TextAppearance_Compat_Notification_Time = 2131624274;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131624275;
        public static final int TextAppearance_Compat_Notification_Title = 2131624276;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131624277;
        public static final int Widget_Compat_NotificationActionContainer = 2131624395;
        public static final int Widget_Compat_NotificationActionText = 2131624396;

        private style() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131558459;

        private string() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131361879;
        public static final int notification_action_tombstone = 2131361880;
        public static final int notification_media_action = 2131361881;
        public static final int notification_media_cancel_action = 2131361882;
        public static final int notification_template_big_media = 2131361883;
        public static final int notification_template_big_media_custom = 2131361884;
        public static final int notification_template_big_media_narrow = 2131361885;
        public static final int notification_template_big_media_narrow_custom = 2131361886;
        public static final int notification_template_custom_big = 2131361887;
        public static final int notification_template_icon_group = 2131361888;
        public static final int notification_template_lines_media = 2131361889;
        public static final int notification_template_media = 2131361890;
        public static final int notification_template_media_custom = 2131361891;
        public static final int notification_template_part_chronometer = 2131361892;
        public static final int notification_template_part_time = 2131361893;

        private layout() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296260;
        public static final int status_bar_notification_info_maxnum = 2131296265;

        private integer() {
        }
    }

    public static final class id {
        public static final int action0 = 2131230733;
        public static final int action_container = 2131230741;
        public static final int action_divider = 2131230743;
        public static final int action_image = 2131230744;
        public static final int action_text = 2131230750;
        public static final int actions = 2131230751;
        public static final int async = 2131230768;
        public static final int blocking = 2131230778;
        public static final int cancel_action = 2131230794;
        public static final int chronometer = 2131230802;
        public static final int end_padder = 2131230886;
        public static final int forever = 2131230903;
        public static final int icon = 2131230931;
        public static final int icon_group = 2131230932;
        public static final int info = 2131230941;
        public static final int italic = 2131230946;
        public static final int line1 = 2131230967;
        public static final int line3 = 2131230968;
        public static final int media_actions = 2131230990;
        public static final int normal = 2131231009;
        public static final int notification_background = 2131231011;
        public static final int notification_main_column = 2131231012;
        public static final int notification_main_column_container = 2131231013;
        public static final int right_icon = 2131231049;
        public static final int right_side = 2131231050;
        public static final int status_bar_latest_event_content = 2131231104;
        public static final int tag_transition_group = 2131231119;
        public static final int text = 2131231122;
        public static final int text2 = 2131231123;
        public static final int time = 2131231135;
        public static final int title = 2131231137;

        private id() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165430;
        public static final int notification_bg = 2131165431;
        public static final int notification_bg_low = 2131165432;
        public static final int notification_bg_low_normal = 2131165433;
        public static final int notification_bg_low_pressed = 2131165434;
        public static final int notification_bg_normal = 2131165435;
        public static final int notification_bg_normal_pressed = 2131165436;
        public static final int notification_icon_background = 2131165437;
        public static final int notification_template_icon_bg = 2131165438;
        public static final int notification_template_icon_low_bg = 2131165439;
        public static final int notification_tile_bg = 2131165440;
        public static final int notify_panel_notification_icon_bg = 2131165441;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099732;
        public static final int compat_button_inset_vertical_material = 2131099733;
        public static final int compat_button_padding_horizontal_material = 2131099734;
        public static final int compat_button_padding_vertical_material = 2131099735;
        public static final int compat_control_corner_material = 2131099736;
        public static final int notification_action_icon_size = 2131099804;
        public static final int notification_action_text_size = 2131099805;
        public static final int notification_big_circle_margin = 2131099806;
        public static final int notification_content_margin_start = 2131099807;
        public static final int notification_large_icon_height = 2131099808;
        public static final int notification_large_icon_width = 2131099809;
        public static final int notification_main_column_padding_top = 2131099810;
        public static final int notification_media_narrow_margin = 2131099811;
        public static final int notification_right_icon_size = 2131099812;
        public static final int notification_right_side_padding_top = 2131099813;
        public static final int notification_small_icon_background_padding = 2131099814;
        public static final int notification_small_icon_size_as_large = 2131099815;
        public static final int notification_subtext_size = 2131099816;
        public static final int notification_top_pad = 2131099817;
        public static final int notification_top_pad_large_text = 2131099818;

        private dimen() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034261;
        public static final int notification_icon_bg_color = 2131034262;
        public static final int notification_material_background_media_default_color = 2131034263;
        public static final int primary_text_default_material_dark = 2131034268;
        public static final int ripple_material_light = 2131034274;
        public static final int secondary_text_default_material_dark = 2131034275;
        public static final int secondary_text_default_material_light = 2131034276;

        private color() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class attr {
        public static final int font = 2130903341;
        public static final int fontProviderAuthority = 2130903343;
        public static final int fontProviderCerts = 2130903344;
        public static final int fontProviderFetchStrategy = 2130903345;
        public static final int fontProviderFetchTimeout = 2130903346;
        public static final int fontProviderPackage = 2130903347;
        public static final int fontProviderQuery = 2130903348;
        public static final int fontStyle = 2130903349;
        public static final int fontWeight = 2130903350;

        private attr() {
        }
    }
}
