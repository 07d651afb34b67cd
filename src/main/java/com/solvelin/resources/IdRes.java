/*
 * Maps view and option names to fixed int identifiers, all in the 0x7f070000 block, for other code
 * to match by value. Twelve of the login, member and sign-in fields are blank finals set in the
 * static initializer. The title-view fields and MemberDlgBtnLayout beside them are compile-time
 * constants, like every other field. A switch over these values can use only the constants as case
 * labels.
 */
package com.solvelin.resources;

/**
 * Final with only static fields, so no instance is needed to read any identifier.
 */
public final class IdRes {
	/**
	 * Blank final assigned in the static block. A switch on an id can't use it as a case label, so
	 * matching it takes an if with ==.
	 */
	public static final int LoginDlgLayout;

	/**
	 * A compile-time constant among blank finals. Its value 0x7f0700c4 lies between
	 * LoginDlgLayout's 0x7f0700c3 and LoginUsernameEdit's 0x7f0700c5, so of the login ids from c3
	 * through ca only this one can be a case label.
	 */
	public static final int LoginTitleTextView = 0x7f0700c4;

	public static final int LoginUsernameEdit;

	public static final int LoginPasswordEdit;

	public static final int LoginBtn;

	public static final int SocialLoginBtn;

	public static final int fb_sign_in_button;

	public static final int gp_sign_in_button;

	public static final int MemberInfoLayout;

	/**
	 * Same split here: MemberInfoTitleTextView and MemberDlgBtnLayout are constants.
	 * MemberInfoLayout (0x7f0700cb) and the other ids up to 0x7f0700d1 are set at initialization.
	 */
	public static final int MemberInfoTitleTextView = 0x7f0700cc;

	public static final int MemberNameTextView;

	public static final int MemberDlgBtnLayout = 0x7f0700ce;

	public static final int MemberInfoCloseBtn;

	public static final int MemberLogoutBtn;

	/**
	 * The wait-dialog ids 0x7f0700d2 to 0x7f0700d4 follow LoginWebview's 0x7f0700d1 and are all
	 * plain constants.
	 */
	public static final int WaitDlgLayout = 0x7f0700d2;

	public static final int WaitProgressBar = 0x7f0700d3;

	public static final int WaitInfoTextView = 0x7f0700d4;

	/**
	 * Declared apart from the other blank finals but assigned in the same static block. Its
	 * 0x7f0700d1 is the highest value that block sets.
	 */
	public static final int LoginWebview;

	/**
	 * From here on, names such as never, always or match_parent are only field names for int ids.
	 * Reading one yields its number, not any behavior the word suggests.
	 */
	public static final int normal = 0x7f070000;

	public static final int tabMode = 0x7f070002;

	public static final int listMode = 0x7f070001;

	public static final int useLogo = 0x7f070003;

	public static final int showHome = 0x7f070004;

	public static final int homeAsUp = 0x7f070005;

	public static final int showTitle = 0x7f070006;

	public static final int showCustom = 0x7f070007;

	public static final int disableHome = 0x7f070008;

	public static final int never = 0x7f070009;

	public static final int ifRoom = 0x7f07000a;

	public static final int always = 0x7f07000b;

	public static final int withText = 0x7f07000c;

	public static final int collapseActionView = 0x7f07000d;

	public static final int dialog = 0x7f07000e;

	public static final int dropdown = 0x7f07000f;

	public static final int none = 0x7f070010;

	public static final int beginning = 0x7f070011;

	public static final int middle = 0x7f070012;

	public static final int end = 0x7f070013;

	public static final int home = 0x7f070014;

	public static final int action_bar_activity_content = 0x7f070015;

	public static final int action_menu_divider = 0x7f070016;

	public static final int action_menu_presenter = 0x7f070017;

	public static final int progress_circular = 0x7f070018;

	public static final int progress_horizontal = 0x7f070019;

	public static final int satellite = 0x7f07001a;

	public static final int terrain = 0x7f07001b;

	public static final int hybrid = 0x7f07001c;

	public static final int holo_dark = 0x7f07001d;

	public static final int holo_light = 0x7f07001e;

	public static final int production = 0x7f07001f;

	public static final int sandbox = 0x7f070020;

	public static final int strict_sandbox = 0x7f070021;

	public static final int buyButton = 0x7f070022;

	public static final int selectionDetails = 0x7f070023;

	public static final int match_parent = 0x7f070024;

	public static final int wrap_content = 0x7f070025;

	public static final int buy_with_google = 0x7f070026;

	public static final int buy_now = 0x7f070027;

	public static final int book_now = 0x7f070028;

	public static final int classic = 0x7f070029;

	public static final int grayscale = 0x7f07002a;

	public static final int monochrome = 0x7f07002b;

	public static final int small = 0x7f07002c;

	public static final int large = 0x7f07002d;

	/**
	 * These are declared out of numeric order, for example radio is 0x7f070043 and checkbox is
	 * 0x7f070041. The order of declarations carries no meaning to rely on.
	 */
	public static final int radio = 0x7f070043;

	public static final int checkbox = 0x7f070041;

	public static final int shortcut = 0x7f070042;

	public static final int expanded_menu = 0x7f070040;

	public static final int title = 0x7f07003f;

	public static final int icon = 0x7f07003e;

	public static final int list_item = 0x7f07003d;

	public static final int image = 0x7f07003b;

	public static final int activity_chooser_view_content = 0x7f070039;

	public static final int expand_activities_button = 0x7f07003a;

	public static final int default_activity_button = 0x7f07003c;

	public static final int action_mode_close_button = 0x7f070038;

	public static final int up = 0x7f070035;

	public static final int top_action_bar = 0x7f070034;

	public static final int action_bar_overlay_layout = 0x7f070033;

	public static final int split_action_bar = 0x7f070032;

	public static final int action_bar_root = 0x7f07002e;

	public static final int action_bar_container = 0x7f07002f;

	public static final int action_context_bar = 0x7f070031;

	public static final int action_bar = 0x7f070030;

	public static final int action_bar_title = 0x7f070036;

	public static final int action_bar_subtitle = 0x7f070037;

	public static final int search_bar = 0x7f070045;

	public static final int edit_query = 0x7f070044;

	public static final int search_edit_frame = 0x7f070048;

	public static final int search_mag_icon = 0x7f070049;

	public static final int search_plate = 0x7f07004a;

	public static final int search_src_text = 0x7f07004b;

	public static final int search_close_btn = 0x7f07004c;

	public static final int submit_area = 0x7f07004d;

	public static final int search_badge = 0x7f070046;

	public static final int search_button = 0x7f070047;

	public static final int search_go_btn = 0x7f07004e;

	public static final int search_voice_btn = 0x7f07004f;

	/**
	 * This group spans 0x7f070096 to 0x7f0700af, just below the login block that starts at
	 * 0x7f0700c3. The class has no ids between 0x7f0700b0 and 0x7f0700c2.
	 */
	public static final int com_facebook_search_bar_view = 0x7f0700a6;

	public static final int com_facebook_picker_search_text = 0x7f0700a7;

	public static final int picker_subtitle = 0x7f0700a5;

	public static final int com_facebook_picker_title_bar = 0x7f0700a4;

	public static final int com_facebook_picker_title_bar_stub = 0x7f0700a3;

	public static final int com_facebook_picker_divider = 0x7f0700a2;

	public static final int com_facebook_picker_done_button = 0x7f0700a1;

	public static final int com_facebook_picker_top_bar = 0x7f0700a0;

	public static final int com_facebook_picker_list_section_header = 0x7f07009f;

	public static final int com_facebook_picker_checkbox_stub = 0x7f07009e;

	public static final int com_facebook_picker_profile_pic_stub = 0x7f07009c;

	public static final int com_facebook_picker_title = 0x7f07009d;

	public static final int com_facebook_picker_image = 0x7f07009b;

	public static final int com_facebook_picker_checkbox = 0x7f07009a;

	public static final int com_facebook_picker_row_activity_circle = 0x7f070099;

	public static final int com_facebook_picker_activity_circle = 0x7f070097;

	public static final int com_facebook_picker_list_view = 0x7f070096;

	public static final int com_facebook_login_activity_progress_bar = 0x7f070098;

	public static final int com_facebook_body_frame = 0x7f0700a8;

	public static final int com_facebook_button_xout = 0x7f0700aa;

	public static final int com_facebook_tooltip_bubble_view_top_pointer = 0x7f0700a9;

	public static final int com_facebook_tooltip_bubble_view_text_body = 0x7f0700ab;

	public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 0x7f0700ac;

	public static final int com_facebook_usersettingsfragment_logo_image = 0x7f0700ad;

	public static final int com_facebook_usersettingsfragment_profile_name = 0x7f0700ae;

	public static final int com_facebook_usersettingsfragment_login_button = 0x7f0700af;

	// These are assigned at class initialization, not as compile-time constants.
	static {
		// Each of the twelve blank finals must get exactly one assignment here. Order inside the
		// block doesn't matter, since no assignment reads another field, and omitting one fails
		// compilation.
		LoginBtn = 0x7f0700c7;
		LoginDlgLayout = 0x7f0700c3;
		LoginPasswordEdit = 0x7f0700c6;
		LoginUsernameEdit = 0x7f0700c5;
		LoginWebview = 0x7f0700d1;
		MemberInfoCloseBtn = 0x7f0700d0;
		MemberInfoLayout = 0x7f0700cb;
		MemberLogoutBtn = 0x7f0700cf;
		MemberNameTextView = 0x7f0700cd;
		SocialLoginBtn = 0x7f0700ca;
		fb_sign_in_button = 0x7f0700c8;
		gp_sign_in_button = 0x7f0700c9;
	}
}
