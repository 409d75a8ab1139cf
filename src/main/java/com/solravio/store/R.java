package com.solravio.store;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int jdstore_blue = 0x7f030004;

    public static int jdstore_blue_dark = 0x7f030005;

    public static int jdstore_icon_background = 0x7f030006;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f050006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_JDStore = 0x7f0b0009;
  }
}
