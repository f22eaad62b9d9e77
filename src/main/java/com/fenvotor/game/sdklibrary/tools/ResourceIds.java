/*
 * Groups fixed int constants into four nested holder classes named id, layout, drawable and style.
 * Nothing here computes or checks a value, and each number is used exactly as written. Each member
 * is a compile-time constant, so Java copies its value into any code that reads it. After changing
 * a value, every user must be recompiled, or it keeps the old number.
 */
package com.fenvotor.game.sdklibrary.tools;

/**
 * 资源 ID 常量类。
 */
public final class ResourceIds {
    /**
     * The private constructor blocks instances; the class only serves as a namespace for the
     * nested holders.
     */
    private ResourceIds() {
    }

    /**
     * Constants in this group are neither sorted by name nor by value. Their order carries no
     * meaning, since each one is read only by its name.
     */
    public static final class id {
        private id() {
        }

        /**
         * Names that end in _1 and _2 are separate constants with their own values, not indexes
         * into a shared array.
         */
        public static final int ad_call_to_action = 2131361869;
        public static final int ad_call_to_action_1 = 2131361870;
        public static final int ad_call_to_action_2 = 2131361871;
        public static final int ad_call_to_action_text = 2131361872;
        public static final int ad_media = 2131361879;
        public static final int ad_price = 2131361884;
        public static final int ad_store = 2131361886;
        public static final int banner_view_container = 2131361950;
        public static final int bottom_jump_mask = 2131362033;
        public static final int btn_back = 2131362044;
        public static final int btn_call_to_action = 2131362045;
        public static final int btn_mask = 2131362050;
        public static final int btn_mask_1 = 2131362051;
        public static final int btn_mask_2 = 2131362052;
        public static final int img_ad_icon = 2131362315;
        public static final int img_app_icon = 2131362316;
        public static final int media_ad = 2131362786;
        public static final int native_cta_btn = 2131362836;
        public static final int native_icon_image = 2131362837;
        public static final int native_image = 2131362838;
        public static final int native_img_arrow = 2131362840;
        public static final int native_title = 2131362843;
        public static final int rating_bar = 2131362925;
        public static final int rb_stars = 2131362927;
        public static final int returnButton = 2131362932;
        public static final int return_button_bg = 2131362934;
        public static final int return_button_parent = 2131362935;
        public static final int txt_back = 2131363102;
        public static final int txt_name = 2131363104;
        /**
         * A second run of constants starts here out of order. Before adding a name anywhere in
         * this class, check the whole group for an existing one, because Java rejects a duplicate
         * field name at compile time.
         */
        public static final int ad_advertiser = 2131361862;
        public static final int ad_app_icon = 2131361863;
        public static final int ad_app_icon_1 = 2131361864;
        public static final int ad_app_icon_2 = 2131361865;
        public static final int ad_app_icon_fake = 2131361866;
        public static final int ad_body = 2131361868;
        public static final int ad_countdown = 2131361875;
        public static final int ad_headline = 2131361876;
        public static final int ad_headline_1 = 2131361877;
        public static final int ad_headline_2 = 2131361878;
        public static final int ad_media_1 = 2131361880;
        public static final int ad_media_2 = 2131361881;
        public static final int ad_stars = 2131361885;
        public static final int ad_storeimg = 2131361888;
        public static final int ad_view_1 = 2131361892;
        public static final int ad_view_2 = 2131361893;
        public static final int txt_advertiser = 2131363101;
        public static final int ad_notification_view = 2131361882;
        public static final int ad_store_info = 2131361887;
        public static final int bottom_ban_jump_mask = 2131362032;
        public static final int native_star = 2131362842;
        public static final int nativebanner = 2131362845;
        public static final int nativebanner_mask = 2131362846;
        public static final int returnButton2 = 2131362933;
        public static final int row_two = 2131362947;
        public static final int secondary = 2131362973;
        public static final int star_container = 2131363016;
        public static final int star_score = 2131363017;
        public static final int txt_back_tip = 2131363103;
    }

    /**
     * This holder follows the same rules as id: a private constructor, static final ints, and no
     * meaning in declaration order.
     */
    public static final class layout {
        private layout() {
        }

        public static final int ad_native_banner = 2131558431;
        public static final int ad_native_banner_2 = 2131558432;
        public static final int ad_native_full = 2131558434;
        public static final int ad_native_full_new_1 = 2131558438;
        public static final int ad_native_full_new_2 = 2131558439;
        public static final int ad_native_full_new_3 = 2131558440;
        public static final int ad_native_open = 2131558441;

        /**
         * The blank line above only separates two runs of constants; these are members of the same
         * class like the ones before it.
         */
        public static final int ad_inline_banner = 2131558430;
        public static final int ad_native_double = 2131558433;
        public static final int ad_native_full_admob_1 = 2131558435;
        public static final int ad_native_full_admob_2 = 2131558436;
        public static final int ad_native_full_admob_3 = 2131558437;
        public static final int ad_unified = 2131558442;
    }

    /**
     * The private constructors keep each nested holder from being instantiated, just like the
     * outer class.
     */
    public static final class drawable {
        private drawable() {
        }

        public static final int ad_close = 2131230850;
        public static final int ad_red_close = 2131230852;
        public static final int ad_white_close = 2131230853;
        public static final int btn_bg = 2131231062;
        public static final int btn_bg2 = 2131231063;
        public static final int btn_bg3 = 2131231064;
        public static final int btn_close = 2131231069;
        public static final int google_icon = 2131231224;
        public static final int img_arrow = 2131231286;
        public static final int gnt_rounded_corners_shape = 2131231219;
        public static final int gnt_rounded_corners_shape2 = 2131231220;
        public static final int gnt_rounded_corners_shape3 = 2131231221;
        public static final int gnt_rounded_corners_shape4 = 2131231222;
        public static final int sz_bt_5 = 2131231563;

        /**
         * Declared apart from the other gnt_rounded_corners_shape constants, but it is an ordinary
         * member of the same group.
         */
        public static final int gnt_rounded_corners_shape5 = 2131231223;
    }

    /**
     * This group has the fewest members; AppTheme_AdAttribution is a separate constant, not
     * derived from AppTheme.
     */
    public static final class style {
        private style() {
        }

        public static final int AppTheme = 2132017164;
        public static final int AppTheme_AdAttribution = 2132017165;
    }
}
