package com.gardelin.freegps;

public final class R {

    public static final class anim {
        public static final int xone_fade_in = 2130968576;
        public static final int xone_fade_out = 2130968577;
        public static final int xone_slide_in_bottom = 2130968578;
        public static final int xone_slide_in_top = 2130968579;
        public static final int xone_slide_out_bottom = 2130968580;
        public static final int xone_slide_out_top = 2130968581;
    }

    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
        public static final int ambientEnabled = 2130771990;
        public static final int buttonSize = 2130771991;
        public static final int cameraBearing = 2130771975;
        public static final int cameraTargetLat = 2130771976;
        public static final int cameraTargetLng = 2130771977;
        public static final int cameraTilt = 2130771978;
        public static final int cameraZoom = 2130771979;
        public static final int circleCrop = 2130771973;
        public static final int colorScheme = 2130771992;
        public static final int imageAspectRatio = 2130771972;
        public static final int imageAspectRatioAdjust = 2130771971;
        public static final int liteMode = 2130771980;
        public static final int mapType = 2130771974;
        public static final int scopeUris = 2130771993;
        public static final int uiCompass = 2130771981;
        public static final int uiMapToolbar = 2130771989;
        public static final int uiRotateGestures = 2130771982;
        public static final int uiScrollGestures = 2130771983;
        public static final int uiTiltGestures = 2130771984;
        public static final int uiZoomControls = 2130771985;
        public static final int uiZoomGestures = 2130771986;
        public static final int useViewLifecycle = 2130771987;
        public static final int zOrderOnTop = 2130771988;
    }

    public static final class bool {
        public static final int isTablet = 2131165184;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131361792;
        public static final int common_google_signin_btn_text_dark = 2131361809;
        public static final int common_google_signin_btn_text_dark_default = 2131361793;
        public static final int common_google_signin_btn_text_dark_disabled = 2131361794;
        public static final int common_google_signin_btn_text_dark_focused = 2131361795;
        public static final int common_google_signin_btn_text_dark_pressed = 2131361796;
        public static final int common_google_signin_btn_text_light = 2131361810;
        public static final int common_google_signin_btn_text_light_default = 2131361797;
        public static final int common_google_signin_btn_text_light_disabled = 2131361798;
        public static final int common_google_signin_btn_text_light_focused = 2131361799;
        public static final int common_google_signin_btn_text_light_pressed = 2131361800;
        public static final int common_plus_signin_btn_text_dark = 2131361811;
        public static final int common_plus_signin_btn_text_dark_default = 2131361801;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131361802;
        public static final int common_plus_signin_btn_text_dark_focused = 2131361803;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131361804;
        public static final int common_plus_signin_btn_text_light = 2131361812;
        public static final int common_plus_signin_btn_text_light_default = 2131361805;
        public static final int common_plus_signin_btn_text_light_disabled = 2131361806;
        public static final int common_plus_signin_btn_text_light_focused = 2131361807;
        public static final int common_plus_signin_btn_text_light_pressed = 2131361808;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230720;
        public static final int activity_vertical_margin = 2131230721;
        public static final int large_font_size = 2131230722;
        public static final int small_font_size = 2131230723;
        public static final int standard_font_size = 2131230724;
        public static final int tiny_font_size = 2131230725;
        public static final int xtiny_font_size = 2131230726;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837504;
        public static final int common_google_signin_btn_icon_dark = 2130837505;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837506;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837507;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837508;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837509;
        public static final int common_google_signin_btn_icon_light = 2130837510;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837511;
        public static final int common_google_signin_btn_icon_light_focused = 2130837512;
        public static final int common_google_signin_btn_icon_light_normal = 2130837513;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837514;
        public static final int common_google_signin_btn_text_dark = 2130837515;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837516;
        public static final int common_google_signin_btn_text_dark_focused = 2130837517;
        public static final int common_google_signin_btn_text_dark_normal = 2130837518;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837519;
        public static final int common_google_signin_btn_text_light = 2130837520;
        public static final int common_google_signin_btn_text_light_disabled = 2130837521;
        public static final int common_google_signin_btn_text_light_focused = 2130837522;
        public static final int common_google_signin_btn_text_light_normal = 2130837523;
        public static final int common_google_signin_btn_text_light_pressed = 2130837524;
        public static final int common_ic_googleplayservices = 2130837525;
        public static final int common_plus_signin_btn_icon_dark = 2130837526;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837527;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837528;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837529;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837530;
        public static final int common_plus_signin_btn_icon_light = 2130837531;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837532;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837533;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837534;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837535;
        public static final int common_plus_signin_btn_text_dark = 2130837536;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837537;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837538;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837539;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837540;
        public static final int common_plus_signin_btn_text_light = 2130837541;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837542;
        public static final int common_plus_signin_btn_text_light_focused = 2130837543;
        public static final int common_plus_signin_btn_text_light_normal = 2130837544;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837545;
        public static final int compass = 2130837546;
        public static final int compass_background = 2130837547;
        public static final int compass_small = 2130837548;
        public static final int compass_white = 2130837549;
        public static final int free_gps_icon = 2130837550;
        public static final int heading = 2130837551;
        public static final int ic_launcher = 2130837552;
        public static final int powered_by_google_dark = 2130837553;
        public static final int powered_by_google_light = 2130837554;
        public static final int splash_image = 2130837555;
        public static final int waypoint_button = 2130837556;
        public static final int whiteback = 2130837557;
        public static final int xone_ic_clear_mtrl_alpha = 2130837558;
    }

    public static final class id {
        public static final int accuracyTextView = 2131558447;
        public static final int action_settings = 2131558496;
        public static final int adView = 2131558422;
        public static final int adjust_height = 2131558400;
        public static final int adjust_width = 2131558401;
        public static final int altitudeTextView = 2131558446;
        public static final int auto = 2131558410;
        public static final int bearingTextView = 2131558439;
        public static final int button = 2131558414;
        public static final int button1 = 2131558433;
        public static final int button2 = 2131558415;
        public static final int button3 = 2131558458;
        public static final int buttonLayout = 2131558457;
        public static final int closeButton = 2131558494;
        public static final int currentPositionLayout = 2131558443;
        public static final int currentWaypointTextView = 2131558459;
        public static final int dark = 2131558411;
        public static final int default_field_value = 2131558456;
        public static final int dismiss = 2131558437;
        public static final int dismissButton = 2131558418;
        public static final int dismissButtonLayout = 2131558425;
        public static final int displayLinear = 2131558419;
        public static final int distanceTextView = 2131558423;
        public static final int distanceTextViewLayout = 2131558438;
        public static final int dropPinTextView = 2131558430;
        public static final int elevationTextView = 2131558442;
        public static final int frameLayoutViewGroup = 2131558491;
        public static final int headingDisplayTextView = 2131558463;
        public static final int headingLinearLayout = 2131558462;
        public static final int headingTextView = 2131558434;
        public static final int hybrid = 2131558403;
        public static final int icon_only = 2131558407;
        public static final int imageView1 = 2131558432;
        public static final int imageView2 = 2131558431;
        public static final int instructionsTextView = 2131558416;
        public static final int latitudeInputDEGMIN1 = 2131558476;
        public static final int latitudeInputDEGMIN2 = 2131558477;
        public static final int latitudeInputDEGMINSEC1 = 2131558482;
        public static final int latitudeInputDEGMINSEC2 = 2131558483;
        public static final int latitudeInputDEGMINSEC3 = 2131558484;
        public static final int latitudeInputEditText = 2131558471;
        public static final int latitudeSwitch = 2131558466;
        public static final int latitudeSwitchDEG = 2131558470;
        public static final int latitudeSwitchDEGMIN = 2131558475;
        public static final int latitudeSwitchDEGMINSEC = 2131558481;
        public static final int latitudeTextView = 2131558444;
        public static final int light = 2131558412;
        public static final int llLatDEG = 2131558467;
        public static final int llLatDEGMIN = 2131558474;
        public static final int llLatDEGMINSEC = 2131558480;
        public static final int llLonDEG = 2131558469;
        public static final int llLonDEGMINSEC = 2131558485;
        public static final int llayout = 2131558413;
        public static final int locationNameTextView = 2131558495;
        public static final int longitudeInputDEGMIN1 = 2131558478;
        public static final int longitudeInputDEGMIN2 = 2131558479;
        public static final int longitudeInputDEGMINSEC1 = 2131558487;
        public static final int longitudeInputDEGMINSEC2 = 2131558488;
        public static final int longitudeInputDEGMINSEC3 = 2131558489;
        public static final int longitudeInputEditText = 2131558473;
        public static final int longitudeSwitch = 2131558468;
        public static final int longitudeSwitchDEG = 2131558472;
        public static final int longitudeSwitchDEGMINSEC = 2131558486;
        public static final int longitudeTextView = 2131558445;
        public static final int map = 2131558429;
        public static final int nameEditText = 2131558490;
        public static final int none = 2131558402;
        public static final int normal = 2131558404;
        public static final int parentView = 2131558420;
        public static final int positionTextView = 2131558441;
        public static final int privacyPolicyButton = 2131558455;
        public static final int promptTextView = 2131558493;
        public static final int radioCustomary = 2131558449;
        public static final int radioDeg = 2131558452;
        public static final int radioDegMin = 2131558453;
        public static final int radioDegMinSec = 2131558454;
        public static final int radioGroup = 2131558424;
        public static final int radioGroupDisplay = 2131558451;
        public static final int radioGroupMeasurement = 2131558448;
        public static final int radioHybrid = 2131558428;
        public static final int radioMetric = 2131558450;
        public static final int radioSatellite = 2131558427;
        public static final int radioStandard = 2131558426;
        public static final int radioTerrain = 2131558440;
        public static final int relativeLayoutViewGroup = 2131558492;
        public static final int satellite = 2131558405;
        public static final int scrollView1 = 2131558417;
        public static final int showAllWaypointsButton = 2131558436;
        public static final int speedDisplayTextView = 2131558461;
        public static final int speedTextView = 2131558460;
        public static final int splashScreen = 2131558464;
        public static final int standard = 2131558408;
        public static final int terrain = 2131558406;
        public static final int waypointTextView = 2131558421;
        public static final int waypointsButton = 2131558435;
        public static final int webViewContainer = 2131558465;
        public static final int wide = 2131558409;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427328;
    }

    public static final class layout {
        public static final int activity_display_message = 2130903040;
        public static final int activity_gpsmap = 2130903041;
        public static final int activity_info = 2130903042;
        public static final int activity_main = 2130903043;
        public static final int activity_permission = 2130903044;
        public static final int activity_popup = 2130903045;
        public static final int activity_waypoint = 2130903046;
        public static final int xone_tip = 2130903047;
    }

    public static final class menu {
        public static final int activity = 2131492864;
        public static final int display_message = 2131492865;
        public static final int gpsmap = 2131492866;
        public static final int info = 2131492867;
        public static final int main = 2131492868;
        public static final int map = 2131492869;
        public static final int waypoint = 2131492870;
    }

    public static final class raw {
        public static final int javascriptbridge = 2131034112;
    }

    public static final class string {
        public static final int accept = 2131099707;
        public static final int action_settings = 2131099680;
        public static final int add = 2131099681;
        public static final int app_name = 2131099682;
        public static final int arrow = 2131099683;
        public static final int auth_google_play_services_client_facebook_display_name = 2131099708;
        public static final int auth_google_play_services_client_google_display_name = 2131099709;
        public static final int common_android_wear_notification_needs_update_text = 2131099648;
        public static final int common_android_wear_update_text = 2131099649;
        public static final int common_android_wear_update_title = 2131099650;
        public static final int common_google_play_services_api_unavailable_text = 2131099651;
        public static final int common_google_play_services_enable_button = 2131099652;
        public static final int common_google_play_services_enable_text = 2131099653;
        public static final int common_google_play_services_enable_title = 2131099654;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131099655;
        public static final int common_google_play_services_install_button = 2131099656;
        public static final int common_google_play_services_install_text_phone = 2131099657;
        public static final int common_google_play_services_install_text_tablet = 2131099658;
        public static final int common_google_play_services_install_title = 2131099659;
        public static final int common_google_play_services_invalid_account_text = 2131099660;
        public static final int common_google_play_services_invalid_account_title = 2131099661;
        public static final int common_google_play_services_needs_enabling_title = 2131099662;
        public static final int common_google_play_services_network_error_text = 2131099663;
        public static final int common_google_play_services_network_error_title = 2131099664;
        public static final int common_google_play_services_notification_needs_update_title = 2131099665;
        public static final int common_google_play_services_notification_ticker = 2131099666;
        public static final int common_google_play_services_sign_in_failed_text = 2131099667;
        public static final int common_google_play_services_sign_in_failed_title = 2131099668;
        public static final int common_google_play_services_unknown_issue = 2131099669;
        public static final int common_google_play_services_unsupported_text = 2131099670;
        public static final int common_google_play_services_unsupported_title = 2131099671;
        public static final int common_google_play_services_update_button = 2131099672;
        public static final int common_google_play_services_update_text = 2131099673;
        public static final int common_google_play_services_update_title = 2131099674;
        public static final int common_google_play_services_updating_text = 2131099675;
        public static final int common_google_play_services_updating_title = 2131099676;
        public static final int common_open_on_phone = 2131099677;
        public static final int common_signin_button_text = 2131099678;
        public static final int common_signin_button_text_long = 2131099679;
        public static final int compass = 2131099684;
        public static final int coordinate_display_type = 2131099685;
        public static final int create_calendar_message = 2131099710;
        public static final int create_calendar_title = 2131099711;
        public static final int current_position = 2131099686;
        public static final int customary = 2131099687;
        public static final int decline = 2131099712;
        public static final int default_field_value = 2131099688;
        public static final int deg = 2131099689;
        public static final int deg_min = 2131099690;
        public static final int deg_min_sec = 2131099691;
        public static final int heading = 2131099692;
        public static final int hybrid = 2131099693;
        public static final int info = 2131099694;
        public static final int map = 2131099695;
        public static final int measurement_type = 2131099696;
        public static final int metric = 2131099697;
        public static final int normal = 2131099698;
        public static final int not_applicable = 2131099699;
        public static final int sat = 2131099700;
        public static final int screen_height = 2131099701;
        public static final int screen_width = 2131099702;
        public static final int speed = 2131099703;
        public static final int store_picture_message = 2131099713;
        public static final int store_picture_title = 2131099714;
        public static final int title_activity_popup = 2131099715;
        public static final int waypoint_name = 2131099704;
        public static final int waypoints = 2131099705;
        public static final int waypt = 2131099706;
        public static final int xone_permission_prompt_title = 2131099716;
        public static final int xone_tip_prompt = 2131099717;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int Theme_IAPTheme = 2131296258;
        public static final int Theme_Transparent = 2131296259;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = {R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop, R.attr.uiMapToolbar, R.attr.ambientEnabled};
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
