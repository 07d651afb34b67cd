/*
 * Maps dimension names to fixed int identifiers, every one in the 0x7f0a0000 block, for callers to
 * use by value. Five fields are blank finals set in the static initializer, so unlike the rest
 * they are not inlined where they are used and cannot serve as case labels. All the other fields
 * are compile-time constants.
 */
package com.solvelin.resources;

/**
 * Holds only static finals and declares no instance members, so nothing here changes after class
 * initialization.
 */
public final class DimenRes {
    public static final int abc_action_bar_default_height = 0x7f0a0002;

    public static final int abc_action_bar_icon_vertical_padding = 0x7f0a0003;

    public static final int abc_action_bar_progress_bar_size = 0x7f0a000a;

    public static final int abc_action_bar_stacked_max_height = 0x7f0a0009;

    public static final int abc_action_bar_stacked_tab_max_width = 0x7f0a0001;

    public static final int abc_action_bar_subtitle_bottom_margin = 0x7f0a0007;

    public static final int abc_action_bar_subtitle_text_size = 0x7f0a0005;

    public static final int abc_action_bar_subtitle_top_margin = 0x7f0a0006;

    public static final int abc_action_bar_title_text_size = 0x7f0a0004;

    public static final int abc_action_button_min_width = 0x7f0a0008;

    public static final int abc_config_prefDialogWidth = 0x7f0a0000;

    public static final int abc_dropdownitem_icon_width = 0x7f0a0010;

    public static final int abc_dropdownitem_text_padding_left = 0x7f0a000e;

    public static final int abc_dropdownitem_text_padding_right = 0x7f0a000f;

    public static final int abc_panel_menu_list_width = 0x7f0a000b;

    public static final int abc_search_view_preferred_width = 0x7f0a000d;

    public static final int abc_search_view_text_min_width = 0x7f0a000c;

    /**
     * This is the largest value in the class. Values run from 0x7f0a0000 at
     * abc_config_prefDialogWidth up to this 0x7f0a0045.
     */
    public static final int activity_horizontal_margin = 0x7f0a0045;

    /**
     * One of five blank finals set in the static block. Code in another class that reads it makes
     * DimenRes initialize first, whereas reading abc_action_bar_default_height is inlined and does
     * not.
     */
    public static final int com_facebook_loginview_compound_drawable_padding;

    public static final int com_facebook_loginview_padding_bottom;

    public static final int com_facebook_loginview_padding_left;

    public static final int com_facebook_loginview_padding_right;

    public static final int com_facebook_loginview_padding_top;

    /**
     * Changing a constant such as this means callers must be recompiled, because their class files
     * hold a copied literal. The static-block fields are read at run time instead.
     */
    public static final int com_facebook_loginview_text_size = 0x7f0a001e;

    public static final int com_facebook_picker_divider_width = 0x7f0a0016;

    public static final int com_facebook_picker_place_image_size = 0x7f0a0015;

    public static final int com_facebook_profilepictureview_preset_size_large = 0x7f0a0021;

    public static final int com_facebook_profilepictureview_preset_size_normal = 0x7f0a0020;

    public static final int com_facebook_profilepictureview_preset_size_small = 0x7f0a001f;

    public static final int com_facebook_tooltip_horizontal_padding = 0x7f0a0022;

    public static final int com_facebook_usersettingsfragment_profile_picture_height = 0x7f0a0018;

    public static final int com_facebook_usersettingsfragment_profile_picture_width = 0x7f0a0017;

    public static final int dialog_fixed_height_major = 0x7f0a0013;

    public static final int dialog_fixed_height_minor = 0x7f0a0014;

    public static final int dialog_fixed_width_major = 0x7f0a0011;

    public static final int dialog_fixed_width_minor = 0x7f0a0012;

    /**
     * The digits in these dp names don't give the stored value: dp1 is 0x7f0a0023 and dp10 is
     * 0x7f0a0028. Treat each value as an opaque identifier.
     */
    public static final int dp1 = 0x7f0a0023;

    public static final int dp10 = 0x7f0a0028;

    public static final int dp100 = 0x7f0a003a;

    public static final int dp12 = 0x7f0a0029;

    public static final int dp120 = 0x7f0a003b;

    public static final int dp13 = 0x7f0a002a;

    /**
     * Values don't follow name order either: dp15 holds 0x7f0a002d while dp16 holds 0x7f0a002b, so
     * don't compute one field from its neighbors.
     */
    public static final int dp15 = 0x7f0a002d;

    public static final int dp150 = 0x7f0a003c;

    public static final int dp16 = 0x7f0a002b;

    /**
     * dp160 is 0x7f0a0041, which is above dp250's 0x7f0a0040, another case where ordering by value
     * and by name differ.
     */
    public static final int dp160 = 0x7f0a0041;

    public static final int dp18 = 0x7f0a002c;

    public static final int dp180 = 0x7f0a003d;

    public static final int dp2 = 0x7f0a0024;

    public static final int dp20 = 0x7f0a002e;

    public static final int dp200 = 0x7f0a003e;

    public static final int dp240 = 0x7f0a003f;

    public static final int dp25 = 0x7f0a002f;

    public static final int dp250 = 0x7f0a0040;

    public static final int dp3 = 0x7f0a0025;

    public static final int dp30 = 0x7f0a0030;

    public static final int dp300 = 0x7f0a0042;

    public static final int dp320 = 0x7f0a0043;

    public static final int dp36 = 0x7f0a0031;

    public static final int dp360 = 0x7f0a0044;

    public static final int dp40 = 0x7f0a0032;

    public static final int dp48 = 0x7f0a0033;

    public static final int dp5 = 0x7f0a0026;

    public static final int dp50 = 0x7f0a0034;

    public static final int dp60 = 0x7f0a0035;

    public static final int dp64 = 0x7f0a0036;

    public static final int dp72 = 0x7f0a0037;

    public static final int dp8 = 0x7f0a0027;

    public static final int dp80 = 0x7f0a0038;

    public static final int dp96 = 0x7f0a0039;

    // These are assigned at class initialization, not as compile-time constants.
    static {
        // Each of the five blank finals must be assigned exactly once here; a missing or duplicate
        // assignment fails compilation.
        com_facebook_loginview_compound_drawable_padding = 0x7f0a001d;
        com_facebook_loginview_padding_bottom = 0x7f0a001c;
        com_facebook_loginview_padding_left = 0x7f0a0019;
        com_facebook_loginview_padding_right = 0x7f0a001a;
        com_facebook_loginview_padding_top = 0x7f0a001b;
    }
}
