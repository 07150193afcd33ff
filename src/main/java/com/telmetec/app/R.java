package com.telmetec.app;

/**
 * The base R class
 */
public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int launcher_background = 2131034134;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground = 2131165293;

    public static int obg_stream_app_icon_source = 2131165383;
  }

  public static final class id {
    private id() {
    }

    public static int obg_website_view = 2131296393;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131689473;

    public static int global_charts_back = 2131689474;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_OBGStream = 2131755055;
  }

  public static final class xml {
    private xml() {
    }

    public static int automotive_app_desc = 2131886080;

    public static int generated_share_paths = 2131886082;

    public static int network_security_config = 2131886083;
  }
}
