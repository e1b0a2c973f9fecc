package com.welviren.teelocal;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;
    public static int brand_green = 2131034146;
    public static int brand_green_dark = 2131034147;
    public static int lm_connected_green = 2131034214;
    public static int white = 2131034863;

    private color() {}
  }

  public static final class drawable {
    public static int circle_glass_background = 2131165313;
    public static int dot_status = 2131165319;
    public static int ic_bug = 2131165321;
    public static int ic_launcher_background = 2131165331;
    public static int ic_launcher_foreground = 2131165332;
    public static int ic_radio_waves = 2131165340;
    public static int lm_type_option_background = 2131165342;
    public static int lm_type_option_disabled_background = 2131165343;
    public static int pill_glass_background = 2131165416;
    public static int tab_lm_background = 2131165417;

    private drawable() {}
  }

  public static final class id {
    public static int addressLabel = 2131230791;
    public static int addressValue = 2131230792;
    public static int closeButton = 2131230846;
    public static int connectLmButton = 2131230851;
    public static int controlsCluster = 2131230858;
    public static int deviceList = 2131230879;
    public static int explainer = 2131230912;
    public static int gsproListenOption = 2131230938;
    public static int lmIcon = 2131230972;
    public static int lmStatusDot = 2131230973;
    public static int novaOption = 2131231052;
    public static int r10Option = 2131231091;
    public static int refreshButton = 2131231095;
    public static int reportBugButton = 2131231096;
    public static int rootLayout = 2131231103;
    public static int showAllCheckbox = 2131231132;
    public static int squareGolfOption = 2131231153;
    public static int startButton = 2131231159;
    public static int status = 2131231165;
    public static int title = 2131231202;
    public static int webView = 2131231231;

    private id() {}
  }

  public static final class layout {
    public static int activity_device_picker = 2131427356;
    public static int activity_gspro_listener = 2131427357;
    public static int activity_launch_monitor_type = 2131427358;
    public static int activity_main = 2131427359;
    public static int activity_nova_picker = 2131427360;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int lm_button_description = 2131689531;

    private string() {}
  }

  public static final class style {
    public static int Theme_LocalTee = 2131755559;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131886080;
    public static int data_extraction_rules = 2131886081;

    private xml() {}
  }
}
