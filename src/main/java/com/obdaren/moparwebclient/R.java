package com.obdaren.moparwebclient;

public  final class R {
    public  static final class raw {
        public static final int ymmdefault = 0x7f100003;
    }
    public  static final class string {
        // generated
    	public static final int abc_action_bar_home_description = 0x7f11031e;
    	public static final int abc_action_bar_up_description = 0x7f11031f;
    	public static final int abc_action_menu_overflow_description = 0x7f110320;
    	public static final int abc_action_mode_done = 0x7f110321;
    	public static final int abc_activity_chooser_view_see_all = 0x7f110322;
    	public static final int abc_activitychooserview_choose_application = 0x7f110323;
    	public static final int abc_capital_off = 0x7f110324;
    	public static final int abc_capital_on = 0x7f110325;
    	public static final int abc_menu_alt_shortcut_label = 0x7f110326;
    	public static final int abc_menu_ctrl_shortcut_label = 0x7f110327;
    	public static final int abc_menu_delete_shortcut_label = 0x7f110328;
    	public static final int abc_menu_enter_shortcut_label = 0x7f110329;
    	public static final int abc_menu_function_shortcut_label = 0x7f11032a;
    	public static final int abc_menu_meta_shortcut_label = 0x7f11032b;
    	public static final int abc_menu_shift_shortcut_label = 0x7f11032c;
    	public static final int abc_menu_space_shortcut_label = 0x7f11032d;
    	public static final int abc_menu_sym_shortcut_label = 0x7f11032e;
    	public static final int abc_prepend_shortcut_label = 0x7f11032f;
    	public static final int abc_search_hint = 0x7f110330;
    	public static final int abc_searchview_description_clear = 0x7f110331;
    	public static final int abc_searchview_description_query = 0x7f110332;
    	public static final int abc_searchview_description_search = 0x7f110333;
    	public static final int abc_searchview_description_submit = 0x7f110334;
    	public static final int abc_searchview_description_voice = 0x7f110335;
    	public static final int abc_shareactionprovider_share_with = 0x7f110336;
    	public static final int abc_shareactionprovider_share_with_application = 0x7f110337;
    	public static final int abc_toolbar_collapse_description = 0x7f110338;
    	public static final int app_name = 0x7f110353;
    	public static final int pelvizo_authority_test = 0x7f1105e1;
    	public static final int pelvizo_authority_uat = 0x7f1105e2;
    	public static final int pelvizo_endpoint_content_method_mobile = 0x7f1105e4;
    	public static final int pelvizo_endpoint_content_method_mobile_path_promos = 0x7f1105e5;
    	public static final int pelvizo_endpoint_content_method_moblie_path_promos_json = 0x7f1105e6;
    	public static final int pelvizo_endpoint_svc_method_token_value_jsessionid = 0x7f1105f3;
    	public static final int pelvizo_endpoint_svc_moparapp = 0x7f1105fa;
    	public static final int pelvizo_endpoint_svc_moparapp_tweddle = 0x7f1105fb;
    	public static final int pelvizo_endpoint_svc_moparapp_tweddle_vehiclekit = 0x7f1105fc;
    	public static final int pelvizo_endpoint_svc_moparapp_tweddle_vehiclekit_toc = 0x7f1105fd;
    	public static final int search_menu_title = 0x7f1106b4;
    	public static final int status_bar_notification_info_overflow = 0x7f1106c9;



        // generated
        public static final int url_scheme = 0x7f1106e3;
        public static final int pelvizo_authority_prod = 0x7f1105e0;
        public static final int azure_authority_prod = 0x7f110375;
        public static final int pelvizo_endpoint_content = 0x7f1105e3;
        public static final int pelvizo_endpoint_content_path_dam = 0x7f1105e7;
        public static final int pelvizo_endpoint_content_path_pelvizo = 0x7f1105e9;
        public static final int pelvizo_endpoint_content_path_data = 0x7f1105e8;
        public static final int pelvizo_endpoint_content_path_ymm = 0x7f1105ea;
        public static final int pelvizo_endpoint_svc = 0x7f1105eb;
        public static final int pelvizo_endpoint_svc_method_paint = 0x7f1105ec;
        public static final int pelvizo_endpoint_svc_method_paint_parameter_code = 0x7f1105f0;
        public static final int pelvizo_endpoint_svc_method_paint_path = 0x7f1105f1;
        public static final int pelvizo_endpoint_svc_method_token = 0x7f1105f2;
        public static final int pelvizo_endpoint_svc_method_token_value_setcookie = 0x7f1105f4;
        public static final int pelvizo_endpoint_svc_method_vin = 0x7f1105f5;
        public static final int pelvizo_endpoint_svc_method_vin_enc = 0x7f1105f6;
        public static final int pelvizo_endpoint_svc_method_vin_parameter_cookie = 0x7f1105f7;
        public static final int pelvizo_endpoint_svc_method_vin_parameter_salt = 0x7f1105f8;
        public static final int pelvizo_endpoint_svc_method_vin_parameter_vin = 0x7f1105f9;
        public static final int azure_endpoint_vehiclekit = 0x7f110377;
        
        public static final int pelvizo_endpoint_svc_method_paint_displaytitle_exterior = 0x7f1105ed;
        public static final int pelvizo_endpoint_svc_method_paint_displaytitle_stick = 0x7f1105ee;
        public static final int pelvizo_endpoint_svc_method_paint_displaytitle_touchup = 0x7f1105ef;
    }
}
