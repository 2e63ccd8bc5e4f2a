package com.weltaro.ott;

public final class R {

    public static final class anim {
        public static final int slide_in_right = 2130968576;
        public static final int slide_out_left = 2130968577;
    }

    public static final class array {
        public static final int features = 2131034112;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int black50 = 2131099650;
        public static final int black90 = 2131099649;
        public static final int cblue = 2131099648;
    }

    public static final class dimen {
        public static final int bch_font_size = 2131165232;
        public static final int bch_height = 2131165218;
        public static final int bch_horizontal_padding = 2131165219;
        public static final int bch_margin = 2131165233;
        public static final int bch_slot_height = 2131165222;
        public static final int bch_slot_img_height = 2131165223;
        public static final int bch_slot_text_height = 2131165224;
        public static final int bch_slot_width = 2131165221;
        public static final int bch_vertical_padding = 2131165220;
        public static final int bch_width = 2131165217;
        public static final int bchf_font_size = 2131165230;
        public static final int bchf_img_border = 2131165231;
        public static final int bchf_slot_height = 2131165226;
        public static final int bchf_slot_img_height = 2131165228;
        public static final int bchf_slot_img_width = 2131165227;
        public static final int bchf_slot_text_height = 2131165229;
        public static final int bchf_slot_width = 2131165225;
        public static final int chlist_arrow_margin = 2131165186;
        public static final int chlist_height = 2131165185;
        public static final int chlist_width = 2131165184;
        public static final int mm_extra_margin_horizontal = 2131165211;
        public static final int mm_extra_margin_vertical = 2131165210;
        public static final int mm_height_focused = 2131165209;
        public static final int mm_margin = 2131165216;
        public static final int mm_size_unfocused = 2131165207;
        public static final int mm_width_focused = 2131165208;
        public static final int mmframe_height = 2131165215;
        public static final int mmframe_width = 2131165214;
        public static final int plist_font_size_focused = 2131165191;
        public static final int plist_font_size_unfocused = 2131165190;
        public static final int plist_height_focused = 2131165195;
        public static final int plist_height_unfocused = 2131165197;
        public static final int plist_img_height_focused = 2131165199;
        public static final int plist_img_height_unfocused = 2131165201;
        public static final int plist_img_margin_left_focused = 2131165202;
        public static final int plist_img_width_focused = 2131165198;
        public static final int plist_img_width_unfocused = 2131165200;
        public static final int plist_margin = 2131165187;
        public static final int plist_margin_side_focused = 2131165188;
        public static final int plist_margin_top_unfocused = 2131165189;
        public static final int plist_padding_right_focused = 2131165192;
        public static final int plist_padding_top_focused = 2131165193;
        public static final int plist_width_focused = 2131165194;
        public static final int plist_width_unfocused = 2131165196;
        public static final int program_info_text_padding = 2131165206;
        public static final int time_font_size = 2131165205;
        public static final int timeline_height = 2131165203;
        public static final int timeline_inner_height = 2131165212;
        public static final int timeline_inner_width = 2131165213;
        public static final int timeline_width = 2131165204;
    }

    public static final class drawable {
        public static final int b1 = 2130837504;
        public static final int b10 = 2130837505;
        public static final int b11 = 2130837506;
        public static final int b12 = 2130837507;
        public static final int b2 = 2130837508;
        public static final int b3 = 2130837509;
        public static final int b4 = 2130837510;
        public static final int b5 = 2130837511;
        public static final int b6 = 2130837512;
        public static final int b7 = 2130837513;
        public static final int b8 = 2130837514;
        public static final int b9 = 2130837515;
        public static final int back = 2130837516;
        public static final int bchf_bg = 2130837517;
        public static final int border = 2130837518;
        public static final int border_focus = 2130837519;
        public static final int chlist_arrow_down = 2130837520;
        public static final int chlist_arrow_left = 2130837521;
        public static final int chlist_arrow_right = 2130837522;
        public static final int dummy_ad = 2130837523;
        public static final int dummy_category = 2130837524;
        public static final int dummy_category1 = 2130837525;
        public static final int dummy_category2 = 2130837526;
        public static final int dummy_category3 = 2130837527;
        public static final int dummy_category4 = 2130837528;
        public static final int dummy_chlist = 2130837529;
        public static final int dummy_event = 2130837530;
        public static final int dummy_event_detail = 2130837531;
        public static final int dummy_event_detail2 = 2130837532;
        public static final int dummy_event_list = 2130837533;
        public static final int dummy_event_popup = 2130837534;
        public static final int dummy_favorite = 2130837535;
        public static final int dummy_history = 2130837536;
        public static final int dummy_message = 2130837537;
        public static final int dummy_message2 = 2130837538;
        public static final int dummy_search = 2130837539;
        public static final int dummy_settings = 2130837540;
        public static final int dummy_settings1 = 2130837541;
        public static final int dummy_settings2 = 2130837542;
        public static final int dummy_settings3 = 2130837543;
        public static final int dummy_shop = 2130837544;
        public static final int dummy_weather = 2130837545;
        public static final int front = 2130837546;
        public static final int ic_launcher = 2130837547;
        public static final int li_chlist_bg = 2130837548;
        public static final int li_chlist_normal = 2130837549;
        public static final int li_chlist_selected = 2130837550;
        public static final int mm_background = 2130837551;
        public static final int mm_category = 2130837552;
        public static final int mm_chlist = 2130837553;
        public static final int mm_event = 2130837554;
        public static final int mm_favlist = 2130837555;
        public static final int mm_favorite = 2130837556;
        public static final int mm_history = 2130837557;
        public static final int mm_search = 2130837558;
        public static final int mm_settings = 2130837559;
        public static final int mm_shop = 2130837560;
        public static final int mmf_category = 2130837561;
        public static final int mmf_chlist = 2130837562;
        public static final int mmf_event = 2130837563;
        public static final int mmf_favlist = 2130837564;
        public static final int mmf_favorite = 2130837565;
        public static final int mmf_history = 2130837566;
        public static final int mmf_search = 2130837567;
        public static final int mmf_settings = 2130837568;
        public static final int mmf_shop = 2130837569;
        public static final int plist_bg_focused = 2130837570;
        public static final int plist_loading = 2130837571;
        public static final int plist_more = 2130837572;
        public static final int plist_prev = 2130837573;
        public static final int s1 = 2130837574;
        public static final int s10 = 2130837575;
        public static final int s11 = 2130837576;
        public static final int s12 = 2130837577;
        public static final int s2 = 2130837578;
        public static final int s3 = 2130837579;
        public static final int s4 = 2130837580;
        public static final int s5 = 2130837581;
        public static final int s6 = 2130837582;
        public static final int s7 = 2130837583;
        public static final int s8 = 2130837584;
        public static final int s9 = 2130837585;
        public static final int seek_bar_base = 2130837586;
        public static final int seek_indicator = 2130837587;
        public static final int shape = 2130837588;
        public static final int timeline_arrow_down = 2130837589;
        public static final int timeline_arrow_left = 2130837590;
        public static final int timeline_arrow_right = 2130837591;
        public static final int timeline_arrow_up = 2130837592;
        public static final int timeline_bg_focused = 2130837593;
        public static final int timeline_bg_playing = 2130837594;
        public static final int video_loading = 2130837595;
    }

    public static final class id {
        public static final int absinfo = 2131361843;
        public static final int actor = 2131361846;
        public static final int ad_player = 2131361806;
        public static final int arrow = 2131361840;
        public static final int bch_search = 2131361796;
        public static final int bchf_search = 2131361797;
        public static final int category = 2131361799;
        public static final int ch_popup = 2131361807;
        public static final int channel_list = 2131361814;
        public static final int chlist = 2131361798;
        public static final int chno = 2131361808;
        public static final int chs = 2131361792;
        public static final int current_position = 2131361851;
        public static final int desc = 2131361848;
        public static final int detail = 2131361847;
        public static final int dim_background = 2131361815;
        public static final int director = 2131361845;
        public static final int dummy_event_popup = 2131361819;
        public static final int duration = 2131361852;
        public static final int frame = 2131361804;
        public static final int image = 2131361820;
        public static final int indicator_frame = 2131361854;
        public static final int indicator_time = 2131361855;
        public static final int list_loading = 2131361800;
        public static final int loading = 2131361811;
        public static final int log = 2131361812;
        public static final int main_menu = 2131361818;
        public static final int mm_category = 2131361827;
        public static final int mm_chlist = 2131361829;
        public static final int mm_event = 2131361826;
        public static final int mm_favlist = 2131361828;
        public static final int mm_favorite = 2131361830;
        public static final int mm_history = 2131361831;
        public static final int mm_search = 2131361816;
        public static final int mm_settings = 2131361824;
        public static final int mm_shop = 2131361825;
        public static final int mmf_category = 2131361835;
        public static final int mmf_chlist = 2131361837;
        public static final int mmf_event = 2131361834;
        public static final int mmf_favlist = 2131361836;
        public static final int mmf_favorite = 2131361838;
        public static final int mmf_history = 2131361839;
        public static final int mmf_search = 2131361817;
        public static final int mmf_settings = 2131361832;
        public static final int mmf_shop = 2131361833;
        public static final int more = 2131361803;
        public static final int name = 2131361823;
        public static final int next_chs = 2131361795;
        public static final int prev = 2131361802;
        public static final int prev_chs = 2131361794;
        public static final int program_info = 2131361813;
        public static final int program_list = 2131361801;
        public static final int program_name = 2131361809;
        public static final int seek_indicator = 2131361853;
        public static final int seekbar = 2131361850;
        public static final int seekbar_frame = 2131361849;
        public static final int speed = 2131361810;
        public static final int text = 2131361821;
        public static final int time = 2131361822;
        public static final int timeline = 2131361842;
        public static final int timeline_frame = 2131361841;
        public static final int title = 2131361844;
        public static final int top_padding = 2131361793;
        public static final int video = 2131361805;
    }

    public static final class layout {
        public static final int browse_channel = 2130903040;
        public static final int channel_list = 2130903041;
        public static final int channel_play = 2130903042;
        public static final int li_bch = 2130903043;
        public static final int li_chlist = 2130903044;
        public static final int li_program = 2130903045;
        public static final int li_proto = 2130903046;
        public static final int li_timeline = 2130903047;
        public static final int main_menu = 2130903048;
        public static final int program_info = 2130903049;
        public static final int sep_timeline = 2130903050;
    }

    public static final class string {
        public static final int all = 2131230722;
        public static final int app_name = 2131230720;
        public static final int browse_channel = 2131230725;
        public static final int info_actor = 2131230724;
        public static final int info_director = 2131230723;
        public static final int network_not_available = 2131230726;
        public static final int network_not_available_message = 2131230727;
        public static final int title_item_detail = 2131230721;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int ChannelListTextView = 2131296258;
        public static final int MainMenuFocused = 2131296261;
        public static final int MainMenuUnfocused = 2131296260;
        public static final int TimelineTextView = 2131296259;
    }
}
