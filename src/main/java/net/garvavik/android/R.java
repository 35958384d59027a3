package net.garvavik.android;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static final int widget_bg = 0x7f040018;
    public static final int widget_btn_bg = 0x7f040019;

    public static final int ic_launcher_bg = 0x7f040009;
    public static final int ic_launcher_foreground = 0x7f04000a;

    public static final int ic_elden_mark = 0x7f040008;

    public static final int tv_banner = 0x7f040017;
  }

  public static final class id {
    private id() {}
    public static final int widget_root = 0x7f060055;
    public static final int widget_action = 0x7f060054;
    public static final int widget_status = 0x7f060056;
  }

  public static final class layout {
    private layout() {}
    public static final int widget_garvavik = 0x7f080007;
  }

  public static final class xml {
    private xml() {}
    public static final int widget_garvavik_info = 0x7f0d0001;
    public static final int network_security_config = 0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() {}
    public static final int ic_launcher = 0x7f090000;
    public static final int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}
    public static final int app_name = 0x7f0a0001;

    public static final int vpn_channel_name = 0x7f0a0053;
  }

  public static final class color {
    private color() {}
    public static final int ic_launcher_background = 0x7f020004;
  }

  public static final class style {
    private style() {}
    public static final int Theme_GarvaVik = 0x7f0b0008;
  }

  public static final class font {
    private font() {}
    public static final int vazirmatn_regular = 0x7f050003;
    public static final int vazirmatn_medium = 0x7f050002;
    public static final int vazirmatn_bold = 0x7f050001;
    public static final int vazirmatn_black = 0x7f050000;
  }
}
