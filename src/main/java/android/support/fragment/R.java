package android.support.fragment;

public final class R {

  public static final class bool {

    public static final int abc_action_bar_embed_tabs = 2130903040;
  }

  public static final class color {

    public static final int notification_action_color_filter = 2130968682;
    public static final int notification_icon_bg_color       = 2130968683;
    public static final int ripple_material_light            = 2130968693;
    public static final int secondary_text_default_material_light = 2130968695;
  }

  public static final class dimen {

    public static final int compat_button_inset_horizontal_material =
      2131034189;
    public static final int compat_button_inset_vertical_material = 2131034190;
    public static final int compat_button_padding_horizontal_material =
      2131034191;
    public static final int compat_button_padding_vertical_material =
      2131034192;
    public static final int compat_control_corner_material = 2131034193;
    public static final int notification_action_icon_size  = 2131034215;
    public static final int notification_action_text_size  = 2131034216;
    public static final int notification_big_circle_margin = 2131034217;
    public static final int notification_content_margin_start = 2131034218;
    public static final int notification_large_icon_height    = 2131034219;
    public static final int notification_large_icon_width     = 2131034220;
    public static final int notification_main_column_padding_top = 2131034221;
    public static final int notification_media_narrow_margin     = 2131034222;
    public static final int notification_right_icon_size         = 2131034223;
    public static final int notification_right_side_padding_top  = 2131034224;
    public static final int notification_small_icon_background_padding =
      2131034225;
    public static final int notification_small_icon_size_as_large    = 2131034226;
    public static final int notification_subtext_size                = 2131034227;
    public static final int notification_top_pad                     = 2131034228;
    public static final int notification_top_pad_large_text          = 2131034229;
  }

  public static final class drawable {

    public static final int notification_action_background       = 2131099744;
    public static final int notification_bg                     = 2131099745;
    public static final int notification_bg_low                 = 2131099746;
    public static final int notification_bg_low_normal         = 2131099747;
    public static final int notification_bg_low_pressed        = 2131099748;
    public static final int notification_bg_normal             = 2131099749;
    public static final int notification_bg_normal_pressed     = 2131099750;
    public static final int notification_icon_background       = 2131099751;
    public static final int notification_template_icon_bg      = 2131099752;
    public static final int notification_template_icon_low_bg  = 2131099753;
    public static final int notification_tile_bg               = 2131099754;
    public static final int notify_panel_notification_icon_bg  = 2131099755;
  }

  public static final class id {

    public static final int action_container         = 2131165197;
    public static final int action_divider           = 2131165199;
    public static final int action_image             = 2131165200;
    public static final int action_text              = 2131165206;
    public static final int actions                  = 2131165207;
    public static final int async                    = 2131165213;
    public static final int blocking                 = 2131165216;
    public static final int bottom                   = 2131165217;
    public static final int chronometer              = 2131165224;
    public static final int end                      = 2131165238;
    public static final int forever                  = 2131165244;
    public static final int icon                     = 2131165250;
    public static final int icon_group               = 2131165251;
    public static final int info                     = 2131165255;
    public static final int italic                   = 2131165257;
    public static final int left                     = 2131165258;
    public static final int line1                    = 2131165259;
    public static final int line3                    = 2131165260;
    public static final int none                     = 2131165267;
    public static final int normal                   = 2131165268;
    public static final int notification_background  = 2131165269;
    public static final int notification_main_column = 2131165270;
    public static final int notification_main_column_container = 2131165271;
    public static final int right                    = 2131165280;
    public static final int right_icon               = 2131165281;
    public static final int right_side               = 2131165282;
    public static final int start                    = 2131165311;
    public static final int tag_transition_group     = 2131165317;
    public static final int text                     = 2131165318;
    public static final int text2                    = 2131165319;
    public static final int time                     = 2131165323;
    public static final int title                    = 2131165324;
    public static final int top                      = 2131165327;
  }

  public static final class integer {

    public static final int status_bar_notification_info_maxnum = 2131230724;
  }

  public static final class layout {

    public static final int notification_action         = 2131296288;
    public static final int notification_action_tombstone = 2131296289;
    public static final int notification_template_custom_big = 2131296290;
    public static final int notification_template_icon_group = 2131296291;
    public static final int notification_template_part_chronometer = 2131296292;
    public static final int notification_template_part_time        = 2131296293;
  }

  public static final class string {

    public static final int status_bar_notification_info_overflow = 2131361824;
  }

  public static final class style {

    public static final int TextAppearance_Compat_Notification = 2131427558;
    public static final int TextAppearance_Compat_Notification_Info =
      2131427559;
    public static final int TextAppearance_Compat_Notification_Line2 =
      2131427560;
    public static final int TextAppearance_Compat_Notification_Time =
      2131427561;
    public static final int TextAppearance_Compat_Notification_Title =
      2131427562;
    public static final int Widget_Compat_NotificationActionContainer =
      2131427666;
    public static final int Widget_Compat_NotificationActionText = 2131427667;
    public static final int Widget_Support_CoordinatorLayout = 2131427668;
  }

  public static final class attr {

    public static final int coordinatorLayoutStyle          = 2130837604;
    public static final int font                            = 2130837624;
    public static final int fontProviderAuthority           = 2130837626;
    public static final int fontProviderCerts               = 2130837627;
    public static final int fontProviderFetchStrategy       = 2130837628;
    public static final int fontProviderFetchTimeout        = 2130837629;
    public static final int fontProviderPackage             = 2130837630;
    public static final int fontProviderQuery               = 2130837631;
    public static final int fontStyle                       = 2130837632;
    public static final int fontWeight                      = 2130837633;
    public static final int keylines                        = 2130837649;
    public static final int layout_anchor                   = 2130837651;
    public static final int layout_anchorGravity            = 2130837652;
    public static final int layout_behavior                 = 2130837653;
    public static final int layout_dodgeInsetEdges          = 2130837695;
    public static final int layout_insetEdge                = 2130837704;
    public static final int layout_keyline                  = 2130837705;
    public static final int statusBarBackground             = 2130837764;
  }

  public static final class styleable {

    public static final int[] CoordinatorLayout = {
           2130837649, 2130837764
        };
    public static final int CoordinatorLayout_keylines            = 0;
    public static final int CoordinatorLayout_statusBarBackground = 1;
    public static final int[] CoordinatorLayout_Layout = {
           16842931, 2130837651, 2130837652, 2130837653, 2130837695,
           2130837704, 2130837705
        };
    public static final int CoordinatorLayout_Layout_android_layout_gravity =
      0;
    public static final int CoordinatorLayout_Layout_layout_anchor = 1;
    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static final int CoordinatorLayout_Layout_layout_behavior      = 3;
    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges =
      4;
    public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static final int CoordinatorLayout_Layout_layout_keyline   = 6;
    public static final int[] FontFamily = {
           2130837626, 2130837627, 2130837628, 2130837629, 2130837630,
           2130837631
        };
    public static final int FontFamily_fontProviderAuthority      = 0;
    public static final int FontFamily_fontProviderCerts          = 1;
    public static final int FontFamily_fontProviderFetchStrategy  = 2;
    public static final int FontFamily_fontProviderFetchTimeout   = 3;
    public static final int FontFamily_fontProviderPackage        = 4;
    public static final int FontFamily_fontProviderQuery          = 5;
    public static final int[] FontFamilyFont = {
           16844082, 16844083, 16844095, 2130837624, 2130837632,
           2130837633
        };
    public static final int FontFamilyFont_android_font       = 0;
    public static final int FontFamilyFont_android_fontStyle  = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_font               = 3;
    public static final int FontFamilyFont_fontStyle          = 4;
    public static final int FontFamilyFont_fontWeight         = 5;
  }
}
