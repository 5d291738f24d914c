/*
 * Maps Android layout resource ids to the data binding classes that wrap a view inflated from each
 * layout, and maps root view tags back to layout ids. getDataBinder turns an R.layout id into a
 * small internal number through INTERNAL_LAYOUT_ID_LOOKUP, switches on that number, checks the
 * root view's tag against the tag expected for that layout and constructs the matching binding.
 * getLayoutId runs the reverse path, from a tag string through the lazily filled
 * InnerLayoutIdLookup map to an R.layout id, and convertBrIdToString finds a BR field's name by
 * reflection. The two tables and the switch share one layout list and one set of tag strings, so a
 * layout added to one must be added to all three.
 */
package com.games.yikegames;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.binding.DialogBottomAppShareBinding;
import app.binding.GameDetailBinding;
import app.binding.CategoryItemBinding;
import app.binding.ControlPanelBinding;
import app.binding.AvatarHeaderBinding;
import app.binding.RatioCardBinding;
import app.binding.CardListItemBinding;
import app.binding.RootLayoutBinding;
import app.binding.GridPanelContentBinding;
import app.binding.RefreshListContentBinding;
import app.binding.ShapeImageContentBinding;
import app.binding.ActivityLanguageBinding;
import app.binding.ActivitySettingBinding;
import app.binding.ItemHomeIconBinding;
import app.binding.ItemHotListBinding;
import app.binding.ActivityBindEmailBinding;
import app.binding.DialogBottomMoreGoodsBinding;
import app.binding.CategoryListBinding;
import app.binding.ItemLabelBinding;
import app.binding.FrameContainerBinding;
import app.binding.ItemCardBinding;
import app.binding.CardListBinding;
import app.binding.ImageCardBinding;
import app.binding.ToolbarTabsBinding;
import app.binding.HomeContentBinding;
import app.binding.LoadingListBinding;
import app.binding.RoundedAvatarItemBinding;
import app.binding.SettingsRowBinding;
import app.binding.TitleListBinding;
import app.binding.ItemHomeListGamesBinding;
import app.binding.ItemMenuListBinding;
import app.binding.ActivityDeepLinkBinding;
import app.binding.DialogBottomSheetBinding;
import app.binding.FragmentClassBinding;
import app.binding.FeedBackTypeItemBinding;
import app.binding.LoginPreBinding;
import app.binding.ActivityUrlWebBinding;
import app.binding.ItemHomeMineBinding;
import app.binding.ItemMoreListBinding;
import app.binding.LoginBinding;
import app.binding.DialogGameDesktopBinding;
import app.binding.FragmentHomeBinding;
import app.binding.GameListItemBinding;
import app.binding.ActivityMainBinding;
import app.binding.HomeMineItemBinding;
import app.binding.MenuItemBinding;
import app.binding.ActivityEmailRegistBinding;
import app.binding.DialogGameLoadTimeoutBinding;
import app.binding.FragmentMineBinding;
import app.binding.ItemHistoryBinding;
import app.binding.MediaViewerBinding;
import app.binding.ItemHomeMiniBinding;
import app.binding.PemulaGameItemBinding;
import app.binding.FeedBackAppletBinding;
import app.binding.DialogAgreementBinding;
import app.binding.DialogGameTipBinding;
import app.binding.FragmentSpecialBinding;
import app.binding.HistoryItemBinding;
import app.binding.ActivityMiniBinding;
import app.binding.ItemHomeRankBinding;
import app.binding.HotItemBinding;
import app.binding.ActivityFeedbackBinding;
import app.binding.AppDialogBinding;
import app.binding.LoginDialogBinding;
import app.binding.FragmentVideoBinding;
import app.binding.HistoryLoginItemBinding;
import app.binding.ActivityNicknameBinding;
import app.binding.ItemHomeSmallHorizontalBinding;
import app.binding.FeedBackCombineHintBinding;
import app.binding.PopupBinding;
import app.binding.DialogLoginOldBinding;
import app.binding.FeedBackImgItemBinding;
import app.binding.HomeCate2ItemBinding;
import app.binding.ActivityMoreListBinding;
import app.binding.ItemHomeTransverseBinding;
import app.binding.GameMenuBinding;
import app.binding.FeedBackBinding;
import app.binding.DialogAppShareBinding;
import app.binding.DialogMiniMoreMenuBinding;
import app.binding.BannerGameItemBinding;
import app.binding.ItemHomeGamesBannerBinding;
import app.binding.PayBinding;
import app.binding.HomeTransverseItemBinding;
import app.binding.FeedBackSubmitSuccessBinding;
import app.binding.DialogAppUpdateBinding;
import app.binding.DialogRecommendBinding;
import app.binding.ItemCateListBinding;
import app.binding.ItemHomeGridListGamesBinding;
import app.binding.ViewLoadingBinding;
import app.binding.ActivityRankBinding;
import app.binding.ItemHomeTransverseMiniBinding;
import app.binding.ActivityFeedbackTypeListBinding;
import app.binding.AppUpdateDialogBinding;
import app.binding.RecommendBinding;
import app.binding.ClassContentItemBinding;
import app.binding.ViewTitleBinding;
import app.binding.ActivitySearchBinding;
import app.binding.ItemHomeHorizontalBinding;
import app.binding.HomeTransverseMiniItemBinding;
import app.binding.GamesListBinding;

/**
 * DataBinderMapper sets the four lookups overridden below. All state here is static and is only
 * written in class initializers, so any number of instances behave alike and no method changes
 * shared data after initialization.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal layout numbers, one per layout, running from 1 to 100 in the alphabetical order of
   * the layout names. They are not resource ids, and the switch in getDataBinder works on them
   * instead of on R.layout values. Zero must stay unused: SparseIntArray.get answers 0 for a
   * missing key, and getDataBinder reads any value above zero as a known layout. Each value need
   * only be unique and positive; the alphabetical order only keeps the three lists easy to
   * compare.
   */
  private static final int LAYOUT_ACTIVITYAD = 1;

  private static final int LAYOUT_ACTIVITYBINDEMAIL = 2;

  private static final int LAYOUT_ACTIVITYCATELIST = 3;

  private static final int LAYOUT_ACTIVITYDEEPLINK = 4;

  private static final int LAYOUT_ACTIVITYEMAILLOGIN = 5;

  private static final int LAYOUT_ACTIVITYEMAILREGSIT = 6;

  private static final int LAYOUT_ACTIVITYFEEDBACK = 7;

  private static final int LAYOUT_ACTIVITYFEEDBACKAPPLET = 8;

  private static final int LAYOUT_ACTIVITYFEEDBACKCOMBINEHINT = 9;

  private static final int LAYOUT_ACTIVITYFEEDBACKSUBMIT = 10;

  private static final int LAYOUT_ACTIVITYFEEDBACKSUBMITSUCCESS = 11;

  private static final int LAYOUT_ACTIVITYFEEDBACKTYPELIST = 12;

  private static final int LAYOUT_ACTIVITYGAMELIST = 13;

  private static final int LAYOUT_ACTIVITYINFO = 14;

  private static final int LAYOUT_ACTIVITYLANGUAGE = 15;

  private static final int LAYOUT_ACTIVITYLOGIN = 16;

  private static final int LAYOUT_ACTIVITYLOGINBIND = 17;

  private static final int LAYOUT_ACTIVITYLOGINPRE = 18;

  /**
   * 19 is the number used in the worked trace at the activity_main case: R.layout.activity_main is
   * stored under it in the static block, and the switch picks the matching case by it.
   */
  private static final int LAYOUT_ACTIVITYMAIN = 19;

  private static final int LAYOUT_ACTIVITYMEDIAVIEWER = 20;

  private static final int LAYOUT_ACTIVITYMINIPROGRAMV2 = 21;

  private static final int LAYOUT_ACTIVITYMODIFYNICKNAME = 22;

  private static final int LAYOUT_ACTIVITYMORELIST = 23;

  private static final int LAYOUT_ACTIVITYPAY = 24;

  private static final int LAYOUT_ACTIVITYRANKLIST = 25;

  private static final int LAYOUT_ACTIVITYSEARCH = 26;

  private static final int LAYOUT_ACTIVITYSETAVATAR = 27;

  private static final int LAYOUT_ACTIVITYSETTING = 28;

  private static final int LAYOUT_ACTIVITYSTART = 29;

  private static final int LAYOUT_ACTIVITYTESTSCREEN = 30;

  private static final int LAYOUT_ACTIVITYWEB = 31;

  /**
   * Dialog layouts take 32 to 51. A layout added later may take any unused positive number, as
   * long as the same constant is used in exactly one put below and one case label in
   * getDataBinder.
   */
  private static final int LAYOUT_DIALOGAGREEMENT = 32;

  private static final int LAYOUT_DIALOGAPPCUSTOM = 33;

  private static final int LAYOUT_DIALOGAPPPOPUP = 34;

  private static final int LAYOUT_DIALOGAPPSHARE = 35;

  private static final int LAYOUT_DIALOGAPPUPDATE = 36;

  private static final int LAYOUT_DIALOGAPPUPDATEV2 = 37;

  private static final int LAYOUT_DIALOGBOTTOMAPPSHARE = 38;

  private static final int LAYOUT_DIALOGBOTTOMMENU = 39;

  private static final int LAYOUT_DIALOGBOTTOMMOREGOODS = 40;

  private static final int LAYOUT_DIALOGBOTTOMSHEET = 41;

  private static final int LAYOUT_DIALOGBOTTOMSHEET2 = 42;

  private static final int LAYOUT_DIALOGGAMEDESKTOP = 43;

  private static final int LAYOUT_DIALOGGAMELOADTIMEOUT = 44;

  private static final int LAYOUT_DIALOGGAMETIP = 45;

  private static final int LAYOUT_DIALOGLOGIN = 46;

  private static final int LAYOUT_DIALOGLOGINOLD = 47;

  private static final int LAYOUT_DIALOGMINIMOREMENU = 48;

  private static final int LAYOUT_DIALOGRECOM = 49;

  private static final int LAYOUT_DIALOGRECOMLAND = 50;

  private static final int LAYOUT_DIALOGRECOMLOW = 51;

  /**
   * Fragment layouts take 52 to 59.
   */
  private static final int LAYOUT_FRAGMENTCATE = 52;

  private static final int LAYOUT_FRAGMENTCATEALL = 53;

  private static final int LAYOUT_FRAGMENTCATEMINI = 54;

  private static final int LAYOUT_FRAGMENTCLASS = 55;

  private static final int LAYOUT_FRAGMENTHOME = 56;

  private static final int LAYOUT_FRAGMENTMINE = 57;

  private static final int LAYOUT_FRAGMENTSPECIAL = 58;

  private static final int LAYOUT_FRAGMENTVIDEO = 59;

  /**
   * Item layouts take 60 to 97. The last three, 98 to 100, belong to layouts whose names start
   * with layout_ and view_ instead of the activity, dialog, fragment or item prefixes.
   */
  private static final int LAYOUT_ITEMAPPLETFEEDBACKIMG = 60;

  private static final int LAYOUT_ITEMBANNERGAME = 61;

  private static final int LAYOUT_ITEMCATELIST = 62;

  private static final int LAYOUT_ITEMCLASSGAME = 63;

  private static final int LAYOUT_ITEMCLASSTITLE = 64;

  private static final int LAYOUT_ITEMDETAILIMG = 65;

  private static final int LAYOUT_ITEMDETAILLABEL = 66;

  private static final int LAYOUT_ITEMFEEDBACKIMG = 67;

  private static final int LAYOUT_ITEMFEEDBACKTYPELIST = 68;

  private static final int LAYOUT_ITEMGAMELIST = 69;

  private static final int LAYOUT_ITEMHISTORY = 70;

  private static final int LAYOUT_ITEMHISTORYLIST = 71;

  private static final int LAYOUT_ITEMHISTORYLOGINPRE = 72;

  private static final int LAYOUT_ITEMHOMECATE = 73;

  private static final int LAYOUT_ITEMHOMEGAMESBANNER = 74;

  private static final int LAYOUT_ITEMHOMEGRIDLISTGAMES = 75;

  private static final int LAYOUT_ITEMHOMEHORIZONTAL = 76;

  private static final int LAYOUT_ITEMHOMEHORIZONTALITEM = 77;

  private static final int LAYOUT_ITEMHOMEICON = 78;

  private static final int LAYOUT_ITEMHOMELIST = 79;

  private static final int LAYOUT_ITEMHOMELISTGAMES = 80;

  private static final int LAYOUT_ITEMHOMEMINE = 81;

  private static final int LAYOUT_ITEMHOMEMINEGAMES = 82;

  private static final int LAYOUT_ITEMHOMEMINI = 83;

  private static final int LAYOUT_ITEMHOMERANK = 84;

  private static final int LAYOUT_ITEMHOMESMALLHORIZONTAL = 85;

  private static final int LAYOUT_ITEMHOMETRANSVERSE = 86;

  private static final int LAYOUT_ITEMHOMETRANSVERSEGAMES = 87;

  private static final int LAYOUT_ITEMHOMETRANSVERSEMINI = 88;

  private static final int LAYOUT_ITEMHOMETRANSVERSEMINIITEM = 89;

  private static final int LAYOUT_ITEMHOMEVERTICAL = 90;

  private static final int LAYOUT_ITEMHOTLIST = 91;

  private static final int LAYOUT_ITEMMEDIAVIEWER = 92;

  private static final int LAYOUT_ITEMMENULIST = 93;

  private static final int LAYOUT_ITEMMORELIST = 94;

  private static final int LAYOUT_ITEMMOREMENUNORMAL = 95;

  private static final int LAYOUT_ITEMPEMULAGAME = 96;

  private static final int LAYOUT_ITEMSEARCHHOT = 97;

  private static final int LAYOUT_LAYOUTMINIPROGRAMDIALOG = 98;

  private static final int LAYOUT_VIEWLOADING = 99;

  /**
   * LAYOUT_VIEWTITLE holds the highest number, and the count of constants, 100, is also the
   * capacity given to INTERNAL_LAYOUT_ID_LOOKUP and to sKeys. A layout added past 100 only makes
   * those tables grow; nothing fails because of the capacity.
   */
  private static final int LAYOUT_VIEWTITLE = 100;

  /**
   * Maps each R.layout id to its LAYOUT_ number. It is filled once in the static block below and
   * only read afterwards. SparseIntArray keeps its int keys sorted and finds them by binary
   * search, so a lookup among 100 keys takes about 7 comparisons and boxes neither keys nor
   * values. The initial capacity of 100 equals the number of entries, so the backing arrays don't
   * grow while the class initializer runs.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(100);

  static {
    // Runs once when the class is initialized, before any method here can read the table. Every
    // LAYOUT_ constant must appear in exactly one put; a constant with no put is never reached by
    // getDataBinder, which then returns null for that layout as if it were unknown. Two puts with
    // the same R.layout key would keep only the later value, because SparseIntArray.put replaces
    // an existing key.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_ad, LAYOUT_ACTIVITYAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_bind_email, LAYOUT_ACTIVITYBINDEMAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_cate_list, LAYOUT_ACTIVITYCATELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_deep_link, LAYOUT_ACTIVITYDEEPLINK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_email_login, LAYOUT_ACTIVITYEMAILLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_email_regsit, LAYOUT_ACTIVITYEMAILREGSIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_feedback, LAYOUT_ACTIVITYFEEDBACK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_feedback_applet, LAYOUT_ACTIVITYFEEDBACKAPPLET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_feedback_combine_hint, LAYOUT_ACTIVITYFEEDBACKCOMBINEHINT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_feedback_submit, LAYOUT_ACTIVITYFEEDBACKSUBMIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_feedback_submit_success, LAYOUT_ACTIVITYFEEDBACKSUBMITSUCCESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_feedback_type_list, LAYOUT_ACTIVITYFEEDBACKTYPELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_game_list, LAYOUT_ACTIVITYGAMELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_info, LAYOUT_ACTIVITYINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_language, LAYOUT_ACTIVITYLANGUAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_login_bind, LAYOUT_ACTIVITYLOGINBIND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_login_pre, LAYOUT_ACTIVITYLOGINPRE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_media_viewer, LAYOUT_ACTIVITYMEDIAVIEWER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_mini_program_v2, LAYOUT_ACTIVITYMINIPROGRAMV2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_modify_nickname, LAYOUT_ACTIVITYMODIFYNICKNAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_more_list, LAYOUT_ACTIVITYMORELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_pay, LAYOUT_ACTIVITYPAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_rank_list, LAYOUT_ACTIVITYRANKLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_search, LAYOUT_ACTIVITYSEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_set_avatar, LAYOUT_ACTIVITYSETAVATAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_setting, LAYOUT_ACTIVITYSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_start, LAYOUT_ACTIVITYSTART);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_test_screen, LAYOUT_ACTIVITYTESTSCREEN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_web, LAYOUT_ACTIVITYWEB);
    // Dialog entries start here. The pairing of resource id and number is what the switch relies
    // on: R.layout.dialog_agreement must map to 32 so that the case building
    // DialogAgreementBinding is the one chosen.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_agreement, LAYOUT_DIALOGAGREEMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_app_custom, LAYOUT_DIALOGAPPCUSTOM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_app_popup, LAYOUT_DIALOGAPPPOPUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_app_share, LAYOUT_DIALOGAPPSHARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_app_update, LAYOUT_DIALOGAPPUPDATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_app_update_v2, LAYOUT_DIALOGAPPUPDATEV2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_bottom_app_share, LAYOUT_DIALOGBOTTOMAPPSHARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_bottom_menu, LAYOUT_DIALOGBOTTOMMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_bottom_more_goods, LAYOUT_DIALOGBOTTOMMOREGOODS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_bottom_sheet, LAYOUT_DIALOGBOTTOMSHEET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_bottom_sheet2, LAYOUT_DIALOGBOTTOMSHEET2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_game_desktop, LAYOUT_DIALOGGAMEDESKTOP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_game_load_timeout, LAYOUT_DIALOGGAMELOADTIMEOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_game_tip, LAYOUT_DIALOGGAMETIP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_login, LAYOUT_DIALOGLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_login_old, LAYOUT_DIALOGLOGINOLD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_mini_more_menu, LAYOUT_DIALOGMINIMOREMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_recom, LAYOUT_DIALOGRECOM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_recom_land, LAYOUT_DIALOGRECOMLAND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_recom_low, LAYOUT_DIALOGRECOMLOW);
    // Fragment entries, 52 to 59; the order of puts doesn't matter to SparseIntArray, which sorts
    // by key on insert.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_cate, LAYOUT_FRAGMENTCATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_cate_all, LAYOUT_FRAGMENTCATEALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_cate_mini, LAYOUT_FRAGMENTCATEMINI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_class, LAYOUT_FRAGMENTCLASS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home, LAYOUT_FRAGMENTHOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_mine, LAYOUT_FRAGMENTMINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_special, LAYOUT_FRAGMENTSPECIAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_video, LAYOUT_FRAGMENTVIDEO);
    // Item entries, 60 to 97, followed by the three layout_ and view_ entries.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_applet_feedback_img, LAYOUT_ITEMAPPLETFEEDBACKIMG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_banner_game, LAYOUT_ITEMBANNERGAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_cate_list, LAYOUT_ITEMCATELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_class_game, LAYOUT_ITEMCLASSGAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_class_title, LAYOUT_ITEMCLASSTITLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_detail_img, LAYOUT_ITEMDETAILIMG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_detail_label, LAYOUT_ITEMDETAILLABEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feedback_img, LAYOUT_ITEMFEEDBACKIMG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feedback_type_list, LAYOUT_ITEMFEEDBACKTYPELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_game_list, LAYOUT_ITEMGAMELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_history, LAYOUT_ITEMHISTORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_history_list, LAYOUT_ITEMHISTORYLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_history_login_pre, LAYOUT_ITEMHISTORYLOGINPRE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_cate, LAYOUT_ITEMHOMECATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_games_banner, LAYOUT_ITEMHOMEGAMESBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_grid_list_games, LAYOUT_ITEMHOMEGRIDLISTGAMES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_horizontal, LAYOUT_ITEMHOMEHORIZONTAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_horizontal_item, LAYOUT_ITEMHOMEHORIZONTALITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_icon, LAYOUT_ITEMHOMEICON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_list, LAYOUT_ITEMHOMELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_list_games, LAYOUT_ITEMHOMELISTGAMES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_mine, LAYOUT_ITEMHOMEMINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_mine_games, LAYOUT_ITEMHOMEMINEGAMES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_mini, LAYOUT_ITEMHOMEMINI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_rank, LAYOUT_ITEMHOMERANK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_small_horizontal, LAYOUT_ITEMHOMESMALLHORIZONTAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_transverse, LAYOUT_ITEMHOMETRANSVERSE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_transverse_games, LAYOUT_ITEMHOMETRANSVERSEGAMES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_transverse_mini, LAYOUT_ITEMHOMETRANSVERSEMINI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_transverse_mini_item, LAYOUT_ITEMHOMETRANSVERSEMINIITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_vertical, LAYOUT_ITEMHOMEVERTICAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_hot_list, LAYOUT_ITEMHOTLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_media_viewer, LAYOUT_ITEMMEDIAVIEWER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_menu_list, LAYOUT_ITEMMENULIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_more_list, LAYOUT_ITEMMORELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_more_menu_normal, LAYOUT_ITEMMOREMENUNORMAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pemula_game, LAYOUT_ITEMPEMULAGAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_hot, LAYOUT_ITEMSEARCHHOT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_miniprogram_dialog, LAYOUT_LAYOUTMINIPROGRAMDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_loading, LAYOUT_VIEWLOADING);
    // After this put the table holds exactly 100 keys, matching the 100 case labels in
    // getDataBinder one to one.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_title, LAYOUT_VIEWTITLE);
  }

  /**
   * Returns the other mappers whose layouts are bound alongside this one's: one from the
   * androidx.databinding.library.baseAdapters package and one from the com.chad.library package. A
   * new list and new mapper instances are built on every call, so a caller may keep or change the
   * result without affecting this object or later calls. The list is sized for its two entries.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    // Both classes share the simple name DataBinderMapperImpl with this class, which is why each
    // is written with its full package name instead of being imported.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.chad.library.DataBinderMapperImpl());
    return result;
  }

  /**
   * Binds a single-root view inflated from layoutId. The result is a new binding for one of this
   * mapper's 100 layouts, an exception when the layout is known but the view's tag is missing or
   * wrong, or null when the layout id isn't in INTERNAL_LAYOUT_ID_LOOKUP. Example:
   * R.layout.activity_main becomes 19, the tag must equal layout/activity_main_0, and an
   * ActivityMainBinding is built around the view. The component argument is passed unchanged into
   * each binding constructor.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for any id that the static block didn't put, such as 0 itself
    // or a layout not listed there.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only positive values are real LAYOUT_ constants, so every other id skips the tag check and
    // goes straight to the null at the end; an unknown layout is never an error in this method.
    if(localizedLayoutId > 0) {
      // The tag is read only for known layouts. It is typed Object because View.setTag accepts any
      // object; a tag of another type simply fails every equals test in the cases below.
      final Object tag = view.getTag();
      if(tag == null) {
        // A known layout whose root view carries no tag can't be checked against the expected tag,
        // so this is reported with an unchecked RuntimeException instead of a null result, which
        // the method keeps for unknown layouts.
        throw new RuntimeException("view must have a tag");
      }
      // There is no default branch: every value INTERNAL_LAYOUT_ID_LOOKUP can return, 1 to 100,
      // has a case, and every case either returns or throws, so control never falls out of the
      // switch for a known layout.
      switch(localizedLayoutId) {
        // Each case follows one pattern. The expected tag is layout/, then the layout's file name,
        // then the suffix _0. A match builds the binding; a mismatch throws
        // IllegalArgumentException naming the layout and echoing the tag received. The tag strings
        // must stay identical to the keys in InnerLayoutIdLookup.sKeys, because getLayoutId maps
        // the same tags back to layout ids.
        case  LAYOUT_ACTIVITYAD: {
          // Matching is exact and case-sensitive: layout/activity_ad_1 or layout/Activity_ad_0
          // fails. equals is called on the literal, so the comparison itself never dereferences
          // tag.
          if ("layout/activity_ad_0".equals(tag)) {
            return new RootLayoutBinding(component, view);
          }
          // The tag is joined to the message by string conversion, so any tag object is shown
          // through its toString; an Integer tag of 7 yields Received: 7.
          throw new IllegalArgumentException("The tag for activity_ad is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBINDEMAIL: {
          if ("layout/activity_bind_email_0".equals(tag)) {
            return new ActivityBindEmailBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_bind_email is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCATELIST: {
          if ("layout/activity_cate_list_0".equals(tag)) {
            return new ToolbarTabsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_cate_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYDEEPLINK: {
          if ("layout/activity_deep_link_0".equals(tag)) {
            return new ActivityDeepLinkBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_deep_link is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYEMAILLOGIN: {
          if ("layout/activity_email_login_0".equals(tag)) {
            return new LoginBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_email_login is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYEMAILREGSIT: {
          if ("layout/activity_email_regsit_0".equals(tag)) {
            return new ActivityEmailRegistBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_email_regsit is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFEEDBACK: {
          if ("layout/activity_feedback_0".equals(tag)) {
            return new ActivityFeedbackBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_feedback is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFEEDBACKAPPLET: {
          if ("layout/activity_feedback_applet_0".equals(tag)) {
            return new FeedBackAppletBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_feedback_applet is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFEEDBACKCOMBINEHINT: {
          if ("layout/activity_feedback_combine_hint_0".equals(tag)) {
            return new FeedBackCombineHintBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_feedback_combine_hint is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFEEDBACKSUBMIT: {
          if ("layout/activity_feedback_submit_0".equals(tag)) {
            return new FeedBackBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_feedback_submit is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFEEDBACKSUBMITSUCCESS: {
          if ("layout/activity_feedback_submit_success_0".equals(tag)) {
            return new FeedBackSubmitSuccessBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_feedback_submit_success is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFEEDBACKTYPELIST: {
          if ("layout/activity_feedback_type_list_0".equals(tag)) {
            return new ActivityFeedbackTypeListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_feedback_type_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYGAMELIST: {
          if ("layout/activity_game_list_0".equals(tag)) {
            return new GamesListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_game_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYINFO: {
          if ("layout/activity_info_0".equals(tag)) {
            return new ControlPanelBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_info is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLANGUAGE: {
          if ("layout/activity_language_0".equals(tag)) {
            return new ActivityLanguageBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_language is invalid. Received: " + tag);
        }
        // Binding class names don't always share the layout's stem: activity_login is bound with
        // SettingsRowBinding, so the class built for a layout has to be read from its case rather
        // than inferred from the layout name.
        case  LAYOUT_ACTIVITYLOGIN: {
          if ("layout/activity_login_0".equals(tag)) {
            return new SettingsRowBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLOGINBIND: {
          if ("layout/activity_login_bind_0".equals(tag)) {
            return new FrameContainerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login_bind is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLOGINPRE: {
          if ("layout/activity_login_pre_0".equals(tag)) {
            return new LoginPreBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login_pre is invalid. Received: " + tag);
        }
        // Full trace: R.layout.activity_main is stored under 19 in INTERNAL_LAYOUT_ID_LOOKUP, 19
        // selects this case, the tag layout/activity_main_0 passes, and ActivityMainBinding is
        // returned; the same tag in sKeys maps back to R.layout.activity_main.
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMEDIAVIEWER: {
          if ("layout/activity_media_viewer_0".equals(tag)) {
            return new MediaViewerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_media_viewer is invalid. Received: " + tag);
        }
        // The _v2 is part of the layout's name; the tag still ends with its own _0 suffix, giving
        // activity_mini_program_v2_0.
        case  LAYOUT_ACTIVITYMINIPROGRAMV2: {
          if ("layout/activity_mini_program_v2_0".equals(tag)) {
            return new ActivityMiniBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_mini_program_v2 is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMODIFYNICKNAME: {
          if ("layout/activity_modify_nickname_0".equals(tag)) {
            return new ActivityNicknameBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_modify_nickname is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMORELIST: {
          if ("layout/activity_more_list_0".equals(tag)) {
            return new ActivityMoreListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_more_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPAY: {
          if ("layout/activity_pay_0".equals(tag)) {
            return new PayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pay is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYRANKLIST: {
          if ("layout/activity_rank_list_0".equals(tag)) {
            return new ActivityRankBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_rank_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSEARCH: {
          if ("layout/activity_search_0".equals(tag)) {
            return new ActivitySearchBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_search is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETAVATAR: {
          if ("layout/activity_set_avatar_0".equals(tag)) {
            return new AvatarHeaderBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_set_avatar is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTING: {
          if ("layout/activity_setting_0".equals(tag)) {
            return new ActivitySettingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_setting is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSTART: {
          if ("layout/activity_start_0".equals(tag)) {
            return new ItemCardBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_start is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTESTSCREEN: {
          if ("layout/activity_test_screen_0".equals(tag)) {
            return new TitleListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_test_screen is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYWEB: {
          if ("layout/activity_web_0".equals(tag)) {
            return new ActivityUrlWebBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_web is invalid. Received: " + tag);
        }
        // Dialog cases start here and use the same tag rule, with the dialog_ prefix kept in the
        // tag.
        case  LAYOUT_DIALOGAGREEMENT: {
          if ("layout/dialog_agreement_0".equals(tag)) {
            return new DialogAgreementBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_agreement is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGAPPCUSTOM: {
          if ("layout/dialog_app_custom_0".equals(tag)) {
            return new AppDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_app_custom is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGAPPPOPUP: {
          if ("layout/dialog_app_popup_0".equals(tag)) {
            return new PopupBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_app_popup is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGAPPSHARE: {
          if ("layout/dialog_app_share_0".equals(tag)) {
            return new DialogAppShareBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_app_share is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGAPPUPDATE: {
          if ("layout/dialog_app_update_0".equals(tag)) {
            return new DialogAppUpdateBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_app_update is invalid. Received: " + tag);
        }
        // As with the mini program layout, _v2 belongs to the name, so the expected tag is
        // dialog_app_update_v2_0; the tag layout/dialog_app_update_0 belongs to case 36 and would
        // throw here.
        case  LAYOUT_DIALOGAPPUPDATEV2: {
          if ("layout/dialog_app_update_v2_0".equals(tag)) {
            return new AppUpdateDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_app_update_v2 is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGBOTTOMAPPSHARE: {
          if ("layout/dialog_bottom_app_share_0".equals(tag)) {
            return new DialogBottomAppShareBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_bottom_app_share is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGBOTTOMMENU: {
          if ("layout/dialog_bottom_menu_0".equals(tag)) {
            return new GridPanelContentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_bottom_menu is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGBOTTOMMOREGOODS: {
          if ("layout/dialog_bottom_more_goods_0".equals(tag)) {
            return new DialogBottomMoreGoodsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_bottom_more_goods is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGBOTTOMSHEET: {
          if ("layout/dialog_bottom_sheet_0".equals(tag)) {
            return new DialogBottomSheetBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_bottom_sheet is invalid. Received: " + tag);
        }
        // The 2 is part of the layout name, apart from the _0 suffix. Because the case is chosen
        // by layout id before any tag is read, a view from this layout that carries the tag
        // dialog_bottom_sheet_0 of case 41 throws here instead of being bound as that other
        // layout.
        case  LAYOUT_DIALOGBOTTOMSHEET2: {
          if ("layout/dialog_bottom_sheet2_0".equals(tag)) {
            return new HomeContentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_bottom_sheet2 is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGGAMEDESKTOP: {
          if ("layout/dialog_game_desktop_0".equals(tag)) {
            return new DialogGameDesktopBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_game_desktop is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGGAMELOADTIMEOUT: {
          if ("layout/dialog_game_load_timeout_0".equals(tag)) {
            return new DialogGameLoadTimeoutBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_game_load_timeout is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGGAMETIP: {
          if ("layout/dialog_game_tip_0".equals(tag)) {
            return new DialogGameTipBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_game_tip is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGLOGIN: {
          if ("layout/dialog_login_0".equals(tag)) {
            return new LoginDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_login is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGLOGINOLD: {
          if ("layout/dialog_login_old_0".equals(tag)) {
            return new DialogLoginOldBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_login_old is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGMINIMOREMENU: {
          if ("layout/dialog_mini_more_menu_0".equals(tag)) {
            return new DialogMiniMoreMenuBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_mini_more_menu is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGRECOM: {
          if ("layout/dialog_recom_0".equals(tag)) {
            return new DialogRecommendBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_recom is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGRECOMLAND: {
          if ("layout/dialog_recom_land_0".equals(tag)) {
            return new RecommendBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_recom_land is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGRECOMLOW: {
          if ("layout/dialog_recom_low_0".equals(tag)) {
            return new GameDetailBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_recom_low is invalid. Received: " + tag);
        }
        // Fragment cases, 52 to 59, follow the same rule with the fragment_ prefix kept in the
        // tag.
        case  LAYOUT_FRAGMENTCATE: {
          if ("layout/fragment_cate_0".equals(tag)) {
            return new CategoryListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_cate is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCATEALL: {
          if ("layout/fragment_cate_all_0".equals(tag)) {
            return new RefreshListContentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_cate_all is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCATEMINI: {
          if ("layout/fragment_cate_mini_0".equals(tag)) {
            return new LoadingListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_cate_mini is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCLASS: {
          if ("layout/fragment_class_0".equals(tag)) {
            return new FragmentClassBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_class is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOME: {
          if ("layout/fragment_home_0".equals(tag)) {
            return new FragmentHomeBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMINE: {
          if ("layout/fragment_mine_0".equals(tag)) {
            return new FragmentMineBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_mine is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSPECIAL: {
          if ("layout/fragment_special_0".equals(tag)) {
            return new FragmentSpecialBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_special is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVIDEO: {
          if ("layout/fragment_video_0".equals(tag)) {
            return new FragmentVideoBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_video is invalid. Received: " + tag);
        }
        // Item cases, 60 to 97. Each call builds a new binding object and nothing is cached per
        // view or per layout, so binding the same view twice yields two distinct bindings.
        case  LAYOUT_ITEMAPPLETFEEDBACKIMG: {
          if ("layout/item_applet_feedback_img_0".equals(tag)) {
            return new FeedBackImgItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_applet_feedback_img is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMBANNERGAME: {
          if ("layout/item_banner_game_0".equals(tag)) {
            return new BannerGameItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_banner_game is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCATELIST: {
          if ("layout/item_cate_list_0".equals(tag)) {
            return new ItemCateListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_cate_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCLASSGAME: {
          if ("layout/item_class_game_0".equals(tag)) {
            return new ClassContentItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_class_game is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCLASSTITLE: {
          if ("layout/item_class_title_0".equals(tag)) {
            return new CategoryItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_class_title is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMDETAILIMG: {
          if ("layout/item_detail_img_0".equals(tag)) {
            return new ShapeImageContentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_detail_img is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMDETAILLABEL: {
          if ("layout/item_detail_label_0".equals(tag)) {
            return new ItemLabelBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_detail_label is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDBACKIMG: {
          if ("layout/item_feedback_img_0".equals(tag)) {
            return new RoundedAvatarItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feedback_img is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDBACKTYPELIST: {
          if ("layout/item_feedback_type_list_0".equals(tag)) {
            return new FeedBackTypeItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feedback_type_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMGAMELIST: {
          if ("layout/item_game_list_0".equals(tag)) {
            return new GameListItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_game_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHISTORY: {
          if ("layout/item_history_0".equals(tag)) {
            return new ItemHistoryBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_history is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHISTORYLIST: {
          if ("layout/item_history_list_0".equals(tag)) {
            return new HistoryItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_history_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHISTORYLOGINPRE: {
          if ("layout/item_history_login_pre_0".equals(tag)) {
            return new HistoryLoginItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_history_login_pre is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMECATE: {
          if ("layout/item_home_cate_0".equals(tag)) {
            return new HomeCate2ItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_cate is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEGAMESBANNER: {
          if ("layout/item_home_games_banner_0".equals(tag)) {
            return new ItemHomeGamesBannerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_games_banner is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEGRIDLISTGAMES: {
          if ("layout/item_home_grid_list_games_0".equals(tag)) {
            return new ItemHomeGridListGamesBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_grid_list_games is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEHORIZONTAL: {
          if ("layout/item_home_horizontal_0".equals(tag)) {
            return new ItemHomeHorizontalBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_horizontal is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEHORIZONTALITEM: {
          if ("layout/item_home_horizontal_item_0".equals(tag)) {
            return new RatioCardBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_horizontal_item is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEICON: {
          if ("layout/item_home_icon_0".equals(tag)) {
            return new ItemHomeIconBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_icon is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMELIST: {
          if ("layout/item_home_list_0".equals(tag)) {
            return new CardListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMELISTGAMES: {
          if ("layout/item_home_list_games_0".equals(tag)) {
            return new ItemHomeListGamesBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_list_games is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEMINE: {
          if ("layout/item_home_mine_0".equals(tag)) {
            return new ItemHomeMineBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_mine is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEMINEGAMES: {
          if ("layout/item_home_mine_games_0".equals(tag)) {
            return new HomeMineItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_mine_games is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEMINI: {
          if ("layout/item_home_mini_0".equals(tag)) {
            return new ItemHomeMiniBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_mini is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMERANK: {
          if ("layout/item_home_rank_0".equals(tag)) {
            return new ItemHomeRankBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_rank is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMESMALLHORIZONTAL: {
          if ("layout/item_home_small_horizontal_0".equals(tag)) {
            return new ItemHomeSmallHorizontalBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_small_horizontal is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMETRANSVERSE: {
          if ("layout/item_home_transverse_0".equals(tag)) {
            return new ItemHomeTransverseBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_transverse is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMETRANSVERSEGAMES: {
          if ("layout/item_home_transverse_games_0".equals(tag)) {
            return new HomeTransverseItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_transverse_games is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMETRANSVERSEMINI: {
          if ("layout/item_home_transverse_mini_0".equals(tag)) {
            return new ItemHomeTransverseMiniBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_transverse_mini is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMETRANSVERSEMINIITEM: {
          if ("layout/item_home_transverse_mini_item_0".equals(tag)) {
            return new HomeTransverseMiniItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_transverse_mini_item is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEVERTICAL: {
          if ("layout/item_home_vertical_0".equals(tag)) {
            return new CardListItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_vertical is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOTLIST: {
          if ("layout/item_hot_list_0".equals(tag)) {
            return new ItemHotListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_hot_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMEDIAVIEWER: {
          if ("layout/item_media_viewer_0".equals(tag)) {
            return new ImageCardBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_media_viewer is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMENULIST: {
          if ("layout/item_menu_list_0".equals(tag)) {
            return new ItemMenuListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_menu_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMORELIST: {
          if ("layout/item_more_list_0".equals(tag)) {
            return new ItemMoreListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_more_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMOREMENUNORMAL: {
          if ("layout/item_more_menu_normal_0".equals(tag)) {
            return new MenuItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_more_menu_normal is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPEMULAGAME: {
          if ("layout/item_pemula_game_0".equals(tag)) {
            return new PemulaGameItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pemula_game is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSEARCHHOT: {
          if ("layout/item_search_hot_0".equals(tag)) {
            return new HotItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_search_hot is invalid. Received: " + tag);
        }
        // This layout's file name itself starts with layout_, so the tag reads
        // layout/layout_miniprogram_dialog_0: the layout/ folder prefix followed by the name's own
        // layout_ prefix.
        case  LAYOUT_LAYOUTMINIPROGRAMDIALOG: {
          if ("layout/layout_miniprogram_dialog_0".equals(tag)) {
            return new GameMenuBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_miniprogram_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWLOADING: {
          if ("layout/view_loading_0".equals(tag)) {
            return new ViewLoadingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_loading is invalid. Received: " + tag);
        }
        // Last of the 100 cases. A layout added to INTERNAL_LAYOUT_ID_LOOKUP without a case here
        // would fall out of the switch and reach the null below instead of throwing.
        case  LAYOUT_VIEWTITLE: {
          if ("layout/view_title_0".equals(tag)) {
            return new ViewTitleBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_title is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids missing from INTERNAL_LAYOUT_ID_LOOKUP, including 0 and negative ids;
    // null tells the caller this mapper has no binding for that layout.
    return null;
  }

  /**
   * Overload for a layout inflated into several root views. It returns null for a null or empty
   * array and for ids not in INTERNAL_LAYOUT_ID_LOOKUP. For a known layout it checks only that the
   * first view carries a tag, throwing if not, and then also returns null; none of the switch
   * cases above is repeated in this overload.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // Guards the views[0] read below: an empty array would otherwise throw
    // ArrayIndexOutOfBoundsException, and a null one NullPointerException.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same lookup as in the single-view overload; 0 again means the layout isn't listed here.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first root's tag is examined; the other elements of views are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // Every path through this overload that doesn't throw ends here with null, whatever the
    // layout.
    return null;
  }

  /**
   * Reverse of the tag check: turns a root tag such as layout/view_title_0 into
   * R.layout.view_title. Returns 0 for null and for any tag not in sKeys, so 0 is the not-found
   * result here just as in INTERNAL_LAYOUT_ID_LOOKUP.
   */
  @Override
  public int getLayoutId(String tag) {
    // Returning before the map is touched means a null tag never causes InnerLayoutIdLookup to
    // load. HashMap would accept a null key, but none is stored, so the answer would be 0 either
    // way.
    if (tag == null) {
      return 0;
    }
    // The first read of sKeys initializes InnerLayoutIdLookup and runs its static block, so the
    // 100 string keys are built only if a tag is ever looked up. The JVM runs that initializer
    // once, and other threads wait for it to finish before reading sKeys.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The Integer is checked before unboxing, since unboxing the null of a missed lookup would
    // throw NullPointerException. Example: get("layout/unknown_0") is null, so 0 is returned.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Name of a BR id. BR is written by the build from the layouts' variables, so its fields are
   * read here rather than listed. Null for an id that BR doesn't hold.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // Scans every public field of BR, declared or inherited, on each call with no caching, so the
    // cost grows with the number of BR fields. getFields returns fields in no specified order, so
    // if two fields held the same int the name returned could be either one.
    for (Field field : BR.class.getFields()) {
      // The try sits inside the loop, yet the catch ends the whole method, so one unreadable field
      // stops the scan rather than being skipped.
      try {
        // getInt(null) reads a static field; the receiver is ignored for static fields. Example: a
        // field holding 3 matches localId 3 and its name is returned.
        if (field.getInt(null) == localId) {
          return field.getName();
        }
      } catch (IllegalAccessException e) {
        // This null is the same result as an id that no field holds, so a caller can't tell the
        // two cases apart.
        return null;
      }
    }
    // No public field of BR holds localId.
    return null;
  }

  /**
   * Holder for the tag-to-layout map used only by getLayoutId. Keeping the map in its own nested
   * class delays building it until getLayoutId first reads sKeys, instead of when
   * DataBinderMapperImpl itself is initialized. It is abstract and has only static members, so no
   * instance of it is ever made.
   */
  private abstract static class InnerLayoutIdLookup {
    /**
     * Keys are the exact root tags that getDataBinder checks; values are R.layout ids, not LAYOUT_
     * numbers, because getLayoutId answers with resource ids. Filled once in the static block
     * below and only read afterwards.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(100);

    static {
      // The 100 keys here mirror the 100 tag literals in getDataBinder one to one; a tag changed
      // in one place but not the other would make getLayoutId and getDataBinder disagree about a
      // layout. Example: layout/activity_ad_0 maps to R.layout.activity_ad, which
      // INTERNAL_LAYOUT_ID_LOOKUP turns into 1, whose case checks for the same tag.
      sKeys.put("layout/activity_ad_0", R.layout.activity_ad);
      sKeys.put("layout/activity_bind_email_0", R.layout.activity_bind_email);
      sKeys.put("layout/activity_cate_list_0", R.layout.activity_cate_list);
      sKeys.put("layout/activity_deep_link_0", R.layout.activity_deep_link);
      sKeys.put("layout/activity_email_login_0", R.layout.activity_email_login);
      sKeys.put("layout/activity_email_regsit_0", R.layout.activity_email_regsit);
      sKeys.put("layout/activity_feedback_0", R.layout.activity_feedback);
      sKeys.put("layout/activity_feedback_applet_0", R.layout.activity_feedback_applet);
      sKeys.put("layout/activity_feedback_combine_hint_0", R.layout.activity_feedback_combine_hint);
      sKeys.put("layout/activity_feedback_submit_0", R.layout.activity_feedback_submit);
      sKeys.put("layout/activity_feedback_submit_success_0", R.layout.activity_feedback_submit_success);
      sKeys.put("layout/activity_feedback_type_list_0", R.layout.activity_feedback_type_list);
      sKeys.put("layout/activity_game_list_0", R.layout.activity_game_list);
      sKeys.put("layout/activity_info_0", R.layout.activity_info);
      sKeys.put("layout/activity_language_0", R.layout.activity_language);
      sKeys.put("layout/activity_login_0", R.layout.activity_login);
      sKeys.put("layout/activity_login_bind_0", R.layout.activity_login_bind);
      sKeys.put("layout/activity_login_pre_0", R.layout.activity_login_pre);
      sKeys.put("layout/activity_main_0", R.layout.activity_main);
      sKeys.put("layout/activity_media_viewer_0", R.layout.activity_media_viewer);
      sKeys.put("layout/activity_mini_program_v2_0", R.layout.activity_mini_program_v2);
      sKeys.put("layout/activity_modify_nickname_0", R.layout.activity_modify_nickname);
      sKeys.put("layout/activity_more_list_0", R.layout.activity_more_list);
      sKeys.put("layout/activity_pay_0", R.layout.activity_pay);
      sKeys.put("layout/activity_rank_list_0", R.layout.activity_rank_list);
      sKeys.put("layout/activity_search_0", R.layout.activity_search);
      sKeys.put("layout/activity_set_avatar_0", R.layout.activity_set_avatar);
      sKeys.put("layout/activity_setting_0", R.layout.activity_setting);
      sKeys.put("layout/activity_start_0", R.layout.activity_start);
      sKeys.put("layout/activity_test_screen_0", R.layout.activity_test_screen);
      sKeys.put("layout/activity_web_0", R.layout.activity_web);
      sKeys.put("layout/dialog_agreement_0", R.layout.dialog_agreement);
      sKeys.put("layout/dialog_app_custom_0", R.layout.dialog_app_custom);
      sKeys.put("layout/dialog_app_popup_0", R.layout.dialog_app_popup);
      sKeys.put("layout/dialog_app_share_0", R.layout.dialog_app_share);
      sKeys.put("layout/dialog_app_update_0", R.layout.dialog_app_update);
      sKeys.put("layout/dialog_app_update_v2_0", R.layout.dialog_app_update_v2);
      sKeys.put("layout/dialog_bottom_app_share_0", R.layout.dialog_bottom_app_share);
      sKeys.put("layout/dialog_bottom_menu_0", R.layout.dialog_bottom_menu);
      sKeys.put("layout/dialog_bottom_more_goods_0", R.layout.dialog_bottom_more_goods);
      sKeys.put("layout/dialog_bottom_sheet_0", R.layout.dialog_bottom_sheet);
      sKeys.put("layout/dialog_bottom_sheet2_0", R.layout.dialog_bottom_sheet2);
      sKeys.put("layout/dialog_game_desktop_0", R.layout.dialog_game_desktop);
      sKeys.put("layout/dialog_game_load_timeout_0", R.layout.dialog_game_load_timeout);
      sKeys.put("layout/dialog_game_tip_0", R.layout.dialog_game_tip);
      sKeys.put("layout/dialog_login_0", R.layout.dialog_login);
      sKeys.put("layout/dialog_login_old_0", R.layout.dialog_login_old);
      sKeys.put("layout/dialog_mini_more_menu_0", R.layout.dialog_mini_more_menu);
      sKeys.put("layout/dialog_recom_0", R.layout.dialog_recom);
      sKeys.put("layout/dialog_recom_land_0", R.layout.dialog_recom_land);
      sKeys.put("layout/dialog_recom_low_0", R.layout.dialog_recom_low);
      sKeys.put("layout/fragment_cate_0", R.layout.fragment_cate);
      sKeys.put("layout/fragment_cate_all_0", R.layout.fragment_cate_all);
      sKeys.put("layout/fragment_cate_mini_0", R.layout.fragment_cate_mini);
      sKeys.put("layout/fragment_class_0", R.layout.fragment_class);
      sKeys.put("layout/fragment_home_0", R.layout.fragment_home);
      sKeys.put("layout/fragment_mine_0", R.layout.fragment_mine);
      sKeys.put("layout/fragment_special_0", R.layout.fragment_special);
      sKeys.put("layout/fragment_video_0", R.layout.fragment_video);
      sKeys.put("layout/item_applet_feedback_img_0", R.layout.item_applet_feedback_img);
      sKeys.put("layout/item_banner_game_0", R.layout.item_banner_game);
      sKeys.put("layout/item_cate_list_0", R.layout.item_cate_list);
      sKeys.put("layout/item_class_game_0", R.layout.item_class_game);
      sKeys.put("layout/item_class_title_0", R.layout.item_class_title);
      sKeys.put("layout/item_detail_img_0", R.layout.item_detail_img);
      sKeys.put("layout/item_detail_label_0", R.layout.item_detail_label);
      sKeys.put("layout/item_feedback_img_0", R.layout.item_feedback_img);
      sKeys.put("layout/item_feedback_type_list_0", R.layout.item_feedback_type_list);
      sKeys.put("layout/item_game_list_0", R.layout.item_game_list);
      sKeys.put("layout/item_history_0", R.layout.item_history);
      sKeys.put("layout/item_history_list_0", R.layout.item_history_list);
      sKeys.put("layout/item_history_login_pre_0", R.layout.item_history_login_pre);
      sKeys.put("layout/item_home_cate_0", R.layout.item_home_cate);
      sKeys.put("layout/item_home_games_banner_0", R.layout.item_home_games_banner);
      sKeys.put("layout/item_home_grid_list_games_0", R.layout.item_home_grid_list_games);
      sKeys.put("layout/item_home_horizontal_0", R.layout.item_home_horizontal);
      sKeys.put("layout/item_home_horizontal_item_0", R.layout.item_home_horizontal_item);
      sKeys.put("layout/item_home_icon_0", R.layout.item_home_icon);
      sKeys.put("layout/item_home_list_0", R.layout.item_home_list);
      sKeys.put("layout/item_home_list_games_0", R.layout.item_home_list_games);
      sKeys.put("layout/item_home_mine_0", R.layout.item_home_mine);
      sKeys.put("layout/item_home_mine_games_0", R.layout.item_home_mine_games);
      sKeys.put("layout/item_home_mini_0", R.layout.item_home_mini);
      sKeys.put("layout/item_home_rank_0", R.layout.item_home_rank);
      sKeys.put("layout/item_home_small_horizontal_0", R.layout.item_home_small_horizontal);
      sKeys.put("layout/item_home_transverse_0", R.layout.item_home_transverse);
      sKeys.put("layout/item_home_transverse_games_0", R.layout.item_home_transverse_games);
      sKeys.put("layout/item_home_transverse_mini_0", R.layout.item_home_transverse_mini);
      sKeys.put("layout/item_home_transverse_mini_item_0", R.layout.item_home_transverse_mini_item);
      sKeys.put("layout/item_home_vertical_0", R.layout.item_home_vertical);
      sKeys.put("layout/item_hot_list_0", R.layout.item_hot_list);
      sKeys.put("layout/item_media_viewer_0", R.layout.item_media_viewer);
      sKeys.put("layout/item_menu_list_0", R.layout.item_menu_list);
      sKeys.put("layout/item_more_list_0", R.layout.item_more_list);
      sKeys.put("layout/item_more_menu_normal_0", R.layout.item_more_menu_normal);
      sKeys.put("layout/item_pemula_game_0", R.layout.item_pemula_game);
      sKeys.put("layout/item_search_hot_0", R.layout.item_search_hot);
      sKeys.put("layout/layout_miniprogram_dialog_0", R.layout.layout_miniprogram_dialog);
      sKeys.put("layout/view_loading_0", R.layout.view_loading);
      // Last entry. The list follows the same alphabetical order as the LAYOUT_ constants and the
      // other static block, so a missing or extra layout shows up when the three lists are
      // compared side by side.
      sKeys.put("layout/view_title_0", R.layout.view_title);
    }
  }
}
