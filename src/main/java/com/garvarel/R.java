package com.garvarel;

public final class R {
	public static final class anim {
		public static final int voice_from_icon = 0x7f040000;
		public static final int voice_to_icon = 0x7f040001;
	}
	public static final class attr {
		/** porterduffMode属性名称
		 */
		public static final int porterduffMode = 0x7f010000;
		/**MaskImage属性名称
		 */
		public static final int image = 0x7f010002;
		public static final int mask = 0x7f010003;
		public static final int rightPadding = 0x7f010001;
		/**SwipeBackLayout属性名字，设置layout启用实现back功能
		 */
		public static final int SwipeBackLayoutStyle = 0x7f010009;
		public static final int scrollableChildId = 0x7f01000a;
		public static final int edge_size = 0x7f010004;
		public static final int edge_flag = 0x7f010005;
		public static final int shadow_left = 0x7f010006;
		public static final int shadow_right = 0x7f010007;
		public static final int shadow_bottom = 0x7f010008;
		public static final int fab_colorPressed = 0x7f01000b;
		public static final int fab_colorDisabled = 0x7f01000c;
		public static final int fab_colorNormal = 0x7f01000d;
		public static final int fab_icon = 0x7f01000e;
		public static final int fab_size = 0x7f01000f;
		public static final int fab_title = 0x7f010010;
		public static final int fab_stroke_visible = 0x7f010011;
		public static final int fab_plusIconColor = 0x7f010012;
		public static final int fab_addButtonColorNormal = 0x7f010014;
		public static final int fab_addButtonColorPressed = 0x7f010013;
		public static final int fab_addButtonSize = 0x7f010015;
		public static final int fab_addButtonPlusIconColor = 0x7f010016;
		public static final int fab_addButtonStrokeVisible = 0x7f010017;
		public static final int fab_labelStyle = 0x7f010018;
		public static final int fab_labelsPosition = 0x7f010019;
		public static final int fab_expandDirection = 0x7f01001a;
		public static final int border_thickness = 0x7f01001b;
		/** 事实上是circleimageview中用到的 赞为白色
		 */
		public static final int border_inside_color = 0x7f01001c;
		/** 事实上是circleimageview中用到的 文字为gb色 天蓝
		 */
		public static final int border_outside_color = 0x7f01001d;
		public static final int sidebuffer = 0x7f01001e;
		public static final int strokeColor = 0x7f010020;
		public static final int radius = 0x7f010021;
		public static final int fillColor = 0x7f01001f;
		public static final int titlePadding = 0x7f010022;
		public static final int selectedColor = 0x7f010023;
		public static final int textColor = 0x7f010024;
		public static final int textSize = 0x7f010025;
		public static final int footerLineHeight = 0x7f010026;
		public static final int footerColor = 0x7f010027;
		public static final int footerTriangleHeight = 0x7f010028;
		public static final int corner_radius = 0x7f010029;
		public static final int border_width = 0x7f01002a;
		public static final int border_color = 0x7f01002b;
		public static final int mutate_background = 0x7f01002c;
		public static final int oval = 0x7f01002d;
		public static final int borderRadius = 0x7f01002e;
		public static final int type = 0x7f01002f;
		
	}
	public static final class color {
		public static final int possible_result_points = 0x7f070002;
		public static final int result_view = 0x7f070000;
		public static final int viewfinder_mask = 0x7f070001;
		public static final int common_top_bar_blue = 0x7f070003;
		public static final int btn_login_normal = 0x7f070004;
		public static final int btn_login_pressed = 0x7f070005;
		public static final int btn_logout_normal = 0x7f070006;
		public static final int btn_logout_pressed = 0x7f070007;
		public static final int btn_register_normal = 0x7f070008;
		public static final int btn_register_pressed = 0x7f070009;
		public static final int common_bottom_bar_normal_bg = 0x7f07000a;
		public static final int common_bottom_bar_selected_bg = 0x7f07000b;
		public static final int common_botton_bar_blue = 0x7f07000c;
		public static final int common_bg = 0x7f07000d;
		public static final int btn_pressed_green_solid = 0x7f07000e;
		public static final int divider_list = 0x7f07000f;
		public static final int top_bar_normal_bg = 0x7f070010;
		public static final int error_item_color = 0x7f070011;
		public static final int bottom_bar_normal_bg = 0x7f070012;
		public static final int bottom_text_color_normal = 0x7f070013;
		public static final int btn_white_normal = 0x7f070014;
		public static final int btn_white_pressed = 0x7f070015;
		public static final int btn_green_noraml = 0x7f070016;
		public static final int btn_green_pressed = 0x7f070017;
		public static final int btn_gray_normal = 0x7f070018;
		public static final int btn_gray_pressed_status = 0x7f070019;
		public static final int btn_gray_pressed = 0x7f07001a;
		public static final int btn_blue_normal = 0x7f07001b;
		public static final int btn_blue_pressed = 0x7f07001c;
		
		public static final int orange = 0x7f07001d;
		public static final int gray_pressed = 0x7f07001e;
		public static final int gray_normal = 0x7f07001f;
	    public static final int grid_state_pressed = 0x7f070020;
	    /** Default state when an item is focused. */
	    public static final int grid_state_focused = 0x7f070021;
	    public static final int voip_interface_text_color = 0x7f070022;
	    public static final int black_deep = 0x7f070023;
	    public static final int chat_menber_name = 0x7f070024;
	    public static final int chat_length = 0x7f070025;
	    public static final int chat_backgroud = 0x7f070026;
	    public static final int chat_bottom_bar = 0x7f070027;
	    public static final int chat_message_gray = 0x7f070028;
	    public static final int chat_top_bar = 0x7f070029;
	    public static final int popwindow_bg = 0x7f07002a;
	}
	public static final class drawable {
		public static final int a = 0x7f020000;
		public static final int b = 0x7f020001;
		
		public static final int c = 0x7f020003;
		
		public static final int d = 0x7f02001e;
		
		public static final int e = 0x7f02001f;
		public static final int f = 0x7f020020;
		
		public static final int corners = 0x7f02001d;
		/**录音按下效果
		 */
		public static final int chat_message_tool_list_btn = 0x7f020010;
		
		public static final int chatfrom_bg_normal = 0x7f020013;
		
		public static final int chatfrom_bg = 0x7f020012;
		
		
		public static final int chatfrom_voice_playing_f1 = 0x7f020014;
		public static final int chatfrom_voice_playing_f2 = 0x7f020015;
		public static final int chatfrom_voice_playing_f3 = 0x7f020016;

	
		public static final int chatto_bg_normal = 0x7f020019;
		
		public static final int chatto_bg = 0x7f020018;
		
		public static final int chatto_voice_playing_f1 = 0x7f02001a;
		public static final int chatto_voice_playing_f2 = 0x7f02001b;
		public static final int chatto_voice_playing_f3 = 0x7f02001c;
		public static final int my = 0x7f020039;
		
		public static final int call_anim = 0x7f020005;
		public static final int call_bg = 0x7f020006;
		public static final int call_img = 0x7f020007;
		public static final int call_selector = 0x7f020009;
		/**底部生星条黑
		 */
		public static final int chat_bottom_bar = 0x7f02000a;
		public static final int chat_bottom_bar_sel = 0x7f02000b;
		public static final int record_animate = 0x7f02003f;
		public static final int record_animate_01 = 0x7f020040;
		public static final int record_animate_02 = 0x7f020041;
		public static final int record_animate_03 = 0x7f020042;
		public static final int record_animate_04 = 0x7f020043;
		public static final int record_animate_05 = 0x7f020044;
		public static final int record_animate_06 = 0x7f020045;
		public static final int record_animate_07 = 0x7f020046;
		public static final int record_animate_08 = 0x7f020047;
		public static final int off_normal = 0x7f02003a;
		public static final int off_pressd = 0x7f02003b;
		
		public static final int on_pressd = 0x7f02003d;
		public static final int on_normal = 0x7f02003c;
		public static final int ring_off_norma = 0x7f020048;
		public static final int ring_off_normal = 0x7f020049;
		public static final int ring_off_pressd = 0x7f02004a;
		public static final int chatting_biaoqing_btn_enable = 0x7f020017;
		public static final int family_role_defaut = 0x7f020035;
		public static final int chat_call = 0x7f02000c;
		public static final int chat_exit = 0x7f02000e;
		public static final int chat_call_offline = 0x7f02000d;
		public static final int chat_speaker = 0x7f020011;
		/** 黑色背景
		 */
		public static final int chat_menu_bg = 0x7f02000f;
		public static final int call_reject = 0x7f020008;
		public static final int pictures_no = 0x7f02003e;
		public static final int ic_launcher = 0x7f020038;
		public static final int back = 0x7f020002;
		public static final int family_chat_role_defaut = 0x7f020029;
		public static final int family_chat_rolea = 0x7f02002a;
		public static final int family_chat_roleb = 0x7f02002b;
		public static final int family_chat_role1 = 0x7f020021;
		public static final int family_chat_role2 = 0x7f020022;
		public static final int family_chat_role3 = 0x7f020023;
		public static final int family_chat_role4 = 0x7f020024;
		public static final int family_chat_role5 = 0x7f020025;
		public static final int family_chat_role6 = 0x7f020026;
		public static final int family_chat_role7 = 0x7f020027;
		public static final int family_chat_role8 = 0x7f020028;
		public static final int family_role0 = 0x7f02002c;
		public static final int family_role1 = 0x7f02002d;
		public static final int family_role2 = 0x7f02002e;
		public static final int family_role3 = 0x7f02002f;
		public static final int family_role4 = 0x7f020030;
		public static final int family_role5 = 0x7f020031;
		public static final int family_role6 = 0x7f020032;
		public static final int family_role7 = 0x7f020033;
		public static final int family_role8 = 0x7f020034;
		public static final int family_roleb = 0x7f020037;
		public static final int family_rolea = 0x7f020036;
		public static final int role_bg = 0x7f02004b; 
		public static final int call_accept = 0x7f020004; 
		public static final int uz_pull_down_refresh_arrow = 0x7f020050;//下拉加载更多箭头
		public static final int uz_icon = 0x7f02004f;//上滑返回图标
		public static final int uz_splash_bg = 0x7f020051;//闪屏页背景图
		public static final int uz_thumb_hor = 0x7f020052;//横向进度条滚动块
		public static final int uz_thumb_ver = 0x7f020053;//纵向进度条滚动块
		
		public static final int shadow_left = 0x7f02004d;//左边阴影
		public static final int shadow_right = 0x7f02004e;//right阴影
		public static final int shadow_bottom = 0x7f02004c;//bottom阴影
		
	}
	public static final class dimen {
		public static final int size_avatar = 0x7f080003;
		public static final int height_top_bar = 0x7f080000;
		public static final int padding_search_bar = 0x7f080001;
		public static final int height_row_weixin = 0x7f080002;
		public static final int field_margin_right = 0x7f080006;
		public static final int field_textsize = 0x7f080005;
		public static final int margin_chat_activity = 0x7f080004;
		public static final int image_thumbnail_size = 0x7f08000d;
		public static final int image_thumbnail_spacing = 0x7f08000e;
		public static final int chat_time_size = 0x7f08000f;
		public static final int chat_history_btn_ico = 0x7f080010;
		public static final int chat_history_btn_text_size = 0x7f080011;
		public static final int chat_large_text_size = 0x7f080012;
		public static final int chat_calender_btn_ico = 0x7f080013;
		public static final int chat_calender_history_ico = 0x7f080014;
		public static final int chat_calender_history_large_ico = 0x7f080015;
		public static final int chat_calender_history_mi_ico = 0x7f080016;
		public static final int ico_text_size = 0x7f080017;
		public static final int chat_more_btn_size = 0x7f080018;
		public static final int fab_size_normal = 0x7f080019;
		public static final int fab_size_mini = 0x7f08001a;
		public static final int fab_icon_size = 0x7f08001b;
		public static final int fab_plus_icon_size = 0x7f08001c;
		public static final int fab_plus_icon_stroke = 0x7f08001d;
		public static final int fab_shadow_offset = 0x7f08001e;
		public static final int fab_shadow_radius = 0x7f08001f;
		public static final int fab_stroke_width = 0x7f080020;
		public static final int fab_actions_spacing = 0x7f080021;
		public static final int fab_labels_margin = 0x7f080022;
		public static final int chat_text_size = 0x7f080023;
		public static final int text_size_dimen10 = 0x7f080024;
		public static final int text_size_dimen11 = 0x7f080025;
		public static final int text_size_dimen12 = 0x7f080026;
		public static final int text_size_dimen13 = 0x7f080027;
		public static final int text_size_dimen14 = 0x7f080028;
		public static final int text_size_dimen15 = 0x7f080029;
		public static final int text_size_dimen16 = 0x7f08002a;
		public static final int text_size_dimen17 = 0x7f08002b;
		public static final int text_size_dimen18 = 0x7f08002c;
		public static final int text_size_dimen19 = 0x7f08002d;
		public static final int text_size_dimen20 = 0x7f08002e;
		public static final int sidebar_text_size = 0x7f08000a;
		public static final int call_button_padding_vertical = 0x7f080007;
		public static final int call_button_padding_right = 0x7f080009;
		public static final int call_button_padding_left = 0x7f080008;
		public static final int activity_horizontal_margin = 0x7f08000b;
		public static final int activity_vertical_margin = 0x7f08000c;
		
	}
	
	public static final class id {
		public static final int viewfinder_view = 0x7f06001d;
		public static final int preview_view = 0x7f06001c;
		public static final int webview = 0x7f060019;
		public static final int gridview = 0x7f060018;
		public static final int split = 0x7f06001b;
		public static final int about_version_code = 0x7f06001a;
		public static final int btn1 = 0x7f060039;
		public static final int button_back = 0x7f06001f;
		public static final int textview_title = 0x7f060020;
		public static final int root_layout = 0x7f060021;
		public static final int top_bar = 0x7f060022;
		public static final int menu_bar = 0x7f060023;
		public static final int rl_menu = 0x7f060024;
		public static final int name = 0x7f060025;
		public static final int rl_call = 0x7f060026;
		public static final int rl_out = 0x7f060027;
		public static final int ico_call = 0x7f060028;
		public static final int bar_bottom = 0x7f060029;
		public static final int list = 0x7f06002b;
		public static final int id_swipe_ly = 0x7f06002a;
		public static final int voice_btn = 0x7f06002d;
		public static final int anim = 0x7f06002e;
		public static final int iv_role2 = 0x7f060031;
		public static final int iv_role1 = 0x7f06002f;
		public static final int tv_role_1 = 0x7f060030;
		public static final int tv_role_2 = 0x7f060032;
		public static final int timestampRl = 0x7f06002c;
		public static final int tv_msg = 0x7f060033;
		public static final int tv_time = 0x7f060034;
		public static final int btn_reject_line = 0x7f060035;
		public static final int btn_cut_line = 0x7f060036;
		public static final int btn_accept_line = 0x7f060037;
		public static final int include1 = 0x7f06001e;
		public static final int FrameLayout1 = 0x7f060038;
		public static final int rl_voice = 0x7f06004c;
		public static final int rl_content = 0x7f06004d;
		public static final int tv_length_no_fy = 0x7f06004b;
		public static final int iv_username = 0x7f06004a;
		public static final int iv_userhead = 0x7f060048;
		public static final int timeLineRl = 0x7f060046;
		public static final int timeLine = 0x7f060047;
		public static final int btn3 = 0x7f06003b;
		public static final int btn2 = 0x7f06003a;
		public static final int image_view = 0x7f060045;
		public static final int my_btn = 0x7f060044;
		public static final int editText1 = 0x7f060042;
		public static final int button1 = 0x7f060043;
		public static final int text = 0x7f06003f;
		public static final int tv_name = 0x7f06003e;
		public static final int iv_icon = 0x7f06003d;
		public static final int btn = 0x7f060040;
		public static final int system_tip = 0x7f06003c;
		public static final int record_dialog_img = 0x7f060041;
		public static final int content_rl = 0x7f060049;
		public static final int iv_voice = 0x7f06004e;
		public static final int pb = 0x7f06004f;
		public static final int rl = 0x7f060050;
		public static final int swipe = 0x7f060051;
		public static final int wb = 0x7f060052;
		
		
		public static final int fab_expand_menu_button = 0x7f06000a;
		
	    public static final int auto_focus = 0x7f06000c;
	    public static final int decode = 0x7f06000d;
	    /** QR code scanner fail. */
	    public static final int decode_failed = 0x7f06000e;
	    /** QR code scanner finished. */
	    public static final int decode_succeeded = 0x7f06000f;
	    /** QR code generator failed. */
	    public static final int encode_failed = 0x7f060010;
	    /** QR code generator succeeded. */
	    public static final int encode_succeeded = 0x7f060011;
	    /** Setup product query lookup mode. */
	    public static final int launch_product_query = 0x7f060012;
	    /** Menu exit button. */
	    public static final int quit = 0x7f060013;
	    /** Menu restart button. */
	    public static final int restart_preview = 0x7f060014;
	    /** Menu return button. */
	    public static final int return_scan_result = 0x7f060015;
	    /** Menu search book contents button. */
	    public static final int search_book_contents_failed = 0x7f060016;
	    /** Menu search book contents button. */
	    public static final int search_book_contents_succeeded = 0x7f060017;
	    public static final int up = 0x7f060006;
	    public static final int down = 0x7f060007;
	    public static final int left = 0x7f060000;
	    public static final int right = 0x7f060001;
	    public static final int all = 0x7f060003;
	    public static final int bottom = 0x7f060002;
	    public static final int normal = 0x7f060004;
	    public static final int mini = 0x7f060005;
	    public static final int fab_label = 0x7f06000b;
	    public static final int round = 0x7f060009;
	    public static final int circle = 0x7f060008;
	    
	}
	public static final class layout {
		public static final int activity_bar2_capture    = 0x7f030000;
		public static final int activity_bar2_title      = 0x7f030001;
		public static final int activity_chat = 0x7f030002;
		public static final int web = 0x7f030010;
		public static final int row_received_voice = 0x7f03000d;//对方语音
		/**己方语音
		 */
		public static final int row_sent_voice = 0x7f03000e;//己方语音
		public static final int call_layout = 0x7f030003;//电话界面动画
		public static final int context_menu = 0x7f030006;
		public static final int dialog_record = 0x7f030009;//为录音提示信息准备的xml
		public static final int mo_testdemo_test_activity_layout = 0x7f03000b;
		
		public static final int  swipeback_layout  = 0x7f03000f	;


		public static final int  camera_view  = 0x7f030004	;
		public static final int  crop_selector  = 0x7f030007	;
		public static final int  pic_activity  = 0x7f03000c	;
		public static final int  demo_activity  = 0x7f030008	;
		public static final int  main_layout  = 0x7f03000a	;
		public static final int  chat_system_tip_layout  = 0x7f030005	;
		
	}
	
	public static final class raw {
		public static final int beep = 0x7f050000;
		public static final int realm_properties = 0x7f050001;
	}
	
	public static final class string {
		public static final int app_name = 0x7f090000;
		public static final int back = 0x7f090001;
		public static final int scan_text = 0x7f09000b;
	    public static final int confirm = 0x7f090002;
	    public static final int cancel = 0x7f090003;
	    public static final int prompt = 0x7f090004;
	    public static final int complete = 0x7f090005;
	    public static final int exit = 0x7f090006;
	    public static final int browser_exitdialog_app_text = 0x7f090007;
	    public static final int browser_exitdialog_msg = 0x7f090008;
	    public static final int browser_dialog_error = 0x7f090009;
	    public static final int browser_init_error = 0x7f09000a;
	    public static final int family_role_a = 0x7f09000c;
	    public static final int family_role_b = 0x7f09000d;
	    public static final int family_role_1 = 0x7f09000e;
	    public static final int family_role_2 = 0x7f09000f;
	    public static final int family_role_3 = 0x7f090010;
	    public static final int family_role_4 = 0x7f090011;
	    public static final int family_role_5 = 0x7f090012;
	    public static final int family_role_6 = 0x7f090013;
	    public static final int family_role_7 = 0x7f090014;
	    public static final int family_role_8 = 0x7f090015;
	    
	    public static final int pic_btn = 0x7f090016;
	    
	    public static final int dialog_title = 0x7f090017;
	    public static final int dialog_p_btn = 0x7f090018;
	    public static final int dialog_n_btn = 0x7f090019;
	    
	}
	
	public static final class style {
		public static final int AppTheme = 0x7f0a0000;

		public static final int SwipeBackLayout = 0x7f0a0002;

		public static final int ActionSheet = 0x7f0a0001;
		
		public static final int Dialogstyle = 0x7f0a0003;
		
		public static final int chat_text_name_style = 0x7f0a0004;
		
		public static final int DialogTransparent = 0x7f0a0005;
		

	}
	public static final class styleable {  
		/**
		 * 属性porterduffMode 单位
		 */
		public static final int[] PorterDuffView = { R.attr.porterduffMode };
		/**滑动侧面留出距离，
		 */
		public static final int[] SlidingMenu = { R.attr.rightPadding };
		/**滑动返回功能
		 */
		public static final int[] ImprovedSwipeLayoutAttrs = { R.attr.scrollableChildId };
		
		public static final int[] MaskImage = { R.attr.image, R.attr.mask };
		
        public static final int[] FloatingActionsMenu = { R.attr.fab_addButtonColorPressed,
                R.attr.fab_addButtonColorNormal, R.attr.fab_addButtonSize,
                R.attr.fab_addButtonPlusIconColor, R.attr.fab_addButtonStrokeVisible,
                R.attr.fab_labelStyle ,R.attr.fab_labelsPosition,R.attr.fab_expandDirection};
        public static final int[] FloatingActionButton = { R.attr.fab_colorPressed,
                R.attr.fab_colorDisabled, R.attr.fab_colorNormal,
                R.attr.fab_icon, R.attr.fab_size,
                R.attr.fab_title,R.attr.fab_stroke_visible};
        public static final int[] AddFloatingActionButton ={
        	R.attr.fab_plusIconColor
        };
        public static final int AddFloatingActionButton_fab_plusIconColor =0x00000000;
        
		public static final int FloatingActionsMenu_fab_addButtonColorPressed=0x00000000;
		public static final int FloatingActionsMenu_fab_addButtonColorNormal=0x00000001;
		public static final int FloatingActionsMenu_fab_addButtonSize =0x00000002;
		public static final int FloatingActionsMenu_fab_addButtonPlusIconColor=0x00000003;
		public static final int FloatingActionsMenu_fab_addButtonStrokeVisible=0x00000004;
		public static final int FloatingActionsMenu_fab_labelStyle=0x00000005;
		public static final int FloatingActionsMenu_fab_labelsPosition=0x00000006;
		public static final int FloatingActionsMenu_fab_expandDirection=0x00000007;
		
		public static final int FloatingActionButton_fab_colorPressed=0x00000000;
		public static final int FloatingActionButton_fab_colorDisabled=0x00000001;
		public static final int FloatingActionButton_fab_colorNormal=0x00000002;
		public static final int FloatingActionButton_fab_icon=0x00000003;
		public static final int FloatingActionButton_fab_size =0x00000004;
		public static final int FloatingActionButton_fab_title=0x00000005;
		public static final int FloatingActionButton_fab_stroke_visible=0x00000006;
		
		
		public final static int RoundImageView[] = {R.attr.borderRadius,R.attr.type };
		public static final int RoundImageView_borderRadius = 0; 
		public static final int RoundImageView_type = 1; 
        
        public static final int[] ViewFlow = {
			R.attr.sidebuffer };
		public static final int ViewFlow_sidebuffer = 0;
		
		public static final int[] roundedimageview = { 
			R.attr.border_thickness, R.attr.border_inside_color,                                           
			R.attr.border_outside_color };
		// roundedimageview.xml文件中的定义
		public static final int roundedimageview_border_thickness = 0;

		public static final int roundedimageview_border_inside_color = 1;

		public static final int roundedimageview_border_outside_color = 2; 
		public static final int[] CircleFlowIndicator = {
			R.attr.fillColor, R.attr.strokeColor, R.attr.radius
		};
		public static final int CircleFlowIndicator_fillColor = 0;
		public static final int CircleFlowIndicator_strokeColor = 1;
		public static final int CircleFlowIndicator_radius = 2;
		
		public static final int[] TitleFlowIndicator = { R.attr.titlePadding,
			R.attr.selectedColor, R.attr.textColor, R.attr.textSize,
			R.attr.footerLineHeight, R.attr.footerColor,
			R.attr.footerTriangleHeight };
		public static final int TitleFlowIndicator_titlePadding = 0; 
		public static final int TitleFlowIndicator_selectedColor = 1; 
		public static final int TitleFlowIndicator_textColor = 2; 
		public static final int TitleFlowIndicator_textSize = 3; 
		public static final int TitleFlowIndicator_footerLineHeight = 4; 
		public static final int TitleFlowIndicator_footerColor = 5; 
		public static final int TitleFlowIndicator_footerTriangleHeight = 6; 

		public static final int[] RoundedImageView = { android.R.attr.scaleType,
			R.attr.corner_radius, R.attr.border_width, R.attr.border_color,
			R.attr.mutate_background, R.attr.oval };
		public static final int RoundedImageView_android_scaleType = 0; 
		public static final int RoundedImageView_corner_radius = 1; 
		public static final int RoundedImageView_border_width = 2; 
		public static final int RoundedImageView_border_color = 3; 
		public static final int RoundedImageView_mutate_background = 4;
		public static final int RoundedImageView_oval = 5; 
       
		
		/**
		 * 滑动宽度设置
		 */
		public final static int SlidingMenu_rightPadding = 0; 
		/**
		 * 滑动返回功能
		 */
		public final static int ImprovedSwipeLayoutAttrs_scrollableChildId = 0;
		public static final int MaskImage_image = 0;
		public static final int MaskImage_mask = 1;
		
		/**
		 * 滑动退出 当前Activity 
		 */
		  public static final int[] SwipeBackLayout = {
	            R.attr.edge_size, R.attr.edge_flag, R.attr.shadow_left,
	            R.attr.shadow_right, R.attr.shadow_bottom,
	    };
		  public final static int SwipeBackLayout_edge_size = 0;
		  /**
		   * 设置可滑动拉出Activity距离左侧的
		   * 
		   * @attr description
		   */
		  public final static int SwipeBackLayout_edge_flag = 1;
		  /**
		   * 
		   * A reference to a drawable resource to use as the left shadow.
		   * <p>
		   * Must be a reference to another resource, in the form
		   * "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>" or to a
		   * theme attribute in the form
		   * "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
		   * 
		   * @attr description
		   */
		  public final static int SwipeBackLayout_shadow_left = 2;
		  
		  /**
		   * A reference to a drawable resource to use as the right shadow.
		   * <p>
		   * Must be a reference to another resource, in the form
		   * "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>" or to a
		   * theme attribute in the form
		   * "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
		   * 
		   * @attr description
		   */
		  public final static int SwipeBackLayout_shadow_right = 3;
		  /**
		   * A reference to a drawable resource to use as the bottom shadow.
		   * <p>
		   * Must be a reference to another resource, in the form
		   * "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>" or to a
		   * theme attribute in the form
		   * "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
		   * 
		   * @attr description
		   */
		  public final static int SwipeBackLayout_shadow_bottom = 4;
		  
	}
	

  

}
