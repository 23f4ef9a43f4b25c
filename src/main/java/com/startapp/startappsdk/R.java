package com.startapp.startappsdk;

public final class R {
  private R() {}

  public static final class drawable {
    public static int io_start_info = 0x7f0800cc;

    private drawable() {}
  }

  public static final class id {
    public static int io_start_banner_description = 0x7f0a00b7;

    public static int io_start_banner_download = 0x7f0a00b8;

    public static int io_start_banner_photo = 0x7f0a00b9;

    public static int io_start_banner_rating = 0x7f0a00ba;

    public static int io_start_banner_title = 0x7f0a00bb;

    public static int io_start_fullscreen_info = 0x7f0a00bc;

    public static int io_start_fullscreen_main = 0x7f0a00bd;

    public static int io_start_list3d_close = 0x7f0a00be;

    public static int io_start_list3d_description = 0x7f0a00bf;

    public static int io_start_list3d_download = 0x7f0a00c0;

    public static int io_start_list3d_photo = 0x7f0a00c1;

    public static int io_start_list3d_rating = 0x7f0a00c2;

    public static int io_start_list3d_title = 0x7f0a00c3;

    public static int io_start_navigation_bar = 0x7f0a00c4;

    public static int io_start_navigation_bar_back = 0x7f0a00c5;

    public static int io_start_navigation_bar_close = 0x7f0a00c6;

    public static int io_start_navigation_bar_external = 0x7f0a00c7;

    public static int io_start_navigation_bar_forward = 0x7f0a00c8;

    public static int io_start_navigation_bar_progress = 0x7f0a00c9;

    public static int io_start_navigation_bar_title = 0x7f0a00ca;

    public static int io_start_navigation_bar_title_url = 0x7f0a00cb;

    public static int io_start_video_main = 0x7f0a00cc;

    public static int io_start_video_view = 0x7f0a00cd;

    private id() {}
  }
}
