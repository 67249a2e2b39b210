/*
 * Maps names to the integer identifiers of the app's Android resources, split into nested classes
 * by kind: booleans, colours, dimensions, drawables, view ids, integers, layouts, menus, strings,
 * styles and styleable attribute sets. Each scalar field is a static final int with a literal
 * value, so Java copies the number into every class that reads it, and a changed value reaches
 * callers only after they are recompiled. A field is a key, never the resource itself. Styleable
 * alone adds int arrays of attribute identifiers, paired with int constants that are positions
 * inside those arrays.
 */
package com.alvavex.svenbenny.mibkit;

/**
 * Every member is a static nested class, so a key is reached by a qualified name such as
 * AppResources.Colors.share_button_color with no instance. Only the enclosing class keeps equal
 * field names apart. For example, slide is 2131296598 in Ids and 2131427449 in Layouts. Because
 * both are plain ints, the wrong qualifier gives the other number with no compile error.
 */
public final class AppResources {
    /**
     * Keys for boolean settings. The fields are ints, not booleans: teethbar_fades holds
     * 2131034171. Comparing it with 0 or treating it as on or off tells nothing about the setting
     * it names.
     */
    public static final class Bools {
        public static final int abc_action_bar_embed_tabs = 2131034112;
        /**
         * The default_* entries share their suffixes with index names in Styleable. For example,
         * default_circle_indicator_centered and default_circle_indicator_snap sit beside
         * CirclePageIndicator_centered and CirclePageIndicator_snap. Only the names link them;
         * nothing in this class ties a key to an index.
         */
        public static final int default_circle_indicator_centered = 2131034134;
        public static final int default_circle_indicator_snap = 2131034135;
        public static final int default_deckViewIndicator_snap = 2131034136;
        public static final int default_line_indicator_centered = 2131034137;
        public static final int default_rectPageIndicator_autoScale = 2131034138;
        public static final int default_rectPageIndicator_centered = 2131034139;
        public static final int default_rectPageIndicator_fades = 2131034140;
        public static final int default_rectPageIndicator_staticCurrentPageIndicator = 2131034141;
        public static final int default_slideShowIndicator_centered = 2131034142;
        public static final int default_slideShowIndicator_snap = 2131034143;
        public static final int default_title_indicator_selected_bold = 2131034144;
        public static final int default_underline_indicator_fades = 2131034145;
        /**
         * The numbers are not contiguous. default_underline_indicator_fades is 2131034145 and the
         * next key is 2131034164, so a key cannot be computed from a neighbour by adding one.
         * Refer to each key by name.
         */
        public static final int override_zoom_in_web_activity = 2131034164;
        /**
         * The four teethbar_* keys carry the suffixes of the RectPageIndicator attributes
         * autoScale, centered, fades and staticCurrentPageIndicator, which sit at Styleable
         * indexes 0, 1, 5 and 13. Colors, Dimens and Integers hold teethbar_* keys for further
         * attributes of that same set.
         */
        public static final int teethbar_auto_scale = 2131034169;
        public static final int teethbar_centered = 2131034170;
        public static final int teethbar_fades = 2131034171;
        public static final int teethbar_static = 2131034172;
        public static final int use_em_fullscreen_html_handling = 2131034173;
        public static final int use_external_fullscreen_video = 2131034174;
    }

    /**
     * Keys for colour resources. Each int identifies a colour rather than encoding one. Passing a
     * field such as share_button_color (2131099819) where a colour value is expected would not
     * give the configured colour.
     */
    public static final class Colors {
        public static final int brand_scrubber_color = 2131099686;
        public static final int brand_scrubber_text_color = 2131099687;
        public static final int content_frame_background = 2131099715;
        /**
         * The circle, deckViewIndicator and slideShowIndicator groups each have three keys, for
         * fill, page and stroke colour. Their names match the fillColor, pageColor and strokeColor
         * entries that CirclePageIndicator, DeckViewSlideIndicator and SlideShowPageIndicator
         * index in Styleable.
         */
        public static final int default_circle_indicator_fill_color = 2131099718;
        public static final int default_circle_indicator_page_color = 2131099719;
        public static final int default_circle_indicator_stroke_color = 2131099720;
        public static final int default_deckViewIndicator_fillColor = 2131099721;
        public static final int default_deckViewIndicator_pageColor = 2131099722;
        public static final int default_deckViewIndicator_strokeColor = 2131099723;
        public static final int default_line_indicator_selected_color = 2131099726;
        public static final int default_line_indicator_unselected_color = 2131099727;
        public static final int default_rectPageIndicator_selectedColor = 2131099728;
        public static final int default_rectPageIndicator_selectedOutlineColor = 2131099729;
        public static final int default_rectPageIndicator_unselectedColor = 2131099730;
        public static final int default_rectPageIndicator_unselectedOutlineColor = 2131099731;
        public static final int default_slideShowIndicator_fillColor = 2131099732;
        public static final int default_slideShowIndicator_pageColor = 2131099733;
        public static final int default_slideShowIndicator_strokeColor = 2131099734;
        public static final int default_title_indicator_footer_color = 2131099735;
        public static final int default_title_indicator_selected_color = 2131099736;
        public static final int default_title_indicator_text_color = 2131099737;
        public static final int default_underline_indicator_selected_color = 2131099738;
        public static final int notification_action_color_filter = 2131099790;
        public static final int notification_icon_bg_color = 2131099791;
        public static final int notification_material_background_media_default_color = 2131099792;
        public static final int primary_text_default_material_dark = 2131099806;
        public static final int ripple_material_light = 2131099811;
        public static final int scrubber_indicator_color = 2131099812;
        public static final int scrubber_no_thumbnail_text_color = 2131099813;
        public static final int secondary_text_default_material_dark = 2131099815;
        public static final int secondary_text_default_material_light = 2131099816;
        public static final int share_button_color = 2131099819;
        /**
         * The grey keys are listed in text order of their names, not by numeric suffix.
         * solid_grey_20 (2131099825) follows solid_grey_180 (2131099824), and solid_grey_30
         * (2131099829) follows solid_grey_240 (2131099828). The suffix therefore does not predict
         * which key is larger or where a new shade falls.
         */
        public static final int solid_grey_110 = 2131099820;
        public static final int solid_grey_130 = 2131099821;
        public static final int solid_grey_140 = 2131099822;
        public static final int solid_grey_160 = 2131099823;
        public static final int solid_grey_180 = 2131099824;
        public static final int solid_grey_20 = 2131099825;
        public static final int solid_grey_200 = 2131099826;
        public static final int solid_grey_220 = 2131099827;
        public static final int solid_grey_240 = 2131099828;
        public static final int solid_grey_30 = 2131099829;
        public static final int solid_grey_40 = 2131099830;
        public static final int solid_grey_50 = 2131099831;
        public static final int solid_grey_60 = 2131099832;
        public static final int solid_grey_90 = 2131099833;
        /**
         * These four keys cover the selected and unselected fill and outline colours. They are the
         * same four roles as RectPageIndicator_selectedColor, selectedOutlineColor,
         * unselectedColor and unselectedOutlineColor, at Styleable indexes 10, 11, 14 and 15.
         */
        public static final int teethbar_selected_color = 2131099840;
        public static final int teethbar_selected_outline_color = 2131099841;
        public static final int teethbar_unselected_color = 2131099842;
        public static final int teethbar_unselected_outline_color = 2131099843;
        public static final int turn_overlay_color = 2131099846;
        /**
         * The vpi__ keys keep their double underscore and must be written exactly so. Dark and
         * light variants sit on consecutive values, for example 2131099847 and 2131099848 for the
         * two backgrounds.
         */
        public static final int vpi__background_holo_dark = 2131099847;
        public static final int vpi__background_holo_light = 2131099848;
        public static final int vpi__bright_foreground_disabled_holo_dark = 2131099849;
        public static final int vpi__bright_foreground_disabled_holo_light = 2131099850;
        public static final int vpi__bright_foreground_holo_dark = 2131099851;
        public static final int vpi__bright_foreground_holo_light = 2131099852;
        public static final int vpi__bright_foreground_inverse_holo_dark = 2131099853;
        public static final int vpi__bright_foreground_inverse_holo_light = 2131099854;
        public static final int vpi__dark_theme = 2131099855;
        public static final int vpi__light_theme = 2131099856;
    }

    /**
     * Keys for dimension resources. The ints are identifiers, not pixel or dp sizes.
     * default_scrubber_height holds 2131165311 and has to be resolved to a size before it can be
     * used as a measurement.
     */
    public static final class Dimens {
        public static final int compat_button_inset_horizontal_material = 2131165279;
        public static final int compat_button_inset_vertical_material = 2131165280;
        public static final int compat_button_padding_horizontal_material = 2131165281;
        public static final int compat_button_padding_vertical_material = 2131165282;
        public static final int compat_control_corner_material = 2131165283;
        public static final int default_circle_indicator_radius = 2131165286;
        public static final int default_circle_indicator_stroke_width = 2131165287;
        public static final int default_deckViewIndicator_radius = 2131165288;
        public static final int default_deckViewIndicator_strokeWidth = 2131165289;
        public static final int default_line_indicator_gap_width = 2131165290;
        public static final int default_line_indicator_line_width = 2131165291;
        public static final int default_line_indicator_stroke_width = 2131165292;
        public static final int default_rectPageIndicator_cornerRadius = 2131165306;
        public static final int default_rectPageIndicator_gapWidth = 2131165307;
        public static final int default_rectPageIndicator_maxRectHeight = 2131165308;
        public static final int default_rectPageIndicator_minRectHeight = 2131165309;
        public static final int default_rectPageIndicator_rectWidth = 2131165310;
        /**
         * The six default_scrubber_* keys name separate dimensions: overall height, item spacing,
         * preview height and width, slider height, and title height. None of them is derived from
         * another here.
         */
        public static final int default_scrubber_height = 2131165311;
        public static final int default_scrubber_items_spacing = 2131165312;
        public static final int default_scrubber_preview_height = 2131165313;
        public static final int default_scrubber_preview_width = 2131165314;
        public static final int default_scrubber_slider_height = 2131165315;
        public static final int default_scrubber_title_textview_height = 2131165316;
        public static final int default_slideShowIndicator_radius = 2131165317;
        public static final int default_slideShowIndicator_strokeWidth = 2131165318;
        public static final int default_title_indicator_clip_padding = 2131165319;
        public static final int default_title_indicator_footer_indicator_height = 2131165320;
        public static final int default_title_indicator_footer_indicator_underline_padding = 2131165321;
        public static final int default_title_indicator_footer_line_height = 2131165322;
        public static final int default_title_indicator_footer_padding = 2131165323;
        public static final int default_title_indicator_text_size = 2131165324;
        public static final int default_title_indicator_title_padding = 2131165325;
        public static final int default_title_indicator_top_padding = 2131165326;
        public static final int hotZoneMargin = 2131165392;
        public static final int notification_action_icon_size = 2131165431;
        public static final int notification_action_text_size = 2131165432;
        public static final int notification_big_circle_margin = 2131165433;
        public static final int notification_content_margin_start = 2131165434;
        public static final int notification_large_icon_height = 2131165436;
        public static final int notification_large_icon_width = 2131165437;
        public static final int notification_main_column_padding_top = 2131165438;
        public static final int notification_media_narrow_margin = 2131165439;
        public static final int notification_right_icon_size = 2131165440;
        public static final int notification_right_side_padding_top = 2131165441;
        public static final int notification_small_icon_background_padding = 2131165442;
        public static final int notification_small_icon_size_as_large = 2131165443;
        public static final int notification_subtext_size = 2131165444;
        public static final int notification_top_pad = 2131165445;
        public static final int notification_top_pad_large_text = 2131165446;
        public static final int scroll_transition_trigger_diff = 2131165454;
        /**
         * Seven of these teethbar_* keys match the RectPageIndicator attributes cornerRadius,
         * gapWidth, maxRectHeight, minRectHeight, rectWidth, selectedOutlineThickness and
         * unselectedOutlineThickness, at Styleable indexes 2, 6, 7, 8, 9, 12 and 16.
         * teethbar_top_margin has no counterpart in that array.
         */
        public static final int teethbar_corner_radius = 2131165460;
        public static final int teethbar_gap_width = 2131165461;
        public static final int teethbar_max_rect_height = 2131165462;
        public static final int teethbar_min_rect_height = 2131165463;
        public static final int teethbar_rect_width = 2131165464;
        public static final int teethbar_selected_outline_thickness = 2131165465;
        public static final int teethbar_top_margin = 2131165466;
        public static final int teethbar_unselected_outline_thickness = 2131165467;
    }

    /**
     * Keys for drawable resources. The ic_media_* icons come in plain and _pressed pairs on
     * consecutive values, for example ic_media_play at 2131230902 and ic_media_play_pressed at
     * 2131230903. The media_button_* keys form a separate run from 2131230927 to 2131230932.
     */
    public static final class Drawables {
        public static final int bookmark_large = 2131230818;
        public static final int ic_action_back = 2131230878;
        public static final int ic_action_cancel = 2131230880;
        public static final int ic_action_forward = 2131230881;
        public static final int ic_action_refresh = 2131230883;
        public static final int ic_action_search = 2131230884;
        public static final int ic_action_share = 2131230885;
        public static final int ic_download_service = 2131230890;
        public static final int ic_external_browser = 2131230893;
        public static final int ic_media_ff = 2131230896;
        public static final int ic_media_ff_pressed = 2131230897;
        public static final int ic_media_next = 2131230898;
        public static final int ic_media_next_pressed = 2131230899;
        public static final int ic_media_pause = 2131230900;
        public static final int ic_media_pause_pressed = 2131230901;
        public static final int ic_media_play = 2131230902;
        public static final int ic_media_play_pressed = 2131230903;
        public static final int ic_media_prev = 2131230904;
        public static final int ic_media_prev_pressed = 2131230905;
        public static final int ic_media_rew = 2131230906;
        public static final int ic_media_rew_pressed = 2131230907;
        public static final int loader = 2131230925;
        public static final int media_button_ff = 2131230927;
        public static final int media_button_next = 2131230928;
        public static final int media_button_pause = 2131230929;
        public static final int media_button_play = 2131230930;
        public static final int media_button_previous = 2131230931;
        public static final int media_button_rewind = 2131230932;
        public static final int notification_action_background = 2131230938;
        public static final int notification_bg = 2131230939;
        public static final int notification_bg_low = 2131230940;
        public static final int notification_bg_low_normal = 2131230941;
        public static final int notification_bg_low_pressed = 2131230942;
        public static final int notification_bg_normal = 2131230943;
        public static final int notification_bg_normal_pressed = 2131230944;
        public static final int notification_icon_background = 2131230945;
        public static final int notification_template_icon_bg = 2131230946;
        public static final int notification_template_icon_low_bg = 2131230947;
        public static final int notification_tile_bg = 2131230948;
        public static final int notify_panel_notification_icon_bg = 2131230949;
        public static final int orientation_lock = 2131230951;
        public static final int pdf_share = 2131230953;
        public static final int pdf_share_press = 2131230954;
        public static final int pdf_sharing_button_drawable = 2131230955;
        public static final int rotate_smartphone = 2131230968;
        public static final int rotate_tablet = 2131230969;
        public static final int scrubber_handle_background = 2131230972;
        public static final int selected_jump_safari = 2131230976;
        public static final int vpi__tab_indicator = 2131230987;
        public static final int vpi__tab_selected_focused_holo = 2131230988;
        public static final int vpi__tab_selected_holo = 2131230989;
        public static final int vpi__tab_selected_pressed_holo = 2131230990;
        public static final int vpi__tab_unselected_focused_holo = 2131230991;
        public static final int vpi__tab_unselected_holo = 2131230992;
        public static final int vpi__tab_unselected_pressed_holo = 2131230993;
        public static final int watertank_progressbar_drawable = 2131230994;
        /**
         * The four web_*_button drawables are consecutive keys, 2131230995 to 2131230998. The
         * web_menu_* entries in Ids are different numbers, so a drawable key cannot stand in for a
         * menu item key.
         */
        public static final int web_back_button = 2131230995;
        public static final int web_forward_button = 2131230996;
        public static final int web_reload_button = 2131230997;
        public static final int web_stop_button = 2131230998;
        public static final int zoomlistviewdivider = 2131231009;
    }

    /**
     * Keys for view ids. Some names repeat names from other nested classes with different numbers.
     * webview_dialog is 2131296672 here and 2131427460 in Layouts. scrubber_thumbnail is
     * 2131296569 here and 2131427440 in Layouts. Passing the layout key where a view id is
     * expected compiles but refers to something else.
     */
    public static final class Ids {
        public static final int TowerView = 2131296265;
        public static final int action0 = 2131296266;
        public static final int action_container = 2131296275;
        public static final int action_divider = 2131296277;
        public static final int action_image = 2131296279;
        public static final int action_text = 2131296285;
        public static final int actions = 2131296286;
        public static final int async = 2131296299;
        public static final int audio_duration = 2131296300;
        public static final int audio_name = 2131296301;
        public static final int audio_viewer = 2131296302;
        public static final int blocking = 2131296310;
        public static final int bookmarkIcon = 2131296311;
        public static final int bottom = 2131296316;
        public static final int cancel_action = 2131296320;
        public static final int centerCrop = 2131296325;
        public static final int centerInside = 2131296326;
        public static final int chronometer = 2131296330;
        public static final int contentFrame = 2131296336;
        public static final int deckViewIndicator = 2131296345;
        public static final int deckViewPager = 2131296346;
        public static final int download_frame = 2131296367;
        public static final int end = 2131296375;
        public static final int end_padder = 2131296376;
        public static final int error_frame = 2131296379;
        public static final int error_reason = 2131296380;
        public static final int forever = 2131296404;
        public static final int icon = 2131296410;
        public static final int icon_group = 2131296411;
        public static final int image_preview = 2131296415;
        public static final int image_viewer = 2131296416;
        public static final int indicator = 2131296417;
        public static final int info = 2131296418;
        public static final int issueViewFrame = 2131296419;
        public static final int italic = 2131296429;
        public static final int left = 2131296433;
        public static final int line1 = 2131296439;
        public static final int line3 = 2131296440;
        /**
         * The listing here is not in value order. mediaController_CurrentItemInfo (2131296460) is
         * written before mediaControllerAlbum (2131296454), so position in the source says nothing
         * about relative size. The two name styles, with and without an underscore after
         * mediaController, are distinct keys.
         */
        public static final int mediaController_CurrentItemInfo = 2131296460;
        public static final int mediaController_elapsedTime = 2131296461;
        public static final int mediaController_fastForward_button = 2131296462;
        public static final int mediaController_next_button = 2131296463;
        public static final int mediaController_playPause_button = 2131296464;
        public static final int mediaController_previous_button = 2131296465;
        public static final int mediaController_rewind_button = 2131296466;
        public static final int mediaController_seekBar = 2131296467;
        public static final int mediaController_totalTime = 2131296468;
        public static final int mediaVideoView = 2131296469;
        public static final int mediaControllerAlbum = 2131296454;
        public static final int mediaControllerArtist = 2131296455;
        public static final int mediaControllerButtonsFrame = 2131296456;
        public static final int mediaControllerFrame = 2131296457;
        public static final int mediaControllerSeekbarFrame = 2131296458;
        public static final int mediaControllerTitle = 2131296459;
        public static final int media_actions = 2131296470;
        public static final int media_pause = 2131296471;
        public static final int media_play = 2131296472;
        public static final int name = 2131296480;
        public static final int no_preview_txt = 2131296488;
        public static final int none = 2131296489;
        public static final int normal = 2131296490;
        public static final int notification_background = 2131296492;
        public static final int notification_main_column = 2131296493;
        public static final int notification_main_column_container = 2131296494;
        public static final int overlay = 2131296496;
        public static final int pager = 2131296497;
        public static final int panoramaFrame = 2131296501;
        public static final int pdfShareActionItem = 2131296506;
        public static final int pdf_viewer = 2131296507;
        public static final int pdf_viewer_webView = 2131296508;
        public static final int progress_bar = 2131296527;
        public static final int progress_text = 2131296534;
        public static final int realZoom = 2131296542;
        public static final int retry_button = 2131296546;
        public static final int right = 2131296547;
        public static final int right_icon = 2131296548;
        public static final int right_side = 2131296549;
        public static final int scrubber = 2131296561;
        public static final int scrubberContent = 2131296562;
        public static final int scrubberHandle = 2131296563;
        public static final int scrubberSeekBar = 2131296564;
        public static final int scrubberVerticalName = 2131296565;
        public static final int scrubber_drawer = 2131296566;
        public static final int scrubber_indicator = 2131296567;
        public static final int scrubber_no_thumbnail_text = 2131296568;
        public static final int scrubber_thumbnail = 2131296569;
        public static final int search_text = 2131296581;
        public static final int searched_list = 2131296583;
        public static final int searched_page = 2131296584;
        public static final int searched_text = 2131296585;
        public static final int seekBar = 2131296586;
        public static final int slide = 2131296598;
        public static final int slideShowFrame = 2131296599;
        public static final int slideShowPageIndicator = 2131296600;
        public static final int start = 2131296611;
        public static final int status_bar_latest_event_content = 2131296612;
        public static final int tag_transition_group = 2131296620;
        public static final int text = 2131296622;
        public static final int text2 = 2131296623;
        public static final int time = 2131296631;
        public static final int title = 2131296633;
        public static final int top = 2131296640;
        public static final int towerFrame = 2131296646;
        public static final int triangle = 2131296652;
        public static final int turn_overlay = 2131296653;
        public static final int underline = 2131296654;
        public static final int verticalFrame = 2131296658;
        public static final int vertical_loading_frame = 2131296659;
        public static final int vertical_name = 2131296660;
        public static final int video_view = 2131296661;
        public static final int video_viewer = 2131296662;
        public static final int view_pager = 2131296665;
        /**
         * The five web_menu_* item keys run from 2131296667 to 2131296671. The menu that holds
         * them is keyed separately in Menus as base_web_menu (2131492865), so an item key and a
         * menu key are never the same number.
         */
        public static final int web_menu_back_item = 2131296667;
        public static final int web_menu_external_browser_item = 2131296668;
        public static final int web_menu_forward_item = 2131296669;
        public static final int web_menu_reload_item = 2131296670;
        public static final int web_menu_share_item = 2131296671;
        public static final int webview_dialog = 2131296672;
        public static final int webview_dialog_loading_progress = 2131296673;
        public static final int webview_dialog_webview = 2131296674;
        public static final int zoom = 2131296679;
    }

    /**
     * Keys for integer resources. The field is the identifier, not the number it names.
     * offscreenPageLimit holds 2131361834, and using that directly as a page limit would ask for
     * that many pages instead of the configured count.
     */
    public static final class Integers {
        public static final int brand_a_layer_order_mode = 2131361798;
        public static final int cancel_button_image_alpha = 2131361799;
        public static final int default_circle_indicator_orientation = 2131361801;
        public static final int default_deckViewIndicator_orientation = 2131361802;
        public static final int default_rectPageIndicator_fadeDelay = 2131361803;
        public static final int default_rectPageIndicator_fadeLength = 2131361804;
        public static final int default_slideShowIndicator_orientation = 2131361805;
        public static final int default_slideShow_autoPlayInterval = 2131361806;
        /**
         * The page, fade and slide transitions each have their own scroll-duration key:
         * 2131361809, 2131361807 and 2131361810. Each must be looked up on its own, because none
         * is derived from another.
         */
        public static final int default_slideShow_fadePageTransition_scrollDuration = 2131361807;
        public static final int default_slideShow_offscreenPageLimit = 2131361808;
        public static final int default_slideShow_pageTransition_scrollDuration = 2131361809;
        public static final int default_slideShow_slidePageTransition_scrollDuration = 2131361810;
        public static final int default_title_indicator_footer_indicator_style = 2131361811;
        public static final int default_title_indicator_line_position = 2131361812;
        public static final int default_underline_indicator_fade_delay = 2131361813;
        public static final int default_underline_indicator_fade_length = 2131361814;
        /**
         * Like every field here, this is a key. 2131361816 is not a version number, and comparing
         * it with one would be meaningless.
         */
        public static final int google_play_services_version = 2131361816;
        public static final int offscreenPageLimit = 2131361834;
        public static final int status_bar_notification_info_maxnum = 2131361836;
        /**
         * These two keys match RectPageIndicator_fadeDelay and RectPageIndicator_fadeLength, at
         * Styleable indexes 3 and 4. They are the same roles as the
         * default_rectPageIndicator_fadeDelay and fadeLength keys above.
         */
        public static final int teethbar_fade_delay = 2131361837;
        public static final int teethbar_fade_length = 2131361838;
    }

    /**
     * Keys for layout resources. Here the values rise with the listing order, from
     * frame_zoom_layout at 2131427388 to webview_dialog at 2131427460.
     */
    public static final class Layouts {
        public static final int frame_zoom_layout = 2131427388;
        public static final int main_content = 2131427409;
        public static final int media_activity_fragment = 2131427410;
        public static final int media_controller = 2131427411;
        public static final int notification_action = 2131427416;
        public static final int notification_action_tombstone = 2131427417;
        public static final int notification_media_action = 2131427418;
        public static final int notification_media_cancel_action = 2131427419;
        public static final int notification_template_big_media = 2131427420;
        public static final int notification_template_big_media_custom = 2131427421;
        public static final int notification_template_big_media_narrow = 2131427422;
        public static final int notification_template_big_media_narrow_custom = 2131427423;
        public static final int notification_template_custom_big = 2131427424;
        public static final int notification_template_icon_group = 2131427425;
        public static final int notification_template_lines_media = 2131427426;
        public static final int notification_template_media = 2131427427;
        public static final int notification_template_media_custom = 2131427428;
        public static final int notification_template_part_chronometer = 2131427429;
        public static final int notification_template_part_time = 2131427430;
        public static final int panorama = 2131427432;
        public static final int panorama_activity_fragment = 2131427433;
        public static final int scrubber_thumbnail = 2131427440;
        public static final int scrubber_view = 2131427441;
        public static final int search_text_dialog = 2131427442;
        public static final int searched_list_results = 2131427443;
        public static final int share_preview_activity = 2131427447;
        public static final int slide = 2131427449;
        public static final int slideshow = 2131427450;
        public static final int toc_dialog = 2131427455;
        public static final int tower = 2131427456;
        public static final int vertical = 2131427457;
        public static final int vertical_loading = 2131427458;
        public static final int vertical_loading_failed_fragment = 2131427459;
        public static final int webview_dialog = 2131427460;
    }

    /**
     * Only two menu keys exist, 2131492864 and 2131492865. The keys of the items inside these
     * menus, such as pdfShareActionItem and web_menu_back_item, live in Ids with different
     * numbers.
     */
    public static final class Menus {
        public static final int base_pdf_share_menu = 2131492864;
        public static final int base_web_menu = 2131492865;
    }

    /**
     * Keys for string resources, not the text itself. library_name holds 2131558562, so joining
     * the field into a message would print that number rather than the name.
     */
    public static final class Strings {
        public static final int action_cancel = 2131558446;
        public static final int action_pause = 2131558447;
        public static final int browser_back_button_title = 2131558468;
        public static final int browser_external_button_title = 2131558469;
        public static final int browser_forward_button_title = 2131558470;
        public static final int browser_refresh_button_title = 2131558471;
        public static final int common_google_play_services_unknown_issue = 2131558490;
        public static final int dialog_button_OK = 2131558511;
        public static final int download_notification_placeholder_text_template = 2131558517;
        public static final int download_notification_title_template = 2131558518;
        public static final int library_name = 2131558562;
        public static final int mib_search_message_no_data = 2131558637;
        public static final int mib_search_placeholder = 2131558638;
        public static final int no_preview_available = 2131558654;
        public static final int open_link_dialog_header_message = 2131558660;
        public static final int open_link_dialog_title = 2131558661;
        public static final int pdf_check_internet_connection = 2131558667;
        public static final int pdf_error_loading = 2131558668;
        public static final int pdf_share_icon_text = 2131558669;
        /**
         * The keys s1 through s7 take the consecutive values 2131558704 to 2131558710. The text
         * behind them is not held in this class.
         */
        public static final int s1 = 2131558704;
        public static final int s2 = 2131558705;
        public static final int s3 = 2131558706;
        public static final int s4 = 2131558707;
        public static final int s5 = 2131558708;
        public static final int s6 = 2131558709;
        public static final int s7 = 2131558710;
        public static final int scrubber_no_thumbnail_text = 2131558711;
        public static final int status_bar_notification_info_overflow = 2131558746;
        public static final int title_activity_media_activity_fragment = 2131558762;
        public static final int title_activity_panorama_activity_fragment = 2131558763;
        public static final int vertical_download_failed = 2131558782;
        public static final int vertical_download_no_connection = 2131558783;
        public static final int vertical_download_retry = 2131558784;
        public static final int vertical_loading_failed = 2131558785;
    }

    /**
     * Keys for style and theme resources. This nested class is named Style, singular, unlike
     * Colors or Strings, so references must spell it that way.
     */
    public static final class Style {
        public static final int FullscreenFragment = 2131624129;
        public static final int FullscreenFragment_noAnimation = 2131624130;
        public static final int AlvavexPdfViewerFragment = 2131624143;
        public static final int MediaActivityFragment = 2131624145;
        public static final int ModalPopup = 2131624146;
        public static final int ModalPopup_flip = 2131624147;
        public static final int ModalPopup_zoom = 2131624148;
        public static final int OrientationLockStyle = 2131624156;
        public static final int PanoramaActivityFragment = 2131624159;
        public static final int PopupFlipAnimation_Window = 2131624171;
        public static final int PopupZoomAnimation_Window = 2131624172;
        public static final int ScrubberContentStyle = 2131624189;
        public static final int ScrubberGalleryStyle = 2131624190;
        public static final int ScrubberHandleStyle = 2131624191;
        public static final int ScrubberNoThumbnailTitleStyle = 2131624192;
        public static final int ScrubberSeekbarStyle = 2131624193;
        public static final int ScrubberStyle = 2131624194;
        public static final int ScrubberTitleStyle = 2131624195;
        public static final int TOCAnimationStyle = 2131624198;
        public static final int TOCDialogStyle = 2131624199;
        /**
         * The ten TextAppearance_Compat_Notification_* keys run consecutively from 2131624249 to
         * 2131624258. Each base name has a _Media twin with its own key.
         */
        public static final int TextAppearance_Compat_Notification = 2131624249;
        public static final int TextAppearance_Compat_Notification_Info = 2131624250;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131624251;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624252;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624253;
        public static final int TextAppearance_Compat_Notification_Media = 2131624254;
        public static final int TextAppearance_Compat_Notification_Time = 2131624255;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131624256;
        public static final int TextAppearance_Compat_Notification_Title = 2131624257;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131624258;
        public static final int TextAppearance_TabPageIndicator = 2131624266;
        public static final int Theme_IAPTheme = 2131624297;
        public static final int Theme_PageIndicatorDefaults = 2131624300;
        public static final int Theme_Transparent = 2131624301;
        public static final int WebViewFragment = 2131624309;
        public static final int Widget = 2131624310;
        public static final int Widget_Compat_NotificationActionContainer = 2131624384;
        public static final int Widget_Compat_NotificationActionText = 2131624385;
        public static final int Widget_IconPageIndicator = 2131624397;
        public static final int Widget_Support_CoordinatorLayout = 2131624399;
        public static final int Widget_TabPageIndicator = 2131624400;
    }

    /**
     * Unlike the other classes, Styleable holds int arrays of attribute identifiers. Each array is
     * followed by int constants that are positions inside that array, not identifiers. final fixes
     * only the array reference. The elements can still be assigned, and every reader shares the
     * one array, so nothing may write into it. The arrays are not compile-time constants, so they
     * are filled when Styleable is initialised rather than copied into callers.
     */
    public static final class Styleable {
        /**
         * An index constant is read against its own array. AdsAttrs_adUnitId is 2, which picks
         * 2130968612, the third of the three entries.
         */
        public static final int[] AdsAttrs = {2130968610, 2130968611, 2130968612};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        /**
         * The entries rise in value, and the index constants follow that array order, not the
         * order in which the constants are written. The constants place android_orientation at
         * index 0 and android_background at index 1, while the last of the nine entries,
         * 2130968904, is strokeWidth at index 8.
         */
        public static final int[] CirclePageIndicator = {16842948, 16842964, 2130968664, 2130968746, 2130968845, 2130968864, 2130968889, 2130968903, 2130968904};
        public static final int CirclePageIndicator_android_background = 1;
        public static final int CirclePageIndicator_android_orientation = 0;
        public static final int CirclePageIndicator_centered = 2;
        public static final int CirclePageIndicator_fillColor = 3;
        public static final int CirclePageIndicator_pageColor = 4;
        public static final int CirclePageIndicator_radius = 5;
        public static final int CirclePageIndicator_snap = 6;
        public static final int CirclePageIndicator_strokeColor = 7;
        public static final int CirclePageIndicator_strokeWidth = 8;
        /**
         * Two arrays share the CoordinatorLayout prefix. CoordinatorLayout_keylines (0) and
         * CoordinatorLayout_statusBarBackground (1) index the two-entry CoordinatorLayout array.
         * The seven CoordinatorLayout_Layout_* constants, 0 to 6, index CoordinatorLayout_Layout.
         * Using a constant with the other array reads the wrong attribute, or runs past the end of
         * the two-entry array.
         */
        public static final int[] CoordinatorLayout = {2130968793, 2130968901};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130968796, 2130968797, 2130968798, 2130968801, 2130968802, 2130968803};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        /**
         * This array holds CirclePageIndicator's entries without 2130968664, the entry that
         * CirclePageIndicator indexes as centered. Every later index therefore drops by one.
         * fillColor is 3 in CirclePageIndicator but 2 here, both pointing at 2130968746.
         */
        public static final int[] DeckViewSlideIndicator = {16842948, 16842964, 2130968746, 2130968845, 2130968864, 2130968889, 2130968903, 2130968904};
        public static final int DeckViewSlideIndicator_android_background = 1;
        public static final int DeckViewSlideIndicator_android_orientation = 0;
        public static final int DeckViewSlideIndicator_fillColor = 2;
        public static final int DeckViewSlideIndicator_pageColor = 3;
        public static final int DeckViewSlideIndicator_radius = 4;
        public static final int DeckViewSlideIndicator_snap = 5;
        public static final int DeckViewSlideIndicator_strokeColor = 6;
        public static final int DeckViewSlideIndicator_strokeWidth = 7;
        /**
         * The six FontFamily constants, 0 to 5, cover the fontProvider* attributes in array order.
         * They must not be used with FontFamilyFont, whose own constants are declared just below.
         */
        public static final int[] FontFamily = {2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754};
        /**
         * Index order follows the array values, not the declaration order. android_font is 0
         * (16844082), android_fontWeight is 1 (16844083) and android_fontStyle is 2 (16844095).
         * The unprefixed font, fontStyle and fontWeight are separate entries at 3, 4 and 5.
         */
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968747, 2130968755, 2130968756};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * With no orientation entry, android_background sits at index 0 here, against 1 in
         * CirclePageIndicator and 2 in TitlePageIndicator. An index therefore depends on the array
         * and cannot be reused across arrays.
         */
        public static final int[] LinePageIndicator = {16842964, 2130968664, 2130968765, 2130968807, 2130968881, 2130968904, 2130968985};
        public static final int LinePageIndicator_android_background = 0;
        public static final int LinePageIndicator_centered = 1;
        public static final int LinePageIndicator_gapWidth = 2;
        public static final int LinePageIndicator_lineWidth = 3;
        public static final int LinePageIndicator_selectedColor = 4;
        public static final int LinePageIndicator_strokeWidth = 5;
        public static final int LinePageIndicator_unselectedColor = 6;
        /**
         * Seventeen entries indexed 0 to 16, none of them prefixed android_. Inserting an entry
         * would shift every later constant, for example selectedColor from 10.
         */
        public static final int[] RectPageIndicator = {2130968623, 2130968664, 2130968703, 2130968738, 2130968739, 2130968740, 2130968765, 2130968823, 2130968828, 2130968868, 2130968881, 2130968882, 2130968883, 2130968900, 2130968985, 2130968986, 2130968987};
        public static final int RectPageIndicator_autoScale = 0;
        public static final int RectPageIndicator_centered = 1;
        public static final int RectPageIndicator_cornerRadius = 2;
        public static final int RectPageIndicator_fadeDelay = 3;
        public static final int RectPageIndicator_fadeLength = 4;
        public static final int RectPageIndicator_fades = 5;
        public static final int RectPageIndicator_gapWidth = 6;
        public static final int RectPageIndicator_maxRectHeight = 7;
        public static final int RectPageIndicator_minRectHeight = 8;
        public static final int RectPageIndicator_rectWidth = 9;
        public static final int RectPageIndicator_selectedColor = 10;
        public static final int RectPageIndicator_selectedOutlineColor = 11;
        public static final int RectPageIndicator_selectedOutlineThickness = 12;
        public static final int RectPageIndicator_staticCurrentPageIndicator = 13;
        public static final int RectPageIndicator_unselectedColor = 14;
        public static final int RectPageIndicator_unselectedOutlineColor = 15;
        public static final int RectPageIndicator_unselectedOutlineThickness = 16;
        /**
         * The contents and every index constant match CirclePageIndicator element for element.
         * Even so, it is a separate array object, and each set of constants belongs with its own
         * array.
         */
        public static final int[] SlideShowPageIndicator = {16842948, 16842964, 2130968664, 2130968746, 2130968845, 2130968864, 2130968889, 2130968903, 2130968904};
        public static final int SlideShowPageIndicator_android_background = 1;
        public static final int SlideShowPageIndicator_android_orientation = 0;
        public static final int SlideShowPageIndicator_centered = 2;
        public static final int SlideShowPageIndicator_fillColor = 3;
        public static final int SlideShowPageIndicator_pageColor = 4;
        public static final int SlideShowPageIndicator_radius = 5;
        public static final int SlideShowPageIndicator_snap = 6;
        public static final int SlideShowPageIndicator_strokeColor = 7;
        public static final int SlideShowPageIndicator_strokeWidth = 8;
        /**
         * Seven consecutive identifiers, 2130968912 to 2130968918, indexed 0 to 6 in the order of
         * their svenbenny_drawer_* names.
         */
        public static final int[] SlidingDrawer = {2130968912, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918};
        public static final int SlidingDrawer_svenbenny_drawer_allowSingleTap = 0;
        public static final int SlidingDrawer_svenbenny_drawer_animateOnClick = 1;
        public static final int SlidingDrawer_svenbenny_drawer_bottomOffset = 2;
        public static final int SlidingDrawer_svenbenny_drawer_content = 3;
        public static final int SlidingDrawer_svenbenny_drawer_handle = 4;
        public static final int SlidingDrawer_svenbenny_drawer_orientation = 5;
        public static final int SlidingDrawer_svenbenny_drawer_topOffset = 6;
        /**
         * The same attribute identifier sits at different positions in different arrays.
         * 2130968881 is selectedColor at index 12 here, 4 in LinePageIndicator, 10 in
         * RectPageIndicator and 4 in UnderlinePageIndicator. Only the constant with this array's
         * prefix is valid for it.
         */
        public static final int[] TitlePageIndicator = {16842901, 16842904, 16842964, 2130968668, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968806, 2130968880, 2130968881, 2130968969, 2130968979};
        public static final int TitlePageIndicator_android_textSize = 0;
        public static final int TitlePageIndicator_android_textColor = 1;
        public static final int TitlePageIndicator_android_background = 2;
        public static final int TitlePageIndicator_clipPadding = 3;
        public static final int TitlePageIndicator_footerColor = 4;
        public static final int TitlePageIndicator_footerIndicatorHeight = 5;
        public static final int TitlePageIndicator_footerIndicatorStyle = 6;
        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 7;
        public static final int TitlePageIndicator_footerLineHeight = 8;
        public static final int TitlePageIndicator_footerPadding = 9;
        public static final int TitlePageIndicator_linePosition = 10;
        public static final int TitlePageIndicator_selectedBold = 11;
        public static final int TitlePageIndicator_selectedColor = 12;
        public static final int TitlePageIndicator_titlePadding = 13;
        public static final int TitlePageIndicator_topPadding = 14;
        /**
         * The three fade entries 2130968738 to 2130968740 are indexes 1 to 3 here but 3 to 5 in
         * RectPageIndicator. selectedColor, at index 4, is the last of the five.
         */
        public static final int[] UnderlinePageIndicator = {16842964, 2130968738, 2130968739, 2130968740, 2130968881};
        public static final int UnderlinePageIndicator_android_background = 0;
        public static final int UnderlinePageIndicator_fadeDelay = 1;
        public static final int UnderlinePageIndicator_fadeLength = 2;
        public static final int UnderlinePageIndicator_fades = 3;
        public static final int UnderlinePageIndicator_selectedColor = 4;
        /**
         * Six consecutive identifiers, 2130968992 to 2130968997, indexed 0 to 5. Each constant
         * names the style attribute for one page indicator kind.
         */
        public static final int[] ViewPagerIndicator = {2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997};
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 3;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 4;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
        /**
         * Thirteen entries indexed 0 to 12, in rising value order. The min and max pairs are
         * separate entries: maxZoom 2, maxZoomType 3, minZoom 4 and minZoomType 5. The last
         * constant, zoomEnabled at 12, points at 2130969008.
         */
        public static final int[] ZoomEngine = {2130968767, 2130968776, 2130968824, 2130968825, 2130968829, 2130968830, 2130968837, 2130968838, 2130968839, 2130968983, 2130968984, 2130968989, 2130969008};
        public static final int ZoomEngine_hasClickableChildren = 0;
        public static final int ZoomEngine_horizontalPanEnabled = 1;
        public static final int ZoomEngine_maxZoom = 2;
        public static final int ZoomEngine_maxZoomType = 3;
        public static final int ZoomEngine_minZoom = 4;
        public static final int ZoomEngine_minZoomType = 5;
        public static final int ZoomEngine_overPinchable = 6;
        public static final int ZoomEngine_overScrollHorizontal = 7;
        public static final int ZoomEngine_overScrollVertical = 8;
        public static final int ZoomEngine_transformation = 9;
        public static final int ZoomEngine_transformationGravity = 10;
        public static final int ZoomEngine_verticalPanEnabled = 11;
        public static final int ZoomEngine_zoomEnabled = 12;
    }
}
