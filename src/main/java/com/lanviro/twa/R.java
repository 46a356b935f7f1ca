package com.lanviro.twa;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int ic_launcher_background = 0x7f050060;

    public static int white = 0x7f0503c2;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070093;

    public static int ic_launcher_foreground = 0x7f070094;
  }

  public static final class id {
    private id() {}

    public static int loadingContent = 0x7f080101;

    public static int offlineContent = 0x7f08015a;

    public static int retryButton = 0x7f08018a;

    public static int rootLayout = 0x7f080190;

    public static int statusOverlay = 0x7f0801cc;

    public static int webView = 0x7f080218;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_LanviroPlayer = 0x7f100058;

    public static int Theme_LanviroPlayer = 0x7f1002ad;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;
  }
}
