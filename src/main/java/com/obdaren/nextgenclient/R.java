package com.obdaren.nextgenclient;

public final class R {
    public R() {
    }

    public static final class string {
        public static final int abc_action_bar_home_description = 2131821342;
        public static final int abc_action_bar_up_description = 2131821343;
        public static final int abc_action_menu_overflow_description = 2131821344;
        public static final int abc_action_mode_done = 2131821345;
        public static final int abc_activity_chooser_view_see_all = 2131821346;
        public static final int abc_activitychooserview_choose_application = 2131821347;
        public static final int abc_capital_off = 2131821348;
        public static final int abc_capital_on = 2131821349;
        public static final int abc_menu_alt_shortcut_label = 2131821350;
        public static final int abc_menu_ctrl_shortcut_label = 2131821351;
        public static final int abc_menu_delete_shortcut_label = 2131821352;
        public static final int abc_menu_enter_shortcut_label = 2131821353;
        public static final int abc_menu_function_shortcut_label = 2131821354;
        public static final int abc_menu_meta_shortcut_label = 2131821355;
        public static final int abc_menu_shift_shortcut_label = 2131821356;
        public static final int abc_menu_space_shortcut_label = 2131821357;
        public static final int abc_menu_sym_shortcut_label = 2131821358;
        public static final int abc_prepend_shortcut_label = 2131821359;
        public static final int abc_search_hint = 2131821360;
        public static final int abc_searchview_description_clear = 2131821361;
        public static final int abc_searchview_description_query = 2131821362;
        public static final int abc_searchview_description_search = 2131821363;
        public static final int abc_searchview_description_submit = 2131821364;
        public static final int abc_searchview_description_voice = 2131821365;
        public static final int abc_shareactionprovider_share_with = 2131821366;
        public static final int abc_shareactionprovider_share_with_application = 2131821367;
        public static final int abc_toolbar_collapse_description = 2131821368;
        public static final int app_name = 2131821395;
        public static final int search_menu_title = 2131822260;
        public static final int status_bar_notification_info_overflow = 2131822281;
        public static final int authority_prod = 2131821407;
        public static final int authority_test = 2131821410;
        public static final int endpoint_api = 2131821666;
        public static final int endpoint_details = 2131821749;
        public static final int endpoint_devices = 2131821750;
        public static final int endpoint_devices_parameter_sales_code = 2131821751;
        public static final int endpoint_features = 2131821775;
        public static final int endpoint_features_parameter_test_instanceid = 2131821776;
        public static final int endpoint_parameter_brand = 2131821821;
        public static final int endpoint_parameter_country = 2131821822;
        public static final int endpoint_parameter_country_value = 2131821823;
        public static final int endpoint_parameter_deviceid = 2131821824;
        public static final int endpoint_parameter_language = 2131821825;
        public static final int endpoint_parameter_language_value = 2131821826;
        public static final int endpoint_parameter_type = 2131821827;
        public static final int endpoint_parameter_type_value = 2131821828;
        public static final int endpoint_parameter_vehicle_name = 2131821829;
        public static final int endpoint_parameter_vehicle_year = 2131821830;
        public static final int endpoint_quickguides = 2131821831;
        public static final int endpoint_quickguides_parameter_test_instance_systemid = 2131821832;
        public static final int endpoint_screen_mirroring_features = 2131821834;
        public static final int endpoint_screen_mirroring_features_systemId = 2131821835;
        public static final int endpoint_software_details = 2131821850;
        public static final int endpoint_systems = 2131821853;
        public static final int endpoint_systems_all = 2131821854;
        public static final int endpoint_vehicles = 2131821887;
        public static final int enpoint_screen_mirroring_features_deviceId = 2131821904;
        public static final int url_scheme_prod = 2131822308;
        public static final int url_scheme_test = 2131822309;
    }
}
