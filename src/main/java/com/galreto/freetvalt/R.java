package com.galreto.freetvalt;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_banner = 2131034112;
        public static int app_icon = 2131034113;
        public static int button_background = 2131034114;
        public static int card_background = 2131034115;
        public static int category_card_background = 2131034116;
        public static int chip_background = 2131034117;
        public static int dialog_background = 2131034118;
        public static int disclaimer_primary_button = 2131034119;
        public static int hero_background = 2131034201;
        public static int hero_overlay = 2131034202;
        public static int ic_favorite = 2131034203;
        public static int ic_launcher_background = 2131034204;
        public static int ic_launcher_foreground = 2131034205;
        public static int ic_live = 2131034206;
        public static int ic_search = 2131034207;
        public static int live_badge_background = 2131034208;
        public static int mobile_tab_background = 2131034285;
        public static int nav_item_background = 2131034286;
        public static int preview_background = 2131034299;
        public static int skeleton_background = 2131034300;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {}
    }

    public static final class color {
        public static int accent = 2130903040;
        public static int background = 2130903043;
        public static int chip_text = 2130903044;
        public static int focus = 2130903052;
        public static int freetv_background = 2130903053;
        public static int freetv_border = 2130903054;
        public static int freetv_red = 2130903055;
        public static int freetv_red_dark = 2130903056;
        public static int freetv_red_light = 2130903057;
        public static int freetv_surface = 2130903058;
        public static int freetv_surface_elevated = 2130903059;
        public static int freetv_text_muted = 2130903060;
        public static int freetv_text_primary = 2130903061;
        public static int freetv_text_secondary = 2130903062;
        public static int surface = 2130903068;
        public static int surface_focused = 2130903069;
        public static int text_muted = 2130903070;
        public static int text_primary = 2130903071;
        public static int text_secondary = 2130903072;

        private color() {}
    }

    public static final class string {
        public static int app_description = 2131492864;
        public static int app_name = 2131492865;
        public static int company_name = 2131492866;
        public static int credits_developer_role = 2131492867;
        public static int credits_geraud_email = 2131492868;
        public static int credits_geraud_name = 2131492869;
        public static int credits_subtitle = 2131492870;
        public static int credits_thomas_email = 2131492871;
        public static int credits_thomas_name = 2131492872;
        public static int credits_title = 2131492873;
        public static int disclaimer_about_heading = 2131492875;
        public static int disclaimer_accept = 2131492876;
        public static int disclaimer_access_subject = 2131492877;
        public static int disclaimer_account_required = 2131492878;
        public static int disclaimer_auto_required = 2131492879;
        public static int disclaimer_bullet_auth = 2131492880;
        public static int disclaimer_bullet_availability = 2131492881;
        public static int disclaimer_bullet_geo = 2131492882;
        public static int disclaimer_bullet_rights = 2131492883;
        public static int disclaimer_bullet_rules = 2131492884;
        public static int disclaimer_close = 2131492885;
        public static int disclaimer_confirmation = 2131492886;
        public static int disclaimer_independent = 2131492887;
        public static int disclaimer_information = 2131492888;
        public static int disclaimer_interface_only = 2131492889;
        public static int disclaimer_no_bypass = 2131492890;
        public static int disclaimer_no_rights = 2131492891;
        public static int disclaimer_not_free = 2131492892;
        public static int disclaimer_not_replacement = 2131492893;
        public static int disclaimer_official_first = 2131492894;
        public static int disclaimer_review_entry = 2131492895;
        public static int disclaimer_unsupported_devices = 2131492896;
        public static int disclaimer_when = 2131492897;
        public static int guide_partial = 2131492967;
        public static int guide_range = 2131492968;

        private string() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131689472;
        public static int network_security_config = 2131689473;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131558400;

        private style() {}
    }
}
