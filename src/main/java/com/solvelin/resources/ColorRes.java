/*
 * Maps color names to fixed int identifiers, all sharing the upper half 0x7f09, for other code to
 * pass or compare by value. Most fields are compile-time constants. Three are blank finals filled
 * by the static initializer, so they behave differently where they are used, though their values
 * are just as fixed.
 */
package com.solvelin.resources;

/**
 * Final and with only static final members, so nothing here changes after class initialization.
 */
public final class ColorRes {
    public static final int abc_search_url_text_holo = 0x7f090045;

    public static final int abc_search_url_text_normal = 0x7f090000;

    public static final int abc_search_url_text_pressed = 0x7f090002;

    public static final int abc_search_url_text_selected = 0x7f090001;

    public static final int article_listing_bg_color = 0x7f090028;

    /**
     * Because black is a blank final, it cannot be a switch case label or an annotation value:
     * case ColorRes.black fails to compile, while case ColorRes.black2 compiles.
     */
    public static final int black;

    /**
     * Its value 0x7f09002d is one above black's 0x7f09002c, but the numbers don't follow the order
     * of the field names. Never derive one identifier from another by arithmetic.
     */
    public static final int black2 = 0x7f09002d;

    public static final int blue = 0x7f090036;

    /**
     * Like black, this is assigned in the static block. Reading it from another class triggers
     * ColorRes initialization, while a constant such as blue is inlined by the compiler and does
     * not.
     */
    public static final int com_facebook_blue;

    public static final int com_facebook_loginview_text_color;

    public static final int com_facebook_picker_search_bar_background = 0x7f09001a;

    public static final int com_facebook_picker_search_bar_text = 0x7f09001b;

    public static final int com_facebook_usersettingsfragment_connected_shadow_color = 0x7f09001e;

    public static final int com_facebook_usersettingsfragment_connected_text_color = 0x7f09001d;

    public static final int com_facebook_usersettingsfragment_not_connected_text_color = 0x7f09001f;

    public static final int common_action_bar_splitter = 0x7f09000c;

    public static final int common_signin_btn_dark_text_default = 0x7f090003;

    public static final int common_signin_btn_dark_text_disabled = 0x7f090005;

    public static final int common_signin_btn_dark_text_focused = 0x7f090006;

    public static final int common_signin_btn_dark_text_pressed = 0x7f090004;

    public static final int common_signin_btn_default_background = 0x7f09000b;

    public static final int common_signin_btn_light_text_default = 0x7f090007;

    public static final int common_signin_btn_light_text_disabled = 0x7f090009;

    public static final int common_signin_btn_light_text_focused = 0x7f09000a;

    public static final int common_signin_btn_light_text_pressed = 0x7f090008;

    public static final int common_signin_btn_text_dark = 0x7f090048;

    public static final int common_signin_btn_text_light = 0x7f090049;

    /**
     * Changing a constant such as this one means every class that reads it must be recompiled,
     * since those classes hold a copied literal. The static-block fields are read at run time
     * instead.
     */
    public static final int header_bg_color = 0x7f090027;

    public static final int pink = 0x7f090034;

    public static final int sidemenu_listing_bg_color = 0x7f090029;

    public static final int sidemenu_listing_child_bg_color = 0x7f09002a;

    public static final int sidemenu_text_active_color = 0x7f09002b;

    public static final int text_color_default = 0x7f090021;

    public static final int text_color_disable = 0x7f090026;

    public static final int text_color_grey = 0x7f090024;

    public static final int text_color_grey2 = 0x7f090025;

    public static final int text_color_highlight = 0x7f090022;

    public static final int text_color_translucent = 0x7f090023;

    public static final int trans_black = 0x7f090032;

    public static final int trans_black2 = 0x7f090033;

    public static final int trans_white = 0x7f090030;

    public static final int trans_white2 = 0x7f090031;

    public static final int transparent = 0x7f09002f;

    public static final int wallet_bright_foreground_disabled_holo_light = 0x7f090012;

    public static final int wallet_bright_foreground_holo_dark = 0x7f09000d;

    public static final int wallet_bright_foreground_holo_light = 0x7f090013;

    public static final int wallet_dim_foreground_disabled_holo_dark = 0x7f09000f;

    public static final int wallet_dim_foreground_holo_dark = 0x7f09000e;

    public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 0x7f090011;

    public static final int wallet_dim_foreground_inverse_holo_dark = 0x7f090010;

    public static final int wallet_highlighted_text_holo_dark = 0x7f090017;

    public static final int wallet_highlighted_text_holo_light = 0x7f090016;

    public static final int wallet_hint_foreground_holo_dark = 0x7f090015;

    public static final int wallet_hint_foreground_holo_light = 0x7f090014;

    public static final int wallet_holo_blue_light = 0x7f090018;

    public static final int wallet_link_text_light = 0x7f090019;

    public static final int wallet_primary_text_holo_light = 0x7f09004a;

    public static final int wallet_secondary_text_holo_dark = 0x7f09004b;

    public static final int white = 0x7f09002e;

    public static final int white_less = 0x7f090035;

    // These are assigned at class initialization, not as compile-time constants.
    static {
        // Each blank final declared above must be assigned exactly once here; dropping or
        // repeating a line is a compile error.
        black = 0x7f09002c;
        com_facebook_blue = 0x7f09001c;
        com_facebook_loginview_text_color = 0x7f090020;
    }
}
