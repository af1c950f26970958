package com.eldetor.zjjuzhou;

/** @noinspection ALL*/
public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int dialog_scale_in = 0x7f01002a;

    public static int dialog_scale_out = 0x7f01002b;

    public static int dialog_slide_down = 0x7f01002c;

    public static int dialog_slide_in_right = 0x7f01002d;

    public static int dialog_slide_out_right = 0x7f01002e;

    public static int dialog_slide_up = 0x7f01002f;

    public static int in_activity = 0x7f010042;

    public static int out_activity = 0x7f010054;

    public static int protocol_shake = 0x7f010055;

    public static int rotate_loading = 0x7f010056;
  }

  public static final class bool {
    private bool() {}

    public static int is_iap = 0x7f050002;

    public static int version_debug = 0x7f050004;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f060035;

    public static int colorAccent = 0x7f060044;

    public static int colorPrimary = 0x7f060046;

    public static int colorPrimaryDark = 0x7f060047;

    public static int dialog_bg = 0x7f060075;

    public static int pay_item_desc_text_selector = 0x7f060322;

    public static int transparent = 0x7f060341;

    public static int white = 0x7f0603d3;
  }

  public static final class drawable {
    private drawable() {}

    public static int ad_button_border_bg = 0x7f080079;

    /**
     *  广告部分的资源
     */
    public static int ad_cover_btn_bg = 0x7f08007a;

    public static int ad_loading_background = 0x7f08007b;

    public static int ad_rounded_icon_background = 0x7f08007c;

    public static int arrow_left = 0x7f08007f;

    public static int back = 0x7f08008e;

    public static int background_cancel_corners30 = 0x7f08008f;

    public static int background_confirm_corners30 = 0x7f080090;

    /**
     *  角标背景
     */
    public static int badge_background_exclusive = 0x7f080091;

    public static int badge_background_hot = 0x7f080092;

    public static int badge_background_new = 0x7f080093;

    public static int badge_background_vip = 0x7f080094;

    public static int baidu = 0x7f080095;

    public static int bg = 0x7f0800f2;

    public static int bottom_dialog_bg = 0x7f0800f3;

    public static int btn_bg_blue = 0x7f0800f4;

    public static int btn_bg_creative = 0x7f0800f5;

    public static int btn_bg_red = 0x7f0800f6;

    public static int btn_subscribe_gradient = 0x7f0800ff;

    public static int button_rounded_corner = 0x7f080100;

    public static int change_color_bottom_bg = 0x7f080101;

    public static int change_color_top_bg = 0x7f080102;

    public static int close_btn = 0x7f080103;

    public static int custom_progress_bar = 0x7f080104;

    public static int custom_seekbar_progress = 0x7f080105;

    public static int custom_seekbar_thumb = 0x7f080106;

    public static int custom_seekbar_thumb8dp = 0x7f080107;

    public static int demo_mute = 0x7f080108;

    public static int dialog_background_white_corners10 = 0x7f08010e;

    public static int dialog_bottom_bg = 0x7f08010f;

    /**
     *  评论弹窗资源
     */
    public static int dialog_comment_background = 0x7f080110;

    public static int dialog_comment_input_background = 0x7f080111;

    public static int dialog_comment_submit_background = 0x7f080112;

    public static int dialog_episode_button_background = 0x7f080113;

    public static int dialog_episode_button_background_current = 0x7f080114;

    public static int dialog_episode_choose_2 = 0x7f080115;

    /**
     *  选集弹窗封面图片
     */
    public static int dialog_episode_cover_image = 0x7f080116;

    /**
     *  select_episodes 弹窗
     */
    public static int dialog_episodes_collect = 0x7f080117;

    public static int dialog_episodes_collect_shenhe = 0x7f080118;

    public static int dialog_episodes_has_collect = 0x7f080119;

    public static int dialog_episodes_normal = 0x7f08011a;

    public static int dialog_handle_bar = 0x7f08011b;

    public static int dialog_login_agreement_bg = 0x7f08011c;

    public static int dialog_login_btn_get_code_disable_bg = 0x7f08011d;

    public static int dialog_login_btn_get_code_enable_bg = 0x7f08011e;

    /**
     *  审核包获取验证码
     */
    public static int dialog_login_btn_get_code_enable_bg_shenhe = 0x7f08011f;

    public static int dialog_login_code_input_bg = 0x7f080120;

    public static int dialog_login_code_input_bottom_line = 0x7f080121;

    public static int dialog_login_phone_input_bg = 0x7f080122;

    public static int dislike_icon = 0x7f080123;

    public static int drama_recommend_go_theater = 0x7f080124;

    /**
     *  推荐视频页面tab样式
     */
    public static int drama_recommend_tab_indicator = 0x7f080125;

    public static int feed_ad_bottom_ad_button = 0x7f080177;

    public static int feed_ad_bottom_vip_button = 0x7f080178;

    public static int gdt = 0x7f080179;

    public static int gradient_line_left = 0x7f08017c;

    public static int gradient_line_left_to_right = 0x7f08017d;

    public static int gradient_line_right = 0x7f08017e;

    public static int gradient_line_right_to_left = 0x7f08017f;

    public static int icon = 0x7f080194;

    public static int iconr = 0x7f080195;

    public static int image_rounded_corner = 0x7f080196;

    public static int kuaisou = 0x7f08028c;

    public static int logo = 0x7f08028f;

    public static int logo2 = 0x7f080290;

    public static int logo2_shenhe = 0x7f080291;

    public static int mediation_btn_bg_creative = 0x7f0802a8;

    public static int no_net_icon = 0x7f0802cf;

    public static int panglelogo = 0x7f0802dd;

    /**
     *  支付页面样式
     */
    public static int pay_btn_price_bg = 0x7f0802de;

    public static int pay_btn_subscribe_gradient = 0x7f0802df;

    public static int pay_button_gradient_bg = 0x7f0802e0;

    public static int pay_ic_selected = 0x7f0802e1;

    public static int pay_ic_unselected = 0x7f0802e2;

    public static int pay_item_border = 0x7f0802e3;

    public static int pay_item_desc_bg_selector = 0x7f0802e4;

    public static int pay_item_normal = 0x7f0802e5;

    public static int pay_item_selected = 0x7f0802e6;

    public static int pay_item_selector = 0x7f0802e7;

    public static int pay_method_bg = 0x7f0802e8;

    public static int pay_method_selected_bg = 0x7f0802e9;

    public static int pay_method_selector = 0x7f0802ea;

    public static int pay_method_unselected_bg = 0x7f0802eb;

    public static int pay_product_bg = 0x7f0802ec;

    public static int pay_product_other_item_selector = 0x7f0802ed;

    public static int pay_top_bg_rounded = 0x7f0802ee;

    public static int permission_tip_bg = 0x7f0802ef;

    public static int play_fullscreen_button_bg = 0x7f0802f0;

    public static int player_progress_bar = 0x7f0802f1;

    /**
     *  视频页面倍率按钮背景资源文件
     */
    public static int playrate_button_bg = 0x7f0802f2;

    public static int playrate_button_bg_select = 0x7f0802f3;

    public static int progress_download = 0x7f0802f4;

    public static int push = 0x7f0802f5;

    public static int refresh_button_bg = 0x7f0802f6;

    public static int res_bg_round_color_main_radius_max = 0x7f0802f7;

    public static int res_bg_round_color_white_radius_def = 0x7f0802f8;

    public static int reward_ad_cover_bg = 0x7f0802f9;

    public static int rounded_background = 0x7f0802fb;

    public static int rounded_button_background = 0x7f0802fc;

    public static int rounded_gray = 0x7f0802fd;

    public static int rounded_red = 0x7f0802fe;

    public static int rounded_white = 0x7f0802ff;

    public static int sj_back = 0x7f080301;

    /**
     *  splash开屏页资源
     */
    public static int splash = 0x7f080302;

    public static int splash_icon_text = 0x7f080303;

    public static int splash_icon_top = 0x7f080304;

    public static int splashbg = 0x7f080305;

    public static int taqi_icon1 = 0x7f080306;

    public static int text = 0x7f080308;

    public static int toast_background = 0x7f080309;

    /**
     *  toast_vip 提示相关资源
     */
    public static int toast_vip_bg = 0x7f08030a;

    public static int toast_vip_text_bg = 0x7f08030b;

    public static int toast_vip_text_color = 0x7f08030c;

    public static int transparent_background = 0x7f08030f;

    public static int tt_ad_cover_btn_begin_bg = 0x7f080310;

    public static int tt_dislike = 0x7f080335;

    public static int tt_mute = 0x7f080351;

    public static int unchecked = 0x7f08049c;

    public static int video_episode_button_bg = 0x7f08049d;

    public static int video_speed_button_bg = 0x7f08049e;

    public static int video_tag_background = 0x7f08049f;

    public static int vip_unlock_button_bg = 0x7f0804a0;

    public static int webview_progress = 0x7f0804a1;

    public static int white = 0x7f0804a2;

    public static int yellow = 0x7f0804a3;
  }

  public static final class font {
    private font() {}

    public static int harmonyos_sans_sc_medium = 0x7f090000;
  }

  public static final class id {
    private id() {}

    public static int BannerRootView = 0x7f0a0003;

    public static int adView = 0x7f0a004d;

    public static int ad_container = 0x7f0a004e;

    public static int ad_container_parent = 0x7f0a004f;

    public static int ad_contentPanel = 0x7f0a0050;

    public static int ad_loading_view = 0x7f0a0051;

    public static int ad_title_creative_btn_layout = 0x7f0a0052;

    public static int ad_upper_layout = 0x7f0a0053;

    public static int ad_view = 0x7f0a0054;

    public static int ad_viewpager = 0x7f0a0055;

    public static int app_info = 0x7f0a0074;

    public static int app_name = 0x7f0a0075;

    public static int appname = 0x7f0a007a;

    public static int appversion = 0x7f0a007b;

    public static int author_name = 0x7f0a007f;

    public static int backButton = 0x7f0a0096;

    public static int banner_ad = 0x7f0a0097;

    public static int banner_ad_container = 0x7f0a0098;

    public static int banner_container = 0x7f0a0099;

    public static int bg_image = 0x7f0a00a1;

    public static int bg_image3 = 0x7f0a00a2;

    public static int bg_image_view = 0x7f0a00a3;

    public static int bg_text = 0x7f0a00a4;

    public static int bg_text3 = 0x7f0a00a5;

    public static int bootmBGView = 0x7f0a00a8;

    public static int bootmView = 0x7f0a00a9;

    public static int bottom_info = 0x7f0a00ab;

    public static int bottom_menu = 0x7f0a00ac;

    public static int btn_agreement_agree = 0x7f0a00b2;

    public static int btn_back = 0x7f0a00b3;

    public static int btn_back_arrow = 0x7f0a00b4;

    public static int btn_back_landscape = 0x7f0a00b5;

    public static int btn_close = 0x7f0a00b6;

    public static int btn_collect = 0x7f0a00b7;

    public static int btn_collect_delete_cancel = 0x7f0a00b8;

    public static int btn_collect_deleteconfirm = 0x7f0a00b9;

    public static int btn_comment = 0x7f0a00ba;

    public static int btn_confirm = 0x7f0a00bb;

    public static int btn_delete = 0x7f0a00bc;

    public static int btn_dialog_play_rate_close = 0x7f0a00bd;

    public static int btn_dialog_share_close = 0x7f0a00be;

    public static int btn_episode_landscape = 0x7f0a00bf;

    public static int btn_episode_list = 0x7f0a00c0;

    public static int btn_episodes = 0x7f0a00c1;

    public static int btn_fullscreen = 0x7f0a00c2;

    public static int btn_get_code = 0x7f0a00c3;

    public static int btn_go_theater = 0x7f0a00c4;

    public static int btn_intro = 0x7f0a00c5;

    public static int btn_like = 0x7f0a00c6;

    public static int btn_listitem_creative = 0x7f0a00c7;

    public static int btn_listitem_remove = 0x7f0a00c8;

    public static int btn_listitem_stop = 0x7f0a00c9;

    public static int btn_login_agreement_close = 0x7f0a00ca;

    public static int btn_login_agreement_member_agreement = 0x7f0a00cb;

    public static int btn_login_agreement_user_agreement = 0x7f0a00cc;

    public static int btn_more = 0x7f0a00cd;

    public static int btn_next_landscape = 0x7f0a00cf;

    public static int btn_pause = 0x7f0a00d0;

    public static int btn_pay_agreement_close = 0x7f0a00d1;

    public static int btn_pay_agreement_member_agreement = 0x7f0a00d2;

    public static int btn_pay_agreement_user_agreement = 0x7f0a00d3;

    public static int btn_play = 0x7f0a00d4;

    public static int btn_play_landscape = 0x7f0a00d5;

    public static int btn_resend = 0x7f0a00d6;

    public static int btn_select_all = 0x7f0a00d8;

    public static int btn_share = 0x7f0a00d9;

    public static int btn_share_circle = 0x7f0a00da;

    public static int btn_share_friend = 0x7f0a00db;

    public static int btn_speed = 0x7f0a00dc;

    public static int btn_speed_landscape = 0x7f0a00dd;

    public static int btn_subscribe = 0x7f0a00de;

    public static int btn_unlock_ad_iap = 0x7f0a00df;

    public static int btn_unlock_close = 0x7f0a00e0;

    public static int btn_unlock_pay_iap = 0x7f0a00e1;

    public static int btn_unlock_vip_iaa = 0x7f0a00e2;

    public static int btn_watch_ad_unlock = 0x7f0a00e3;

    public static int card_cover = 0x7f0a00ec;

    public static int card_top_bg = 0x7f0a00ed;

    public static int close = 0x7f0a00ff;

    public static int close2 = 0x7f0a0100;

    public static int collectButton = 0x7f0a0103;

    public static int commentInput = 0x7f0a0106;

    public static int content = 0x7f0a010c;

    public static int countdownContainer = 0x7f0a0115;

    public static int countdownSeconds = 0x7f0a0116;

    public static int countdownTextView = 0x7f0a0117;

    public static int developername = 0x7f0a012d;

    public static int dialog_close_btn = 0x7f0a012f;

    public static int dialog_root_layout = 0x7f0a0130;

    public static int dialog_title = 0x7f0a0131;

    public static int dialog_webview = 0x7f0a0132;

    public static int download_percentage = 0x7f0a013a;

    public static int download_progress = 0x7f0a013b;

    public static int download_size = 0x7f0a013c;

    public static int download_title = 0x7f0a013d;

    public static int edit_operation_bar = 0x7f0a014c;

    public static int empty_layout = 0x7f0a0151;

    /**
     *  验证码输入框
     */
    public static int et_code_1 = 0x7f0a0158;

    public static int et_code_2 = 0x7f0a0159;

    public static int et_code_3 = 0x7f0a015a;

    public static int et_code_4 = 0x7f0a015b;

    /**
     *  手机号输入框
     */
    public static int et_phone = 0x7f0a015d;

    public static int feedAdRootView = 0x7f0a0194;

    public static int feedAdTipView = 0x7f0a0195;

    public static int feed_adbgView = 0x7f0a0196;

    public static int fl_top_section = 0x7f0a01a7;

    public static int fl_top_section_iaa = 0x7f0a01a8;

    public static int fl_top_section_iap = 0x7f0a01a9;

    public static int fragment_container = 0x7f0a01b0;

    public static int fragment_container2 = 0x7f0a01b1;

    public static int function_desc_url = 0x7f0a01b6;

    /**
     *  选集网格布局
     */
    public static int gl_episodes = 0x7f0a01b9;

    public static int icon = 0x7f0a01c9;

    public static int icon_source_layout = 0x7f0a01cb;

    public static int image_view = 0x7f0a01d1;

    /**
     *  Logo 图片
     */
    public static int img_logo = 0x7f0a01d2;

    public static int indicator_drama = 0x7f0a01d6;

    public static int indicator_recommend = 0x7f0a01d7;

    public static int intro_block_panel = 0x7f0a01d9;

    public static int introduce = 0x7f0a01da;

    public static int item_description = 0x7f0a01df;

    public static int item_original_price = 0x7f0a01e0;

    public static int item_price = 0x7f0a01e1;

    public static int item_price_symbol = 0x7f0a01e2;

    public static int item_product_title = 0x7f0a01e3;

    public static int iv_agreement_check = 0x7f0a01e5;

    public static int iv_ali_selected = 0x7f0a01e6;

    public static int iv_close = 0x7f0a01e8;

    public static int iv_collect = 0x7f0a01e9;

    public static int iv_collect_text = 0x7f0a01ea;

    public static int iv_cover = 0x7f0a01eb;

    public static int iv_dialog_permission = 0x7f0a01ed;

    public static int iv_drama_1 = 0x7f0a01ee;

    public static int iv_drama_2 = 0x7f0a01ef;

    public static int iv_drama_3 = 0x7f0a01f0;

    public static int iv_drama_cover = 0x7f0a01f1;

    public static int iv_drama_cover_cardview = 0x7f0a01f2;

    public static int iv_full_toggle = 0x7f0a01f3;

    public static int iv_like = 0x7f0a01f4;

    public static int iv_listitem_cardview = 0x7f0a01f5;

    public static int iv_listitem_dislike = 0x7f0a01f6;

    public static int iv_listitem_dislike_layout = 0x7f0a01f7;

    public static int iv_listitem_icon = 0x7f0a01f8;

    public static int iv_listitem_image = 0x7f0a01f9;

    public static int iv_listitem_image1 = 0x7f0a01fa;

    public static int iv_listitem_image2 = 0x7f0a01fb;

    public static int iv_listitem_image3 = 0x7f0a01fc;

    public static int iv_listitem_video = 0x7f0a01fd;

    public static int iv_loading = 0x7f0a01fe;

    public static int iv_menu_icon = 0x7f0a01ff;

    public static int iv_select_circle = 0x7f0a0201;

    public static int iv_toast_bg = 0x7f0a0203;

    public static int iv_top_bg = 0x7f0a0204;

    public static int iv_unlock_cover = 0x7f0a0205;

    public static int iv_vip_icon = 0x7f0a0206;

    public static int iv_wx_selected = 0x7f0a0207;

    public static int landscape_bottom_controls = 0x7f0a04a6;

    public static int landscape_speed_up_hint = 0x7f0a04a7;

    public static int landscape_speed_up_hint_text = 0x7f0a04a8;

    public static int landscape_top_controls = 0x7f0a04a9;

    public static int landscape_ui_container = 0x7f0a04aa;

    public static int layout_image_group = 0x7f0a04ac;

    public static int layout_recommend = 0x7f0a04ad;

    public static int layout_subtitle = 0x7f0a04ae;

    public static int listitem_ad_compliance_layout = 0x7f0a04ba;

    public static int ll_agreement = 0x7f0a04bd;

    public static int ll_agreement2 = 0x7f0a04be;

    public static int ll_ali_pay = 0x7f0a04bf;

    public static int ll_code_input = 0x7f0a04c0;

    public static int ll_coin_buyout_products = 0x7f0a04c1;

    public static int ll_coin_buyout_section = 0x7f0a04c2;

    public static int ll_content_container = 0x7f0a04c4;

    public static int ll_episode_buttons = 0x7f0a04c6;

    public static int ll_episodes = 0x7f0a04c7;

    public static int ll_episodes_container = 0x7f0a04c8;

    public static int ll_hint = 0x7f0a04c9;

    public static int ll_intro_container = 0x7f0a04ca;

    public static int ll_payment_methods = 0x7f0a04cb;

    public static int ll_play_rates = 0x7f0a04cc;

    public static int ll_products = 0x7f0a04cd;

    public static int ll_recommended_dramas = 0x7f0a04ce;

    public static int ll_tags = 0x7f0a04cf;

    public static int ll_wx_pay = 0x7f0a04d0;

    public static int loading_image = 0x7f0a04d1;

    public static int login_agreement_title = 0x7f0a04d2;

    public static int login_container = 0x7f0a04d3;

    public static int logo = 0x7f0a04d4;

    public static int manual_login_layout = 0x7f0a04d6;

    public static int myFrameLayout = 0x7f0a0516;

    public static int no_banner = 0x7f0a0523;

    public static int no_banner_vip_btn = 0x7f0a0524;

    public static int no_network_icon = 0x7f0a0525;

    public static int no_network_layout = 0x7f0a0526;

    public static int no_network_text = 0x7f0a0527;

    public static int pay_ad_unlock_container = 0x7f0a0552;

    public static int pay_agreement_title = 0x7f0a0553;

    public static int pay_item_tag_container = 0x7f0a0554;

    public static int pay_item_tag_text = 0x7f0a0555;

    public static int pay_item_tip_bg = 0x7f0a0556;

    public static int pay_lock_container = 0x7f0a0557;

    public static int pay_lock_container_iaa = 0x7f0a0558;

    public static int pay_lock_container_iap = 0x7f0a0559;

    public static int permissionlist = 0x7f0a055d;

    public static int permissionurl = 0x7f0a055e;

    /**
     *  播放进度条
     */
    public static int playSeekBar = 0x7f0a0560;

    public static int playback_controls = 0x7f0a0561;

    public static int player_container = 0x7f0a0562;

    public static int price_container = 0x7f0a056c;

    public static int privacyurl = 0x7f0a056e;

    public static int progress_bar = 0x7f0a0570;

    public static int progress_hub = 0x7f0a0573;

    public static int recommend_bottom_container = 0x7f0a0576;

    public static int recommend_bottom_info = 0x7f0a0577;

    public static int recommend_btn_collect = 0x7f0a0578;

    public static int recommend_btn_comment = 0x7f0a0579;

    public static int recommend_btn_go_play_all = 0x7f0a057a;

    public static int recommend_btn_like = 0x7f0a057b;

    public static int recommend_btn_play = 0x7f0a057c;

    public static int recommend_btn_share = 0x7f0a057d;

    public static int recommend_iv_collect = 0x7f0a057e;

    public static int recommend_iv_collect_text = 0x7f0a057f;

    public static int recommend_iv_cover = 0x7f0a0580;

    public static int recommend_iv_like = 0x7f0a0581;

    public static int recommend_iv_rank_arrow = 0x7f0a0582;

    public static int recommend_iv_rank_icon = 0x7f0a0583;

    public static int recommend_iv_title_arrow = 0x7f0a0584;

    public static int recommend_play_seek_bar = 0x7f0a0585;

    public static int recommend_playback_controls = 0x7f0a0586;

    public static int recommend_player_container = 0x7f0a0587;

    public static int recommend_ranking_info = 0x7f0a0588;

    public static int recommend_right_actions = 0x7f0a0589;

    public static int recommend_top_bar = 0x7f0a058a;

    public static int recommend_tv_badge = 0x7f0a058b;

    public static int recommend_tv_desc = 0x7f0a058c;

    public static int recommend_tv_desc_container = 0x7f0a058d;

    public static int recommend_tv_expand = 0x7f0a058e;

    public static int recommend_tv_fili_num = 0x7f0a058f;

    public static int recommend_tv_rank_text = 0x7f0a0590;

    public static int recommend_tv_title = 0x7f0a0591;

    public static int recommend_video_container = 0x7f0a0592;

    public static int recommend_video_view = 0x7f0a0593;

    public static int recommend_viewpager2 = 0x7f0a0594;

    public static int recycler_view = 0x7f0a0596;

    public static int refresh_button = 0x7f0a0597;

    public static int rewardAdButton = 0x7f0a059a;

    public static int rightButton = 0x7f0a059c;

    /**
     *  右侧按钮容器
     */
    public static int right_actions = 0x7f0a059e;

    public static int scroll_content = 0x7f0a05b5;

    public static int scrollview_products = 0x7f0a05b7;

    public static int shareButton = 0x7f0a05c6;

    public static int shop_ad_view_pager = 0x7f0a05c9;

    public static int speed_up_hint = 0x7f0a05dc;

    public static int speed_up_hint_text = 0x7f0a05dd;

    public static int splashBottomView = 0x7f0a05df;

    public static int splashRootView = 0x7f0a05e0;

    public static int status_bar_placeholder = 0x7f0a05f6;

    public static int submitButton = 0x7f0a05fa;

    public static int sv_episodes = 0x7f0a05fe;

    public static int sv_intro = 0x7f0a05ff;

    public static int tab_container = 0x7f0a0601;

    public static int tab_drama = 0x7f0a0602;

    public static int tab_recommend = 0x7f0a0603;

    public static int textCount = 0x7f0a0613;

    public static int tipsTextView = 0x7f0a0628;

    public static int title = 0x7f0a0629;

    public static int toast_text = 0x7f0a062d;

    public static int top_bar = 0x7f0a0631;

    public static int top_bar_layout = 0x7f0a0632;

    public static int touch_block_panel = 0x7f0a0633;

    public static int tt_ad_logo = 0x7f0a063d;

    public static int tv_account_balance = 0x7f0a087c;

    public static int tv_badge = 0x7f0a0882;

    public static int tv_card_tag = 0x7f0a0884;

    public static int tv_desc = 0x7f0a0886;

    public static int tv_dialog_permission_close = 0x7f0a0887;

    public static int tv_dialog_permission_description = 0x7f0a0888;

    public static int tv_dialog_permission_next = 0x7f0a0889;

    public static int tv_dialog_permission_title = 0x7f0a088a;

    public static int tv_drama = 0x7f0a088b;

    public static int tv_drama_1 = 0x7f0a088c;

    public static int tv_drama_2 = 0x7f0a088d;

    public static int tv_drama_3 = 0x7f0a088e;

    public static int tv_drama_tags = 0x7f0a088f;

    public static int tv_drama_title = 0x7f0a0890;

    public static int tv_edit = 0x7f0a0891;

    public static int tv_exchange_rate = 0x7f0a0893;

    public static int tv_fili_num = 0x7f0a0894;

    public static int tv_hint_left = 0x7f0a0896;

    public static int tv_hint_right = 0x7f0a0897;

    public static int tv_intro = 0x7f0a0898;

    public static int tv_intro_line = 0x7f0a0899;

    public static int tv_listitem_ad_desc = 0x7f0a089a;

    public static int tv_listitem_ad_source = 0x7f0a089b;

    public static int tv_listitem_ad_title = 0x7f0a089c;

    public static int tv_member_agreement = 0x7f0a089d;

    public static int tv_menu_title = 0x7f0a089e;

    public static int tv_permission_content = 0x7f0a089f;

    public static int tv_permission_title = 0x7f0a08a1;

    public static int tv_price_info_iap = 0x7f0a08a2;

    public static int tv_product_desc = 0x7f0a08a3;

    public static int tv_product_price = 0x7f0a08a4;

    public static int tv_progress = 0x7f0a08a5;

    public static int tv_recommend = 0x7f0a08a6;

    public static int tv_renewal_info = 0x7f0a08a7;

    public static int tv_search = 0x7f0a08a8;

    public static int tv_source_desc_layout = 0x7f0a08a9;

    public static int tv_speed = 0x7f0a08aa;

    public static int tv_status = 0x7f0a08ab;

    public static int tv_title = 0x7f0a08ac;

    public static int tv_title_landscape = 0x7f0a08ad;

    public static int tv_toast_vip_text = 0x7f0a08ae;

    public static int tv_total_episodes = 0x7f0a08af;

    public static int tv_unlock_cost = 0x7f0a08b0;

    public static int tv_user_agreement = 0x7f0a08b1;

    public static int tv_vip_title_iaa = 0x7f0a08b2;

    public static int version_name = 0x7f0a08b9;

    public static int videoTitle = 0x7f0a08bc;

    public static int video_container = 0x7f0a08bd;

    public static int video_view = 0x7f0a08c0;

    public static int view_pager = 0x7f0a08c4;

    public static int viewpager2 = 0x7f0a08cc;

    public static int viewpager3 = 0x7f0a08cd;

    public static int vipButton = 0x7f0a08ce;

    public static int wb_content = 0x7f0a08d1;

    /**
     *  根容器
     */
    public static int webRootView = 0x7f0a08d2;

    public static int web_content_container = 0x7f0a08d3;

    public static int webview = 0x7f0a08d4;

    public static int xuanjiButton = 0x7f0a08e0;
  }

  public static final class layout {
    private layout() {}

    public static int activity_drama_collect_list = 0x7f0d001c;

    public static int activity_drama_collect_list_item = 0x7f0d001d;

    public static int activity_drama_recommend = 0x7f0d001e;

    public static int activity_fragment_container = 0x7f0d0020;

    public static int activity_main = 0x7f0d0021;

    public static int activity_recommend_item = 0x7f0d0022;

    public static int activity_recommend_list = 0x7f0d0023;

    public static int activity_recommend_videoinfo = 0x7f0d0024;

    public static int activity_splash = 0x7f0d0026;

    public static int activity_webview = 0x7f0d0028;

    public static int bottom_menu_item = 0x7f0d0034;

    public static int cover_badge_layout = 0x7f0d0035;

    public static int custom_port_dialog_action_bar = 0x7f0d0037;

    public static int dialog_comment = 0x7f0d0047;

    public static int dialog_drama_collect_delete_confirm = 0x7f0d0048;

    public static int dialog_login = 0x7f0d0049;

    public static int dialog_login_agreement = 0x7f0d004a;

    public static int dialog_login_verify_code = 0x7f0d004b;

    public static int dialog_pay = 0x7f0d004c;

    public static int dialog_pay_agreement = 0x7f0d004d;

    public static int dialog_play_rate = 0x7f0d004e;

    public static int dialog_play_rate_landscape = 0x7f0d004f;

    public static int dialog_play_reward_ad_unlock = 0x7f0d0050;

    public static int dialog_reward_ad_loading = 0x7f0d0051;

    public static int dialog_runtime_before_request = 0x7f0d0052;

    public static int dialog_select_episodes = 0x7f0d0053;

    public static int dialog_select_episodes_dramas = 0x7f0d0054;

    public static int dialog_select_episodes_landscape = 0x7f0d0055;

    public static int dialog_share = 0x7f0d0056;

    public static int dialog_video_exit = 0x7f0d0057;

    public static int fragment_ad = 0x7f0d0062;

    public static int fragment_ad_item = 0x7f0d0063;

    public static int fragment_ad_shop = 0x7f0d0064;

    public static int fragment_drawad_item = 0x7f0d0065;

    public static int fragment_media = 0x7f0d0066;

    public static int fragment_media_ad = 0x7f0d0067;

    public static int fragment_video_item = 0x7f0d0068;

    public static int listitem_ad_compliance_layout = 0x7f0d0126;

    public static int listitem_ad_download_btn_layout = 0x7f0d0127;

    public static int listitem_ad_group_pic = 0x7f0d0128;

    public static int listitem_ad_icon_source_layout = 0x7f0d0129;

    public static int listitem_ad_large_pic = 0x7f0d012a;

    public static int listitem_ad_large_video = 0x7f0d012b;

    public static int listitem_ad_small_pic = 0x7f0d012c;

    public static int listitem_ad_title_creative_btn_layout = 0x7f0d012d;

    public static int listitem_ad_vertical_pic = 0x7f0d012e;

    public static int mediation_dialog_privacy_policy = 0x7f0d0144;

    public static int mediation_listitem_ad_download_btn_layout = 0x7f0d0145;

    public static int mediation_listitem_ad_group_pic = 0x7f0d0146;

    public static int mediation_listitem_ad_icon_source_layout = 0x7f0d0147;

    public static int mediation_listitem_ad_large_pic = 0x7f0d0148;

    public static int mediation_listitem_ad_large_video = 0x7f0d0149;

    public static int mediation_listitem_ad_small_pic = 0x7f0d014a;

    public static int mediation_listitem_ad_title_creative_btn_layout = 0x7f0d014b;

    public static int mediation_listitem_ad_vertical_pic = 0x7f0d014c;

    public static int notification_download_layout = 0x7f0d0170;

    public static int notification_layout = 0x7f0d0171;

    public static int pay_item_other_product = 0x7f0d017f;

    public static int pay_item_product = 0x7f0d0180;

    public static int permission_tip_dialog = 0x7f0d0181;

    public static int readagree_activity_web = 0x7f0d0182;

    public static int toast = 0x7f0d0187;

    public static int toast_vip = 0x7f0d0188;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ali_pay_icon = 0x7f0f0000;

    public static int arrow_down = 0x7f0f0001;

    public static int arrow_left = 0x7f0f0002;

    public static int arrow_right_white = 0x7f0f0003;

    public static int arrow_right_y = 0x7f0f0004;

    public static int bofangzhong = 0x7f0f0005;

    public static int bottom_feedad_bg = 0x7f0f0006;

    public static int bottom_no_banner_btn = 0x7f0f0007;

    public static int bottom_no_banner_btn_icon = 0x7f0f0008;

    public static int bottom_no_banner_tip = 0x7f0f0009;

    public static int bottoms_banner_default = 0x7f0f000a;

    public static int circle_1 = 0x7f0f000b;

    public static int circle_2 = 0x7f0f000c;

    public static int close_btn2 = 0x7f0f000d;

    public static int close_btn3 = 0x7f0f000e;

    public static int close_btn4 = 0x7f0f000f;

    public static int close_btn5 = 0x7f0f0010;

    public static int episode_lock_icon = 0x7f0f0011;

    public static int episode_lock_icon_shenhe = 0x7f0f0012;

    public static int exit_video_top_bg = 0x7f0f0013;

    public static int ga1 = 0x7f0f0014;

    public static int hot = 0x7f0f0015;

    public static int landscape_switch = 0x7f0f0016;

    public static int load = 0x7f0f0019;

    public static int loading4 = 0x7f0f001a;

    public static int menu_fuli = 0x7f0f001b;

    public static int menu_fuli_click = 0x7f0f001c;

    public static int menu_home = 0x7f0f001d;

    public static int menu_home_click = 0x7f0f001e;

    public static int menu_home_click_shenghe = 0x7f0f001f;

    public static int menu_juchang = 0x7f0f0020;

    public static int menu_juchang_click = 0x7f0f0021;

    public static int menu_shoucang = 0x7f0f0022;

    public static int menu_shoucang_click = 0x7f0f0023;

    public static int menu_wode = 0x7f0f0024;

    public static int menu_wode_click = 0x7f0f0025;

    public static int no_videos = 0x7f0f0026;

    public static int noimg = 0x7f0f0027;

    public static int pause = 0x7f0f0028;

    public static int pause2 = 0x7f0f0029;

    public static int pay_bg_kb = 0x7f0f002a;

    public static int pay_bg_md = 0x7f0f002b;

    public static int pay_bg_vip = 0x7f0f002c;

    public static int pay_icon_kb = 0x7f0f002d;

    public static int pay_item_recommand = 0x7f0f002e;

    public static int pay_item_select = 0x7f0f002f;

    public static int pay_item_tip_bg_1 = 0x7f0f0030;

    public static int pay_top_bg = 0x7f0f0031;

    public static int play = 0x7f0f0032;

    public static int play2 = 0x7f0f0033;

    public static int play_next = 0x7f0f0034;

    public static int playable_anthology_lock = 0x7f0f0035;

    public static int playable_beishu_icon = 0x7f0f0036;

    public static int playable_collect = 0x7f0f0037;

    public static int playable_collect_click = 0x7f0f0038;

    public static int playable_expand = 0x7f0f0039;

    public static int playable_expand_collect = 0x7f0f003a;

    public static int playable_like = 0x7f0f003b;

    public static int playable_like_click = 0x7f0f003c;

    public static int playable_pause = 0x7f0f003d;

    public static int playable_recommand = 0x7f0f003e;

    public static int playable_share = 0x7f0f003f;

    public static int playable_vip_icon = 0x7f0f0040;

    public static int playing = 0x7f0f0041;

    public static int rank_icon_1 = 0x7f0f0042;

    public static int search = 0x7f0f0043;

    public static int select = 0x7f0f0044;

    public static int share_circle = 0x7f0f0045;

    public static int share_friend = 0x7f0f0046;

    public static int text_tip = 0x7f0f0047;

    /**
     *  Toast 自定义
     */
    public static int toast_bg = 0x7f0f0048;

    public static int vip_icon_1 = 0x7f0f0049;

    public static int wx_pay_icon = 0x7f0f004a;
  }

  public static final class string {
    private string() {}

    public static int another_agreement = 0x7f12001f;

    public static int app_name = 0x7f120020;

    public static int app_qudao = 0x7f120021;

    public static int domain_debug = 0x7f120039;

    public static int domain_h5 = 0x7f12003a;

    public static int domain_h5_debug = 0x7f12003b;

    public static int domain_release = 0x7f12003c;

    public static int et_user_agreement = 0x7f12003f;

    public static int et_user_agreement_url = 0x7f120040;

    public static int privacy_policy = 0x7f120124;

    public static int privacy_policy_url = 0x7f120125;

    public static int privacy_qsn = 0x7f120126;

    public static int privacy_qsn_url = 0x7f120127;

    public static int read_agree_dialog_agree = 0x7f12012a;

    public static int read_agree_dialog_and = 0x7f12012b;

    public static int read_agree_dialog_comma = 0x7f12012c;

    public static int read_agree_dialog_content = 0x7f12012d;

    public static int read_agree_dialog_disagree = 0x7f12012e;

    public static int read_agree_dialog_title = 0x7f12012f;

    public static int user_agreement = 0x7f12028e;

    public static int user_agreement_url = 0x7f12028f;

    public static int user_info_list = 0x7f120290;

    public static int user_info_list_url = 0x7f120291;

    public static int user_third_list = 0x7f120292;

    public static int user_third_list_url = 0x7f120293;

    public static int user_vip = 0x7f120294;

    public static int user_vip_url = 0x7f120295;
  }

  public static final class style {
    private style() {}

    public static int AliAuthTheme = 0x7f130002;

    public static int AppTheme = 0x7f13000e;

    public static int AppTheme_NoForceDark = 0x7f13000f;

    public static int BottomDialogAnimation = 0x7f130126;

    public static int BottomDialogStyle = 0x7f130127;

    public static int CommentDialog = 0x7f13012c;

    public static int CustomAppTheme = 0x7f13012d;

    public static int DialogAnimation = 0x7f13012f;

    public static int DialogAnimationStyle = 0x7f130131;

    /**
     *  全屏Dialog样式
     */
    public static int FullScreenDialog = 0x7f13015d;

    /**
     *  从右侧滑入动画样式
     */
    public static int RightSlideAnimation = 0x7f130185;

    /**
     *  8dp圆角样式
     */
    public static int RoundedCorner8dp = 0x7f130186;

    /**
     *  缩放弹框动画样式
     */
    public static int ScaleDialogAnimation = 0x7f13019b;

    public static int SplashAppTheme = 0x7f1301db;

    public static int ThemeSJSplashActivity = 0x7f130334;

    public static int TranslucentTheme = 0x7f130335;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f150000;

    public static int bd_file_paths = 0x7f150001;

    public static int data_extraction_rules = 0x7f150002;

    public static int gdt_file_path = 0x7f150003;

    public static int pangle_file_paths = 0x7f150005;

    public static int weixi_file_provider = 0x7f150007;
  }
}
