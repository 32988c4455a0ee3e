package uni.UNIEB8DD7C;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int icon = 0x7f0700c5;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f0f001c;
    public static int dcloud_permission_read_phone_state_message = 0x7f0f00f4;
    public static int dcloud_permission_write_external_storage_message = 0x7f0f00f5;
    public static int dcloud_privacy_prompt_accept_button_text = 0x7f0f0107;
    public static int dcloud_privacy_prompt_message = 0x7f0f0109;
    public static int dcloud_privacy_prompt_refuse_button_text = 0x7f0f010a;
    public static int dcloud_privacy_prompt_title = 0x7f0f010b;
  }
  public static final class style {
    private style() {}
    public static int DCloudActivityTheme = 0x7f1000a5;
    public static int DCloudTranslucentTheme = 0x7f1000a8;
  }
}
