package com.dorvevex.app;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_background = 0x7f050004;
        public static int vodo_accent = 0x7f05000e;
        public static int vodo_background = 0x7f05000f;
        public static int vodo_border_default = 0x7f050010;
        public static int vodo_border_strong = 0x7f050011;
        public static int vodo_border_subtle = 0x7f050012;
        public static int vodo_chart = 0x7f050013;
        public static int vodo_error = 0x7f050014;
        public static int vodo_hero = 0x7f050015;
        public static int vodo_hero_muted = 0x7f050016;
        public static int vodo_hero_text = 0x7f050017;
        public static int vodo_info = 0x7f050018;
        public static int vodo_map_artery = 0x7f050019;
        public static int vodo_map_boundary = 0x7f05001a;
        public static int vodo_map_building = 0x7f05001b;
        public static int vodo_map_catch = 0x7f05001c;
        public static int vodo_map_fill = 0x7f05001d;
        public static int vodo_map_hole = 0x7f05001e;
        public static int vodo_map_industrial = 0x7f05001f;
        public static int vodo_map_label = 0x7f050020;
        public static int vodo_map_land = 0x7f050021;
        public static int vodo_map_overlay = 0x7f050022;
        public static int vodo_map_rail = 0x7f050023;
        public static int vodo_map_road = 0x7f050024;
        public static int vodo_map_sand = 0x7f050025;
        public static int vodo_map_selection = 0x7f050026;
        public static int vodo_map_user = 0x7f050027;
        public static int vodo_map_vegetation = 0x7f050028;
        public static int vodo_map_water = 0x7f050029;
        public static int vodo_map_water_text = 0x7f05002a;
        public static int vodo_map_waterline = 0x7f05002b;
        public static int vodo_offline = 0x7f05002c;
        public static int vodo_on_primary = 0x7f05002d;
        public static int vodo_primary = 0x7f05002e;
        public static int vodo_primary_active = 0x7f05002f;
        public static int vodo_primary_hover = 0x7f050030;
        public static int vodo_success = 0x7f050031;
        public static int vodo_surface = 0x7f050032;
        public static int vodo_surface_overlay = 0x7f050033;
        public static int vodo_surface_raised = 0x7f050034;
        public static int vodo_surface_selected = 0x7f050035;
        public static int vodo_text_inverse = 0x7f050036;
        public static int vodo_text_primary = 0x7f050037;
        public static int vodo_text_secondary = 0x7f050038;
        public static int vodo_text_tertiary = 0x7f050039;
        public static int vodo_warning = 0x7f05003a;
        public static int vodocode_icon_background = 0x7f05003b;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand_logo = 0x7f070000;
        public static int brand_reference_icon = 0x7f070001;
        public static int catch_asp = 0x7f070002;
        public static int catch_bream = 0x7f070003;
        public static int catch_burbot = 0x7f070004;
        public static int catch_catfish = 0x7f070005;
        public static int catch_perch = 0x7f070006;
        public static int catch_pike = 0x7f070007;
        public static int catch_roach = 0x7f070008;
        public static int catch_unknown = 0x7f070009;
        public static int catch_zander = 0x7f07000a;
        public static int fish_asp = 0x7f07000b;
        public static int fish_bream = 0x7f07000c;
        public static int fish_burbot = 0x7f07000d;
        public static int fish_catfish = 0x7f07000e;
        public static int fish_perch = 0x7f07000f;
        public static int fish_pike = 0x7f070010;
        public static int fish_roach = 0x7f070011;
        public static int fish_zander = 0x7f070012;
        public static int ic_brand_mark = 0x7f070013;
        public static int ic_launcher = 0x7f07001a;
        public static int ic_launcher_foreground = 0x7f07001b;
        public static int ic_launcher_monochrome = 0x7f07001c;
        public static int lure_atlas = 0x7f07001d;
        public static int map_texture_grass = 0x7f07001e;
        public static int map_texture_water = 0x7f07001f;
        public static int map_texture_wood = 0x7f070020;
        public static int point_buoy = 0x7f070041;
        public static int point_camp = 0x7f070042;
        public static int point_channel = 0x7f070043;
        public static int point_danger = 0x7f070044;
        public static int point_dunes = 0x7f070045;
        public static int point_edge = 0x7f070046;
        public static int point_fish = 0x7f070047;
        public static int point_hump = 0x7f070048;
        public static int point_ice = 0x7f070049;
        public static int point_pier = 0x7f07004a;
        public static int point_pin = 0x7f07004b;
        public static int point_pit = 0x7f07004c;
        public static int point_reeds = 0x7f07004d;
        public static int point_rocks = 0x7f07004e;
        public static int point_school = 0x7f07004f;
        public static int point_shallows = 0x7f070050;
        public static int point_shells = 0x7f070051;
        public static int point_slip = 0x7f070052;
        public static int point_snags = 0x7f070053;
        public static int point_wreck = 0x7f070054;
        public static int ui_account = 0x7f070055;
        public static int ui_bell = 0x7f070056;
        public static int ui_check = 0x7f070057;
        public static int ui_chevron = 0x7f070058;
        public static int ui_close = 0x7f070059;
        public static int ui_cloud = 0x7f07005a;
        public static int ui_expand = 0x7f07005b;
        public static int ui_fish = 0x7f07005c;
        public static int ui_humidity = 0x7f07005d;
        public static int ui_ice = 0x7f07005e;
        public static int ui_journal = 0x7f07005f;
        public static int ui_layers = 0x7f070060;
        public static int ui_location = 0x7f070061;
        public static int ui_lock = 0x7f070062;
        public static int ui_map = 0x7f070063;
        public static int ui_minus = 0x7f070064;
        public static int ui_moon = 0x7f070065;
        public static int ui_plus = 0x7f070066;
        public static int ui_point_edge = 0x7f070067;
        public static int ui_point_hump = 0x7f070068;
        public static int ui_point_ice = 0x7f070069;
        public static int ui_point_pin = 0x7f07006a;
        public static int ui_point_pit = 0x7f07006b;
        public static int ui_point_snags = 0x7f07006c;
        public static int ui_pressure = 0x7f07006d;
        public static int ui_rain = 0x7f07006e;
        public static int ui_recommendations = 0x7f07006f;
        public static int ui_routes = 0x7f070070;
        public static int ui_search = 0x7f070071;
        public static int ui_statistics = 0x7f070072;
        public static int ui_sun = 0x7f070073;
        public static int ui_sunrise = 0x7f070074;
        public static int ui_sunset = 0x7f070075;
        public static int ui_target = 0x7f070076;
        public static int ui_thermometer = 0x7f070077;
        public static int ui_wind = 0x7f070078;
        public static int water_dawn = 0x7f070079;
        public static int weather_clear_day = 0x7f07007a;
        public static int weather_clear_night = 0x7f07007b;
        public static int weather_fog_day = 0x7f07007c;
        public static int weather_icon_clear_day = 0x7f07007d;
        public static int weather_icon_clear_night = 0x7f07007e;
        public static int weather_icon_dry = 0x7f07007f;
        public static int weather_icon_fog_day = 0x7f070080;
        public static int weather_icon_humidity = 0x7f070081;
        public static int weather_icon_moon = 0x7f070082;
        public static int weather_icon_overcast_day = 0x7f070083;
        public static int weather_icon_overcast_night = 0x7f070084;
        public static int weather_icon_partly_cloudy_day = 0x7f070085;
        public static int weather_icon_partly_cloudy_night = 0x7f070086;
        public static int weather_icon_pressure = 0x7f070087;
        public static int weather_icon_rain_day = 0x7f070088;
        public static int weather_icon_sleet_day = 0x7f070089;
        public static int weather_icon_snow_day = 0x7f07008a;
        public static int weather_icon_sunrise = 0x7f07008b;
        public static int weather_icon_sunset = 0x7f07008c;
        public static int weather_icon_thermometer = 0x7f07008d;
        public static int weather_icon_thunderstorm_day = 0x7f07008e;
        public static int weather_icon_unknown = 0x7f07008f;
        public static int weather_icon_wind_calm = 0x7f070090;
        public static int weather_icon_wind_moderate = 0x7f070091;
        public static int weather_icon_wind_strong = 0x7f070092;
        public static int weather_overcast_day = 0x7f070093;
        public static int weather_overcast_night = 0x7f070094;
        public static int weather_partly_cloudy_day = 0x7f070095;
        public static int weather_partly_cloudy_night = 0x7f070096;
        public static int weather_rain_day = 0x7f070097;
        public static int weather_sleet_day = 0x7f070098;
        public static int weather_snow_day = 0x7f070099;
        public static int weather_thunderstorm_day = 0x7f07009a;
        public static int wind_calm_e = 0x7f07009b;
        public static int wind_calm_n = 0x7f07009c;
        public static int wind_calm_ne = 0x7f07009d;
        public static int wind_calm_nw = 0x7f07009e;
        public static int wind_calm_s = 0x7f07009f;
        public static int wind_calm_se = 0x7f0700a0;
        public static int wind_calm_sw = 0x7f0700a1;
        public static int wind_calm_unknown = 0x7f0700a2;
        public static int wind_calm_w = 0x7f0700a3;
        public static int wind_moderate_e = 0x7f0700a4;
        public static int wind_moderate_n = 0x7f0700a5;
        public static int wind_moderate_ne = 0x7f0700a6;
        public static int wind_moderate_nw = 0x7f0700a7;
        public static int wind_moderate_s = 0x7f0700a8;
        public static int wind_moderate_se = 0x7f0700a9;
        public static int wind_moderate_sw = 0x7f0700aa;
        public static int wind_moderate_unknown = 0x7f0700ab;
        public static int wind_moderate_w = 0x7f0700ac;
        public static int wind_strong_e = 0x7f0700ad;
        public static int wind_strong_n = 0x7f0700ae;
        public static int wind_strong_ne = 0x7f0700af;
        public static int wind_strong_nw = 0x7f0700b0;
        public static int wind_strong_s = 0x7f0700b1;
        public static int wind_strong_se = 0x7f0700b2;
        public static int wind_strong_sw = 0x7f0700b3;
        public static int wind_strong_unknown = 0x7f0700b4;
        public static int wind_strong_w = 0x7f0700b5;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_VodoCode = 0x7f0d000a;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;

        private xml() {
        }
    }
}
