package com.privavio.hn_bleota;

public final class R {

    private R() {}

    public static final class attr {
        public static final int alpha = 0x7f010000;
        public static final int font = 0x7f010005;
        public static final int fontProviderAuthority = 0x7f010006;
        public static final int fontProviderCerts = 0x7f010007;
        public static final int fontProviderFetchStrategy = 0x7f010008;
        public static final int fontProviderFetchTimeout = 0x7f010009;
        public static final int fontProviderPackage = 0x7f01000a;
        public static final int fontProviderQuery = 0x7f01000b;
        public static final int fontStyle = 0x7f01000c;
        public static final int fontWeight = 0x7f01000e;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f02000c;
        public static final int notification_icon_bg_color = 0x7f02000d;
        public static final int notification_material_background_media_default_color = 0x7f02000e;
        public static final int primary_text_default_material_dark = 0x7f020013;
        public static final int ripple_material_light = 0x7f020014;
        public static final int secondary_text_default_material_dark = 0x7f020015;
        public static final int secondary_text_default_material_light = 0x7f020016;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f030000;
        public static final int compat_button_inset_vertical_material = 0x7f030001;
        public static final int compat_button_padding_horizontal_material = 0x7f030002;
        public static final int compat_button_padding_vertical_material = 0x7f030003;
        public static final int compat_control_corner_material = 0x7f030004;
        public static final int notification_action_icon_size = 0x7f030007;
        public static final int notification_action_text_size = 0x7f030008;
        public static final int notification_big_circle_margin = 0x7f030009;
        public static final int notification_content_margin_start = 0x7f03000a;
        public static final int notification_large_icon_height = 0x7f03000b;
        public static final int notification_large_icon_width = 0x7f03000c;
        public static final int notification_main_column_padding_top = 0x7f03000d;
        public static final int notification_media_narrow_margin = 0x7f03000e;
        public static final int notification_right_icon_size = 0x7f03000f;
        public static final int notification_right_side_padding_top = 0x7f030010;
        public static final int notification_small_icon_background_padding = 0x7f030011;
        public static final int notification_small_icon_size_as_large = 0x7f030012;
        public static final int notification_subtext_size = 0x7f030013;
        public static final int notification_top_pad = 0x7f030014;
        public static final int notification_top_pad_large_text = 0x7f030015;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f040019;
        public static final int notification_bg = 0x7f04001a;
        public static final int notification_bg_low = 0x7f04001b;
        public static final int notification_bg_low_normal = 0x7f04001c;
        public static final int notification_bg_low_pressed = 0x7f04001d;
        public static final int notification_bg_normal = 0x7f04001e;
        public static final int notification_bg_normal_pressed = 0x7f04001f;
        public static final int notification_icon_background = 0x7f040020;
        public static final int notification_template_icon_bg = 0x7f040021;
        public static final int notification_template_icon_low_bg = 0x7f040022;
        public static final int notification_tile_bg = 0x7f040023;
        public static final int notify_panel_notification_icon_bg = 0x7f040024;

        private drawable() {}
    }

    public static final class id {
        public static final int action0 = 0x7f050000;
        public static final int action_container = 0x7f050001;
        public static final int action_divider = 0x7f050002;
        public static final int action_image = 0x7f050003;
        public static final int action_text = 0x7f050004;
        public static final int actions = 0x7f050005;
        public static final int async = 0x7f050009;
        public static final int blocking = 0x7f05000b;
        public static final int cancel_action = 0x7f05000d;
        public static final int chronometer = 0x7f050011;
        public static final int end_padder = 0x7f050016;
        public static final int forever = 0x7f05001a;
        public static final int icon = 0x7f05001b;
        public static final int icon_group = 0x7f05001c;
        public static final int info = 0x7f05001e;
        public static final int italic = 0x7f05001f;
        public static final int line1 = 0x7f050022;
        public static final int line3 = 0x7f050023;
        public static final int media_actions = 0x7f050024;
        public static final int none = 0x7f050025;
        public static final int normal = 0x7f050026;
        public static final int notification_background = 0x7f050027;
        public static final int notification_main_column = 0x7f050028;
        public static final int notification_main_column_container = 0x7f050029;
        public static final int right_icon = 0x7f05003c;
        public static final int right_side = 0x7f05003d;
        public static final int status_bar_latest_event_content = 0x7f050040;
        public static final int text = 0x7f050044;
        public static final int text2 = 0x7f050045;
        public static final int time = 0x7f050047;
        public static final int title = 0x7f050048;

        private id() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f060000;
        public static final int status_bar_notification_info_maxnum = 0x7f060002;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 0x7f070000;
        public static final int notification_action_tombstone = 0x7f070001;
        public static final int notification_media_action = 0x7f070002;
        public static final int notification_media_cancel_action = 0x7f070003;
        public static final int notification_template_big_media = 0x7f070004;
        public static final int notification_template_big_media_custom = 0x7f070005;
        public static final int notification_template_big_media_narrow = 0x7f070006;
        public static final int notification_template_big_media_narrow_custom = 0x7f070007;
        public static final int notification_template_custom_big = 0x7f070008;
        public static final int notification_template_icon_group = 0x7f070009;
        public static final int notification_template_lines_media = 0x7f07000a;
        public static final int notification_template_media = 0x7f07000b;
        public static final int notification_template_media_custom = 0x7f07000c;
        public static final int notification_template_part_chronometer = 0x7f07000d;
        public static final int notification_template_part_time = 0x7f07000e;

        private layout() {}
    }

    public static final class raw {
        public static final int app_12642 = 0x7f090000;

        private raw() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0a0001;
        public static final int status_bar_notification_info_overflow = 0x7f0a0025;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0b0004;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0b0005;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0b0006;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0b0007;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0b0008;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0b0009;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0b000a;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0b000b;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0b000c;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0b000d;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0b0010;
        public static final int Widget_Compat_NotificationActionText = 0x7f0b0011;

        private style() {}
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {
            0x010101a5, 0x0101031f, 0x7f010000
        };
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = {
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
            0x7f01000a, 0x7f01000b
        };
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
            0x01010570, 0x7f010005, 0x7f01000c, 0x7f01000d,
            0x7f01000e, 0x7f01001a
        };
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
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {}
    }
}
