package com.oblarex.kids.cmk.foundation;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 2131558431;
        public static int action_retry = 2131558427;
        public static int action_switch_child = 2131558428;
        public static int action_switch_language = 2131558429;
        public static int body_timeout = 2131558432;
        public static int body_unauthorized = 2131558433;
        public static int design_authority_placeholder = 2131558445;
        public static int gateway_connection = 2131558447;
        public static int gateway_live = 2131558448;
        public static int gateway_mock = 2131558449;
        public static int gateway_ping = 2131558450;
        public static int identity_a = 2131558451;
        public static int identity_b = 2131558452;
        public static int locale_switch = 2131558455;
        public static int status_consent_revoked = 2131558523;
        public static int status_error = 2131558524;
        public static int status_idle = 2131558525;
        public static int status_loading = 2131558526;
        public static int status_offline = 2131558527;
        public static int status_session_expired = 2131558528;
        public static int status_timeout = 2131558529;
        public static int status_unauthorized = 2131558530;
        public static int surface_companion = 2131558531;
        public static int surface_family = 2131558532;
        public static int surface_safe = 2131558533;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_cmk_arrow_back = 2131165277;
        public static int ic_cmk_avatar_child = 2131165278;
        public static int ic_cmk_book = 2131165279;
        public static int ic_cmk_chart = 2131165280;
        public static int ic_cmk_check = 2131165281;
        public static int ic_cmk_chevron = 2131165282;
        public static int ic_cmk_clock = 2131165283;
        public static int ic_cmk_companion = 2131165284;
        public static int ic_cmk_error_cloud = 2131165285;
        public static int ic_cmk_explore = 2131165286;
        public static int ic_cmk_family = 2131165287;
        public static int ic_cmk_grow = 2131165288;
        public static int ic_cmk_guardian = 2131165289;
        public static int ic_cmk_heart = 2131165290;
        public static int ic_cmk_home = 2131165291;
        public static int ic_cmk_info = 2131165292;
        public static int ic_cmk_location = 2131165293;
        public static int ic_cmk_lock = 2131165294;
        public static int ic_cmk_offline = 2131165295;
        public static int ic_cmk_offline_illustration = 2131165296;
        public static int ic_cmk_refresh = 2131165297;
        public static int ic_cmk_safe = 2131165298;
        public static int ic_cmk_search = 2131165299;
        public static int ic_cmk_shield_check = 2131165300;
        public static int ic_cmk_sos = 2131165301;
        public static int ic_cmk_speaker = 2131165302;
        public static int ic_cmk_star = 2131165303;
        public static int ic_cmk_sun = 2131165304;
        public static int ic_cmk_task = 2131165305;
        public static int ic_cmk_warning = 2131165306;
        public static int ic_launcher_background = 2131165307;
        public static int ic_launcher_foreground = 2131165308;

        private drawable() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131755008;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_CmkFoundation = 2131624207;

        private style() {
        }
    }

}
