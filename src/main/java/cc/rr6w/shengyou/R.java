package cc.rr6w.shengyou;

/** 手写的资源 ID 常量。 */
public final class R {
  private R() {}

  public static final class string { private string() {} public static int app_name = 0x7f050000, refresh = 0x7f050001; }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 0x7f020000;
    public static int ic_notification = 0x7f020001;
    public static int ic_refresh = 0x7f020002;
    public static int refresh_button_bg = 0x7f020003;
  }
  public static final class color { private color() {} public static int bg = 0x7f070000, gold = 0x7f070001, mint = 0x7f070002; }
  public static final class style { private style() {} public static int AppTheme = 0x7f060000; }
  public static final class layout { private layout() {} public static int activity_main = 0x7f040000; }
  public static final class id { private id() {} public static int progress = 0x7f030000, refreshButton = 0x7f030001, webview = 0x7f030002; }
}
