package com.zalrovo.callbunny;

/** Resource IDs. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_bunny = 0x7f040000;
    public static int ic_call = 0x7f040001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f080000;
  }

  public static final class style {
    private style() {}
    public static int CallBunnyTheme = 0x7f090000;
  }
}
