package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f060022;

    public static int purple_200 = 0x7f060064;

    public static int purple_500 = 0x7f060065;

    public static int purple_700 = 0x7f060066;

    public static int teal_200 = 0x7f060073;

    public static int teal_700 = 0x7f060074;

    public static int white = 0x7f060079;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800c5;

    public static int ic_launcher_foreground = 0x7f0800c6;

    public static int img_nelitv_app_logo_1790873809763 = 0x7f0800ca;

    public static int img_nelitv_tv_banner_1795633622151 = 0x7f0800cb;

    public static int neli_bg_wallpaper = 0x7f0800cd;

    public static int neli_logo = 0x7f0800ce;

    public static int neli_wallpaper_1794041669462 = 0x7f0800cf;

    public static int nelitv_splash_screen_1795302495990 = 0x7f0800d0;

    public static int pop_kids_logo = 0x7f0800de;

    public static int pop_kids_logo_1794041609946 = 0x7f0800df;

    public static int tinypop_kids_logo = 0x7f0800e1;

    public static int tinypop_kids_logo_1794211536796 = 0x7f0800e2;

    public static int tom_and_jerry_logo = 0x7f0800e3;

    public static int tom_and_jerry_logo_1794041643283 = 0x7f0800e4;

    public static int tv_banner = 0x7f0800e7;

    public static int widget_badge_2026_bg = 0x7f0800e8;

    public static int widget_badge_live_bg = 0x7f0800e9;

    public static int widget_bg_surface = 0x7f0800ea;

    public static int widget_card_bg = 0x7f0800eb;

    public static int ic_arrow_left = 0x7f0800ec;

    private drawable() {}
  }

  public static final class id {
    public static int neli_surface_player_view = 0x7f0a00db;

    public static int neli_texture_player_view = 0x7f0a00dc;

    public static int widget_bottom_movies_row = 0x7f0a0136;

    public static int widget_brand_title = 0x7f0a0137;

    public static int widget_channel_badge_1 = 0x7f0a0138;

    public static int widget_channel_badge_2 = 0x7f0a0139;

    public static int widget_channel_badge_3 = 0x7f0a013a;

    public static int widget_channel_card_1 = 0x7f0a013b;

    public static int widget_channel_card_2 = 0x7f0a013c;

    public static int widget_channel_card_3 = 0x7f0a013d;

    public static int widget_channel_img_1 = 0x7f0a013e;

    public static int widget_channel_img_2 = 0x7f0a013f;

    public static int widget_channel_img_3 = 0x7f0a0140;

    public static int widget_channel_sub_1 = 0x7f0a0141;

    public static int widget_channel_sub_2 = 0x7f0a0142;

    public static int widget_channel_sub_3 = 0x7f0a0143;

    public static int widget_channel_title_1 = 0x7f0a0144;

    public static int widget_channel_title_2 = 0x7f0a0145;

    public static int widget_channel_title_3 = 0x7f0a0146;

    public static int widget_movie_badge_1 = 0x7f0a0147;

    public static int widget_movie_badge_2 = 0x7f0a0148;

    public static int widget_movie_badge_3 = 0x7f0a0149;

    public static int widget_movie_card_1 = 0x7f0a014a;

    public static int widget_movie_card_2 = 0x7f0a014b;

    public static int widget_movie_card_3 = 0x7f0a014c;

    public static int widget_movie_genre_1 = 0x7f0a014d;

    public static int widget_movie_genre_2 = 0x7f0a014e;

    public static int widget_movie_genre_3 = 0x7f0a014f;

    public static int widget_movie_img_1 = 0x7f0a0150;

    public static int widget_movie_img_2 = 0x7f0a0151;

    public static int widget_movie_img_3 = 0x7f0a0152;

    public static int widget_movie_title_1 = 0x7f0a0153;

    public static int widget_movie_title_2 = 0x7f0a0154;

    public static int widget_movie_title_3 = 0x7f0a0155;

    public static int widget_refresh_button = 0x7f0a0156;

    public static int widget_root_container = 0x7f0a0157;

    public static int widget_top_live_row = 0x7f0a0158;

    private id() {}
  }

  public static final class layout {
    public static int neli_home_widget = 0x7f0d002c;

    public static int neli_surface_player_view = 0x7f0d002d;

    public static int neli_texture_player_view = 0x7f0d002e;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001e;

    public static int splash_brand_prefix = 0x7f1100c3;

    public static int splash_brand_suffix = 0x7f1100c4;

    public static int splash_logo_content_description = 0x7f1100c5;

    public static int splash_tagline = 0x7f1100c6;

    public static int widget_description = 0x7f1100d0;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f120135;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int file_paths = 0x7f140002;

    public static int neli_device_admin = 0x7f140004;

    public static int neli_home_widget_info = 0x7f140005;

    public static int neli_voice_interaction_service = 0x7f140006;

    public static int network_security_config = 0x7f140007;

    private xml() {}
  }
}
