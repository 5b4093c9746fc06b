package app.fennevex.mobile;

public final class R {
  private R() {}

  public static final class animator {
    private animator() {}

    public static int fennevex_arch_draw = 2130837510;
    public static int fennevex_presence_in = 2130837511;
  }

  public static final class color {
    private color() {}

    public static int colorAccent = 2131034159;

    public static int colorPrimary = 2131034160;

    public static int colorPrimaryDark = 2131034161;

    public static int ic_launcher_background = 2131034172;

    public static int launchCanvas = 2131034173;

    public static int launchInk = 2131034174;

    public static int widget_accent = 2131034211;

    public static int widget_bg = 2131034212;

    public static int widget_button_quiet = 2131034213;

    public static int widget_line = 2131034214;

    public static int widget_on_accent = 2131034215;

    public static int widget_text = 2131034216;

    public static int widget_text_quiet = 2131034217;
  }

  public static final class drawable {
    private drawable() {}

    public static int avd_fennevex_mark = 2131165268;

    public static int ic_launcher_background = 2131165285;

    public static int ic_fennevex_mark_intro = 2131165286;

    public static int ic_fennevex_splash = 2131165287;

    public static int ic_stat_focus = 2131165288;

    public static int splash = 2131165303;

    public static int widget_bg = 2131165307;

    public static int widget_button_accent = 2131165308;

    public static int widget_button_quiet = 2131165309;
  }

  public static final class id {
    private id() {}

    public static int launch_mark = 2131230829;

    public static int widget_empty = 2131230921;

    public static int widget_next_row = 2131230922;

    public static int widget_next_time = 2131230923;

    public static int widget_next_title = 2131230924;

    public static int widget_now_time = 2131230925;

    public static int widget_now_title = 2131230926;

    public static int widget_plan = 2131230927;

    public static int widget_root = 2131230928;

    public static int widget_speak = 2131230929;

    public static int widget_start_focus = 2131230930;

    public static int widget_top_1 = 2131230931;

    public static int widget_top_2 = 2131230932;

    public static int widget_top_3 = 2131230933;

    public static int widget_type = 2131230934;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int launch_loading = 2131427363;

    public static int widget_now_next = 2131427376;

    public static int widget_save = 2131427377;

    public static int widget_top_three = 2131427378;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_background = 2131492865;

    public static int ic_launcher_foreground = 2131492866;

    public static int ic_launcher_round = 2131492867;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558428;

    public static int checkins_channel_desc = 2131558436;

    public static int checkins_channel_name = 2131558437;

    public static int custom_url_scheme = 2131558439;

    public static int focus_channel_desc = 2131558443;

    public static int focus_channel_name = 2131558444;

    public static int focus_notification_text = 2131558445;

    public static int focus_notification_title = 2131558446;

    public static int launch_loading = 2131558447;

    public static int nudge_chip = 2131558449;

    public static int nudge_notification_text = 2131558450;

    public static int nudge_notification_title = 2131558451;

    public static int package_name = 2131558452;

    public static int process_text_label = 2131558453;

    public static int share_nothing_came = 2131558455;

    public static int share_target_label = 2131558456;

    public static int sites_service_description = 2131558457;

    public static int sites_service_label = 2131558458;

    public static int title_activity_main = 2131558460;

    public static int widget_day_done = 2131558461;

    public static int widget_next = 2131558462;

    public static int widget_no_plan = 2131558463;

    public static int widget_nothing_due = 2131558464;

    public static int widget_nothing_now = 2131558465;

    public static int widget_now = 2131558466;

    public static int widget_now_next_description = 2131558467;

    public static int widget_now_next_name = 2131558468;

    public static int widget_open_for_today = 2131558469;

    public static int widget_sample_next = 2131558470;

    public static int widget_sample_next_time = 2131558471;

    public static int widget_sample_now = 2131558472;

    public static int widget_sample_now_time = 2131558473;

    public static int widget_sample_top_1 = 2131558474;

    public static int widget_sample_top_2 = 2131558475;

    public static int widget_sample_top_3 = 2131558476;

    public static int widget_save_description = 2131558477;

    public static int widget_save_name = 2131558478;

    public static int widget_speak = 2131558479;

    public static int widget_start_focus = 2131558480;

    public static int widget_top_three_description = 2131558481;

    public static int widget_top_three_name = 2131558482;

    public static int widget_top_three_title = 2131558483;

    public static int widget_type = 2131558484;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131623941;

    public static int AppTheme_NoActionBar = 2131623942;

    public static int AppTheme_NoActionBarLaunch = 2131623943;

    public static int FennevexWidgetRow = 2131624107;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131755008;

    public static int file_paths = 2131755009;

    public static int fennevex_sites = 2131755011;

    public static int shortcuts = 2131755012;

    public static int widget_now_next_info = 2131755013;

    public static int widget_save_info = 2131755014;

    public static int widget_top_three_info = 2131755015;
  }
}
