/*
 * Declares integer constants named after drawables, grouped as connected and disconnected variants
 * for each reader name, then "plug_and_play" and "card_entry" variants, then a long run of general
 * widget, notification and tooltip names. The class holds only fixed values and no logic, so
 * nothing in it depends on call order or shared state.
 */
package app.payment2;

/**
 * Because every field is static final, code that reads these constants gets the value fixed at
 * compile time, so changing a number here only takes effect after the code that uses it is
 * rebuilt.
 */
public final class DrawableIds {
    
    
    /**
     * Each reader name has one disconnected and one connected constant, and their values are close
     * but not in declaration order; for example moby3000_connected is 2131165420 while
     * moby3000_disconnected is 2131165421.
     */
    public static final int moby3000_disconnected = 2131165421;
    
    public static final int moby3000_connected = 2131165420;
    
    public static final int g5x_disconnected = 2131165396;
    
    public static final int g5x_connected = 2131165395;
    
    public static final int moby5500_disconnected = 2131165424;
    
    public static final int moby5500_connected = 2131165423;
    
    public static final int moby8500_disconnected = 2131165427;
    
    public static final int moby8500_connected = 2131165426;
    
    public static final int rp750_disconnected = 2131165514;
    
    public static final int rp750_connected = 2131165513;
    
    public static final int rp45bt_disconnected = 2131165512;
    
    public static final int rp45bt_connected = 2131165511;
    
    public static final int rp450c_disconnected = 2131165510;
    
    public static final int rp450c_connected = 2131165509;
    
    public static final int rp350x_disconnected = 2131165508;
    
    public static final int rp350x_connected = 2131165507;
    
    /**
     * The only "card_entry" constant declared among the reader pairs; its siblings for the other
     * reader names appear after the plug-and-play group, and no "card_entry" variant is declared
     * for the connected state.
     */
    public static final int card_entry_g5x_disconnected = 2131165311;
    
    /**
     * The plug-and-play constants repeat the same connected and disconnected pairing per reader
     * name, in a number range separate from the plain reader constants above.
     */
    public static final int plug_and_play_moby3000_disconnected = 2131165462;
    
    public static final int plug_and_play_moby3000_connected = 2131165461;
    
    public static final int plug_and_play_g5x_disconnected = 2131165460;
    
    public static final int plug_and_play_g5x_connected = 2131165459;
    
    public static final int plug_and_play_moby5500_disconnected = 2131165464;
    
    public static final int plug_and_play_moby5500_connected = 2131165463;
    
    public static final int plug_and_play_moby8500_disconnected = 2131165466;
    
    public static final int plug_and_play_moby8500_connected = 2131165465;
    
    public static final int plug_and_play_rp750_disconnected = 2131165474;
    
    public static final int plug_and_play_rp750_connected = 2131165473;
    
    public static final int plug_and_play_rp45bt_disconnected = 2131165472;
    
    public static final int plug_and_play_rp45bt_connected = 2131165471;
    
    public static final int plug_and_play_rp350x_disconnected = 2131165468;
    
    public static final int plug_and_play_rp350x_connected = 2131165467;
    
    public static final int plug_and_play_rp450c_disconnected = 2131165470;
    
    public static final int plug_and_play_rp450c_connected = 2131165469;
    
    public static final int card_entry_moby3000_disconnected = 2131165312;
    
    public static final int card_entry_moby5500_disconnected = 2131165313;
    
    public static final int card_entry_moby8500_disconnected = 2131165314;
    
    public static final int card_entry_rp750_disconnected = 2131165318;
    
    public static final int card_entry_rp45bt_disconnected = 2131165317;
    
    public static final int card_entry_rp350x_disconnected = 2131165315;
    
    public static final int card_entry_rp450c_disconnected = 2131165316;
    /**
     * From here the names carry no reader name and sit in a single block without per-line spacing.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
    public static final int abc_action_bar_item_background_material = 2131165185;
    public static final int abc_btn_borderless_material = 2131165186;
    public static final int abc_btn_check_material = 2131165187;
    public static final int abc_btn_check_material_anim = 2131165188;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165189;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165190;
    public static final int abc_btn_colored_material = 2131165191;
    public static final int abc_btn_default_mtrl_shape = 2131165192;
    public static final int abc_btn_radio_material = 2131165193;
    public static final int abc_btn_radio_material_anim = 2131165194;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165195;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165196;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165197;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165198;
    public static final int abc_cab_background_internal_bg = 2131165199;
    public static final int abc_cab_background_top_material = 2131165200;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165201;
    public static final int abc_control_background_material = 2131165202;
    public static final int abc_dialog_material_background = 2131165203;
    public static final int abc_edit_text_material = 2131165204;
    public static final int abc_ic_ab_back_material = 2131165205;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165206;
    public static final int abc_ic_clear_material = 2131165207;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165208;
    public static final int abc_ic_go_search_api_material = 2131165209;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165210;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165211;
    public static final int abc_ic_menu_overflow_material = 2131165212;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165213;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165214;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165215;
    public static final int abc_ic_search_api_material = 2131165216;
    public static final int abc_ic_star_black_16dp = 2131165217;
    public static final int abc_ic_star_black_36dp = 2131165218;
    public static final int abc_ic_star_black_48dp = 2131165219;
    public static final int abc_ic_star_half_black_16dp = 2131165220;
    public static final int abc_ic_star_half_black_36dp = 2131165221;
    public static final int abc_ic_star_half_black_48dp = 2131165222;
    public static final int abc_ic_voice_search_api_material = 2131165223;
    public static final int abc_item_background_holo_dark = 2131165224;
    public static final int abc_item_background_holo_light = 2131165225;
    public static final int abc_list_divider_material = 2131165226;
    public static final int abc_list_divider_mtrl_alpha = 2131165227;
    public static final int abc_list_focused_holo = 2131165228;
    public static final int abc_list_longpressed_holo = 2131165229;
    public static final int abc_list_pressed_holo_dark = 2131165230;
    public static final int abc_list_pressed_holo_light = 2131165231;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165232;
    public static final int abc_list_selector_background_transition_holo_light = 2131165233;
    public static final int abc_list_selector_disabled_holo_dark = 2131165234;
    public static final int abc_list_selector_disabled_holo_light = 2131165235;
    public static final int abc_list_selector_holo_dark = 2131165236;
    public static final int abc_list_selector_holo_light = 2131165237;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165238;
    public static final int abc_popup_background_mtrl_mult = 2131165239;
    public static final int abc_ratingbar_indicator_material = 2131165240;
    public static final int abc_ratingbar_material = 2131165241;
    public static final int abc_ratingbar_small_material = 2131165242;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165243;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165246;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165247;
    public static final int abc_seekbar_thumb_material = 2131165248;
    public static final int abc_seekbar_tick_mark_material = 2131165249;
    public static final int abc_seekbar_track_material = 2131165250;
    public static final int abc_spinner_mtrl_am_alpha = 2131165251;
    public static final int abc_spinner_textfield_background_material = 2131165252;
    public static final int abc_switch_thumb_material = 2131165253;
    public static final int abc_switch_track_mtrl_alpha = 2131165254;
    public static final int abc_tab_indicator_material = 2131165255;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165256;
    public static final int abc_text_cursor_material = 2131165257;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165258;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165259;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165260;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165261;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165262;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165263;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165264;
    public static final int abc_textfield_default_mtrl_alpha = 2131165265;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165266;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165267;
    public static final int abc_textfield_search_material = 2131165268;
    public static final int abc_vector_test = 2131165269;
    public static final int btn_checkbox_checked_mtrl = 2131165276;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165277;
    public static final int btn_checkbox_unchecked_mtrl = 2131165278;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165279;
    public static final int btn_radio_off_mtrl = 2131165280;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165281;
    public static final int btn_radio_on_mtrl = 2131165282;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165283;
    public static final int led_shape = 2131165417;
    public static final int notification_action_background = 2131165434;
    public static final int notification_bg = 2131165435;
    public static final int notification_bg_low = 2131165436;
    public static final int notification_bg_low_normal = 2131165437;
    public static final int notification_bg_low_pressed = 2131165438;
    public static final int notification_bg_normal = 2131165439;
    public static final int notification_bg_normal_pressed = 2131165440;
    public static final int notification_icon_background = 2131165441;
    public static final int notification_template_icon_bg = 2131165442;
    public static final int notification_template_icon_low_bg = 2131165443;
    public static final int notification_tile_bg = 2131165444;
    public static final int notify_panel_notification_icon_bg = 2131165445;
    public static final int tooltip_frame_dark = 2131165539;
    public static final int tooltip_frame_light = 2131165540;
}
