package br.com.mivavo.app;

public final class R {
  private R() {}
  public static final class color {
    public static int activityBackground = 0x7f06001b;
    public static int colorPrimary = 0x7f060033;
    public static int iconBackground = 0x7f060076;
    public static int notification_icon_color = 0x7f0603b2;
    public static int push_notification_icon_color = 0x7f0603bc;
    public static int splashscreen_background = 0x7f0603c3;
    private color() {}
  }
  public static final class drawable {
    public static int assets_child_childneedsapprovedhires = 0x7f080077;
    public static int assets_child_needotherapproved = 0x7f080078;
    public static int assets_icon = 0x7f080079;
    public static int assets_states_state1muitobem = 0x7f08007a;
    public static int assets_states_state2bem = 0x7f08007b;
    public static int assets_states_state3atencao = 0x7f08007c;
    public static int assets_states_state4naoestoubem = 0x7f08007d;
    public static int assets_states_state5ajuda = 0x7f08007e;
    public static int ic_launcher_background = 0x7f080103;
    public static int ic_push_enigma = 0x7f08010d;
    public static int ic_stat_enigma = 0x7f080110;
    public static int rn_edit_text_material = 0x7f0801aa;
    public static int splashscreen_background = 0x7f0801ab;
    public static int splashscreen_logo = 0x7f0801ac;
    public static int splashscreen_transparent_icon = 0x7f0801ad;
    private drawable() {}
  }
  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0048;
    private integer() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;
    private mipmap() {}
  }
  public static final class raw {
    public static int assets_audio_calmjarlullaby = 0x7f110000;
    public static int assets_audio_status3calm = 0x7f110001;
    public static int enigma_care = 0x7f110002;
    public static int enigma_medication = 0x7f110003;
    public static int enigma_state3 = 0x7f110004;
    public static int enigma_state3_v8 = 0x7f110005;
    public static int enigma_state4 = 0x7f110006;
    public static int enigma_state5 = 0x7f110007;
    public static int keep = 0x7f110009;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f11000a;
    private raw() {}
  }
  public static final class string {
    public static int app_name = 0x7f12001d;
    public static int gcm_defaultSenderId = 0x7f1200bd;
    public static int google_api_key = 0x7f1200c1;
    public static int google_app_id = 0x7f1200c2;
    public static int google_crash_reporting_api_key = 0x7f1200c3;
    public static int google_storage_bucket = 0x7f1200c4;
    public static int project_id = 0x7f120146;
    public static int react_native_dev_server_ip = 0x7f120148;
    private string() {}
  }
  public static final class style {
    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f13027f;
    private style() {}
  }
  public static final class xml {
    public static int file_paths = 0x7f150000;
    private xml() {}
  }
}
