package com.fenrezo.app;

public final class R {
    private R() {}

    public static final class color {
        public static int brand = 2131034114;
        public static int paper = 2131034134;

        private color() {}
    }

    public static final class drawable {
        public static int birthday_banner = 2131165187;
        public static int ic_alert_line = 2131165209;
        public static int ic_launcher_foreground = 2131165216;
        public static int ic_lock_line = 2131165217;
        public static int ic_phone_fill = 2131165218;
        public static int ic_stat_notify = 2131165219;
        public static int sc_card = 2131165235;
        public static int sc_checkin = 2131165236;
        public static int sc_med = 2131165237;
        public static int sc_sos = 2131165238;
        public static int splash_icon = 2131165239;
        public static int splash_legacy = 2131165240;
        public static int w_bg = 2131165241;
        public static int w_bg_emergency = 2131165242;
        public static int w_btn = 2131165243;
        public static int w_btn_soft = 2131165244;
        public static int w_cell = 2131165245;
        public static int w_check_done = 2131165246;
        public static int w_check_due = 2131165247;
        public static int w_check_empty = 2131165248;
        public static int w_check_missed = 2131165249;
        public static int w_ck_btn = 2131165250;
        public static int w_ck_btn_soft = 2131165251;
        public static int w_head_red = 2131165252;
        public static int w_mood_1 = 2131165253;
        public static int w_mood_2 = 2131165254;
        public static int w_mood_3 = 2131165255;
        public static int w_mood_4 = 2131165256;
        public static int w_mood_5 = 2131165257;
        public static int w_mood_sel = 2131165258;
        public static int w_row_bg = 2131165259;
        public static int w_sos_bg = 2131165260;
        public static int w_sos_btn = 2131165261;

        private drawable() {}
    }

    public static final class id {
        public static int w_add = 2131230819;
        public static int w_allergies = 2131230820;
        public static int w_blood = 2131230821;
        public static int w_blood_label = 2131230822;
        public static int w_box = 2131230823;
        public static int w_bp = 2131230824;
        public static int w_bp_label = 2131230825;
        public static int w_btn = 2131230826;
        public static int w_c1 = 2131230827;
        public static int w_c1_s = 2131230828;
        public static int w_c1_t = 2131230829;
        public static int w_c2 = 2131230830;
        public static int w_c2_s = 2131230831;
        public static int w_c2_t = 2131230832;
        public static int w_c3 = 2131230833;
        public static int w_c3_s = 2131230834;
        public static int w_c3_t = 2131230835;
        public static int w_call = 2131230836;
        public static int w_chronic = 2131230837;
        public static int w_count = 2131230838;
        public static int w_d1 = 2131230839;
        public static int w_d2 = 2131230840;
        public static int w_d3 = 2131230841;
        public static int w_dose = 2131230842;
        public static int w_empty = 2131230843;
        public static int w_glucose = 2131230844;
        public static int w_glucose_label = 2131230845;
        public static int w_home = 2131230846;
        public static int w_m1 = 2131230847;
        public static int w_m2 = 2131230848;
        public static int w_m3 = 2131230849;
        public static int w_m4 = 2131230850;
        public static int w_m5 = 2131230851;
        public static int w_name = 2131230852;
        public static int w_none = 2131230853;
        public static int w_ok = 2131230854;
        public static int w_org = 2131230855;
        public static int w_q1 = 2131230856;
        public static int w_q2 = 2131230857;
        public static int w_q3 = 2131230858;
        public static int w_q4 = 2131230859;
        public static int w_r1 = 2131230860;
        public static int w_r2 = 2131230861;
        public static int w_r3 = 2131230862;
        public static int w_root = 2131230863;
        public static int w_row1 = 2131230864;
        public static int w_row1_check = 2131230865;
        public static int w_row1_text = 2131230866;
        public static int w_row2 = 2131230867;
        public static int w_row2_check = 2131230868;
        public static int w_row2_text = 2131230869;
        public static int w_row3 = 2131230870;
        public static int w_row3_check = 2131230871;
        public static int w_row3_text = 2131230872;
        public static int w_row4 = 2131230873;
        public static int w_row4_check = 2131230874;
        public static int w_row4_text = 2131230875;
        public static int w_row5 = 2131230876;
        public static int w_row5_check = 2131230877;
        public static int w_row5_text = 2131230878;
        public static int w_sos = 2131230879;
        public static int w_sos_sub = 2131230880;
        public static int w_state = 2131230881;
        public static int w_status = 2131230882;
        public static int w_svc = 2131230883;
        public static int w_t1 = 2131230884;
        public static int w_t2 = 2131230885;
        public static int w_t3 = 2131230886;
        public static int w_taken = 2131230887;
        public static int w_time = 2131230888;
        public static int w_tip = 2131230889;
        public static int w_title = 2131230890;
        public static int w_weight = 2131230891;
        public static int w_weight_label = 2131230892;
        public static int w_when = 2131230893;

        private id() {}
    }

    public static final class layout {
        public static int widget_appt = 2131361805;
        public static int widget_appt_preview = 2131361806;
        public static int widget_care = 2131361807;
        public static int widget_care_preview = 2131361808;
        public static int widget_emergency = 2131361809;
        public static int widget_emergency_preview = 2131361810;
        public static int widget_empty = 2131361811;
        public static int widget_family = 2131361812;
        public static int widget_family_preview = 2131361813;
        public static int widget_mood = 2131361814;
        public static int widget_mood_preview = 2131361815;
        public static int widget_next_dose = 2131361816;
        public static int widget_next_dose_preview = 2131361817;
        public static int widget_quick = 2131361818;
        public static int widget_quick_preview = 2131361819;
        public static int widget_readings = 2131361820;
        public static int widget_readings_preview = 2131361821;
        public static int widget_safety = 2131361822;
        public static int widget_safety_preview = 2131361823;
        public static int widget_sos = 2131361824;
        public static int widget_sos_preview = 2131361825;
        public static int widget_today = 2131361826;
        public static int widget_today_preview = 2131361827;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {}
    }

    public static final class raw {
        public static int birthday_song = 2131492864;
        public static int checkin_chime = 2131492865;
        public static int sos_siren = 2131492869;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131558401;
        public static int gcm_defaultSenderId = 2131558432;
        public static int google_api_key = 2131558433;
        public static int google_app_id = 2131558434;
        public static int google_crash_reporting_api_key = 2131558435;
        public static int google_storage_bucket = 2131558436;
        public static int project_id = 2131558451;
        public static int sc_add_med = 2131558459;
        public static int sc_card = 2131558460;
        public static int sc_checkin = 2131558461;
        public static int sc_checkin_long = 2131558462;
        public static int sc_sos = 2131558463;
        public static int sc_sos_long = 2131558464;
        public static int widget_appt = 2131558467;
        public static int widget_appt_desc = 2131558468;
        public static int widget_care = 2131558469;
        public static int widget_care_desc = 2131558470;
        public static int widget_emergency = 2131558471;
        public static int widget_emergency_desc = 2131558472;
        public static int widget_family = 2131558473;
        public static int widget_family_desc = 2131558474;
        public static int widget_mood = 2131558475;
        public static int widget_mood_desc = 2131558476;
        public static int widget_next_dose = 2131558477;
        public static int widget_next_dose_desc = 2131558478;
        public static int widget_quick = 2131558479;
        public static int widget_quick_desc = 2131558480;
        public static int widget_readings = 2131558481;
        public static int widget_readings_desc = 2131558482;
        public static int widget_safety = 2131558483;
        public static int widget_safety_desc = 2131558484;
        public static int widget_sos = 2131558485;
        public static int widget_sos_desc = 2131558486;
        public static int widget_today = 2131558487;
        public static int widget_today_desc = 2131558488;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623936;

        private style() {}
    }

    public static final class xml {
        public static int appwidget_appt = 2131755008;
        public static int appwidget_care = 2131755009;
        public static int appwidget_emergency = 2131755010;
        public static int appwidget_family = 2131755011;
        public static int appwidget_mood = 2131755012;
        public static int appwidget_next_dose = 2131755013;
        public static int appwidget_quick = 2131755014;
        public static int appwidget_readings = 2131755015;
        public static int appwidget_safety = 2131755016;
        public static int appwidget_sos = 2131755017;
        public static int appwidget_today = 2131755018;
        public static int file_paths = 2131755020;
        public static int network_security_config = 2131755023;

        private xml() {}
    }
}
