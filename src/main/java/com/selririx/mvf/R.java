package com.selririx.mvf;

public final class R {
    public static final class array {
        public static final int month_names=0x7f040000;
        public static final int week_names=0x7f040001;
    }
    public static final class color {
        public static final int screen_background_color=0x7f050000;
    }
    public static final class drawable {
        public static final int background_line_mvf=0x7f020000;
        public static final int bar_background_mvf=0x7f020002;
        public static final int bottom_item_mvf=0x7f020005;
        public static final int btn_check_off=0x7f020006;
        public static final int btn_check_on=0x7f020007;
        public static final int btn_check_on_pressed=0x7f020008;
        public static final int btn_check_on_selected=0x7f020009;
        public static final int btn_close_normal=0x7f02000a;
        public static final int btn_close_pressed=0x7f02000b;
        public static final int btn_close_selected=0x7f02000c;
        public static final int button_add_form=0x7f02000e;
        public static final int button_add_form_2x=0x7f02000f;
        public static final int button_add_form_2x_pressed=0x7f020010;
        public static final int button_add_form_pressed=0x7f020011;
        public static final int button_add_mvf=0x7f020012;
        public static final int button_down_mvf=0x7f020018;
        public static final int button_info_mvf=0x7f02001e;
        public static final int button_locked_mvf=0x7f020020;
        public static final int button_off=0x7f020021;
        public static final int button_on=0x7f020022;
        public static final int button_unlocked_mvf=0x7f020028;
        public static final int button_up_mvf=0x7f02002a;
        public static final int cancel=0x7f02002b;
        public static final int cell=0x7f02002c;
        public static final int cell_background_image_for_newly_met_profile=0x7f02002d;
        public static final int cell_header_background=0x7f02002e;
        public static final int cell_selected=0x7f02002f;
        public static final int cell_today=0x7f020030;
        public static final int cell_today_selected=0x7f020031;
        public static final int check_mvf=0x7f020033;
        public static final int confirm=0x7f020035;
        public static final int default_pressed_state=0x7f020036;
        public static final int default_state=0x7f020037;
        public static final int done_button_mvf=0x7f020039;
        public static final int fb_left=0x7f02003a;
        public static final int fb_right=0x7f02003b;
        public static final int fb_single_columns=0x7f02003c;
        public static final int fb_three_columns=0x7f02003d;
        public static final int fb_two_columns=0x7f02003e;
        public static final int glint_critical_mvf=0x7f020040;
        public static final int glint_new_mvf=0x7f020042;
        public static final int header_background=0x7f020043;
        public static final int ic_btn_search=0x7f020044;
        public static final int ic_btn_search_pressed=0x7f020045;
        public static final int ic_menu_edit=0x7f020046;
        public static final int ic_menu_edit_pressed=0x7f020047;
        public static final int ic_menu_mark=0x7f020048;
        public static final int ic_menu_refresh1=0x7f02004a;
        public static final int ic_menu_refresh_mvf=0x7f02004b;
        public static final int ic_menu_refresh_mvf_pressed=0x7f02004c;
        public static final int icon1=0x7f02004e;
        public static final int indicator_due_form=0x7f02004f;
        public static final int indicator_ordinary_form=0x7f020050;
        public static final int itemicon_mvf=0x7f020052;
        public static final int kal_left_arrow=0x7f020053;
        public static final int kal_right_arrow=0x7f020054;
        public static final int listitem_mvf=0x7f020057;
        public static final int nav_bar_background=0x7f020058;
        public static final int screen_background_mvf=0x7f02005d;
        public static final int selector_btn_add_form=0x7f020060;
        public static final int selector_btn_add_mvf=0x7f020061;
        public static final int selector_btn_close=0x7f020063;
        public static final int selector_btn_detail_mvf=0x7f020065;
        public static final int selector_btn_infodark_mvf=0x7f020068;
        public static final int selector_btn_infolight_mvf=0x7f02006a;
        public static final int selector_btn_save=0x7f02006d;
        public static final int selector_btn_stop=0x7f02006e;
        public static final int selector_ic_btn_search=0x7f02006f;
        public static final int selector_ic_menu_edit=0x7f020070;
        public static final int selector_refresh_mvf=0x7f020072;
        public static final int selector_togglebutton=0x7f020074;
        public static final int selector_transparent=0x7f020076;
        public static final int single_cell_mvf=0x7f02007a;
        public static final int stop=0x7f02007e;
        public static final int stop_pressed=0x7f02007f;
        public static final int switch_focus2_mvf=0x7f020080;
        public static final int switch_of2_mvf=0x7f020082;
        public static final int switch_on2_mvf=0x7f020084;
        public static final int top_item_mvf=0x7f020087;
        public static final int transparent_img_mvf=0x7f020089;
        public static final int wheel_bg=0x7f02008a;
        public static final int wheel_val=0x7f02008b;
    }
    public static final class id {
        public static final int row=0x7f080017;
        public static final int text=0x7f08008b;
        public static final int time2_monthday=0x7f08008a;
        public static final int time2_weekday=0x7f080089;
    }
    public static final class layout {
        public static final int cell_row=0x7f030002;
        public static final int time2_day=0x7f030016;
        public static final int wheel_text_item=0x7f030018;
    }
    public static final class string {
        public static final int build_word=0x7f060004;
        public static final int no_phone_mes=0x7f060002;
        public static final int no_sim_mes=0x7f060001;
        public static final int ok=0x7f060003;
        public static final int production_feature_name=0x7f06000f;
        public static final int production_name=0x7f06000b;
        public static final int production_product_id=0x7f06000e;
        public static final int production_type=0x7f06000c;
        public static final int production_url=0x7f06000d;
        public static final int sandbox_feature_name=0x7f06000a;
        public static final int sandbox_name=0x7f060006;
        public static final int sandbox_product_id=0x7f060009;
        public static final int sandbox_type=0x7f060007;
        public static final int sandbox_url=0x7f060008;
        public static final int subscription_default=0x7f060005;
        public static final int title_mes=0x7f060000;
    }
}
