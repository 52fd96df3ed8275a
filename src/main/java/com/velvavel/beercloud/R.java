package com.velvavel.beercloud;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int empty_text=0x7f060003;
        public static final int title_background=0x7f060000;
        public static final int title_separator=0x7f060002;
        public static final int title_text=0x7f060001;
    }
    public static final class dimen {
        public static final int text_size_medium=0x7f070001;
        public static final int title_height=0x7f070000;
    }
    public static final class drawable {
        public static final int amber_ale=0x7f020000;
        public static final int amber_lager=0x7f020001;
        public static final int barley_wine=0x7f020002;
        public static final int beans=0x7f020003;
        public static final int beef=0x7f020004;
        public static final int belgian_ale=0x7f020005;
        public static final int belgian_dark_ale=0x7f020006;
        public static final int bg_my_cloud=0x7f020007;
        public static final int bock=0x7f020008;
        public static final int bread=0x7f020009;
        public static final int brown_ale=0x7f02000a;
        public static final int btn_beer_lists_default=0x7f02000b;
        public static final int btn_beer_lists_focused=0x7f02000c;
        public static final int btn_beer_lists_pressed=0x7f02000d;
        public static final int btn_bg_beer_lists=0x7f02000e;
        public static final int btn_bg_favorite_beers=0x7f02000f;
        public static final int btn_bg_favorite_brewers=0x7f020010;
        public static final int btn_bg_favorite_places=0x7f020011;
        public static final int btn_bg_group_events=0x7f020012;
        public static final int btn_bg_pressed=0x7f020013;
        public static final int btn_bg_selected=0x7f020014;
        public static final int btn_bg_tasting_notes=0x7f020015;
        public static final int btn_fav=0x7f020016;
        public static final int btn_favorite_beers_default=0x7f020017;
        public static final int btn_favorite_beers_focused=0x7f020018;
        public static final int btn_favorite_beers_pressed=0x7f020019;
        public static final int btn_favorite_brewers_default=0x7f02001a;
        public static final int btn_favorite_brewers_focused=0x7f02001b;
        public static final int btn_favorite_brewers_pressed=0x7f02001c;
        public static final int btn_favorite_places_default=0x7f02001d;
        public static final int btn_favorite_places_focused=0x7f02001e;
        public static final int btn_favorite_places_pressed=0x7f02001f;
        public static final int btn_group_events_default=0x7f020020;
        public static final int btn_group_events_focused=0x7f020021;
        public static final int btn_group_events_pressed=0x7f020022;
        public static final int btn_heart_off_focused=0x7f020023;
        public static final int btn_heart_off_nonfocused=0x7f020024;
        public static final int btn_heart_on_focused=0x7f020025;
        public static final int btn_heart_on_nonfocused=0x7f020026;
        public static final int btn_tasting_notes_default=0x7f020027;
        public static final int btn_tasting_notes_focused=0x7f020028;
        public static final int btn_tasting_notes_pressed=0x7f020029;
        public static final int cheese=0x7f02002a;
        public static final int chocolate=0x7f02002b;
        public static final int dairy=0x7f02002c;
        public static final int dark_lager=0x7f02002d;
        public static final int default_profile_picture=0x7f02002e;
        public static final int eggs=0x7f02002f;
        public static final int fish=0x7f020030;
        public static final int french_ale=0x7f020031;
        public static final int fruit=0x7f020032;
        public static final int fruit_beer=0x7f020033;
        public static final int game=0x7f020034;
        public static final int generic_glass_big=0x7f020035;
        public static final int generic_glass_small=0x7f020036;
        public static final int golden_ale=0x7f020037;
        public static final int golden_lager=0x7f020038;
        public static final int grain=0x7f020039;
        public static final int velvavel_icon=0x7f02003a;
        public static final int hybrid_beer=0x7f02003b;
        public static final int ic_launcher_beercloud=0x7f02003c;
        public static final int ic_maps_indicator_current_position=0x7f02003d;
        public static final int ic_menu_dish=0x7f02003e;
        public static final int ic_menu_main_ingredient=0x7f02003f;
        public static final int ic_menu_search=0x7f020040;
        public static final int ic_tab_mycloud=0x7f020041;
        public static final int ic_tab_mycloud_selected=0x7f020042;
        public static final int ic_tab_mycloud_unselected=0x7f020043;
        public static final int ic_tab_search=0x7f020044;
        public static final int ic_tab_search_selected=0x7f020045;
        public static final int ic_tab_search_unselected=0x7f020046;
        public static final int ic_tab_sommelier=0x7f020047;
        public static final int ic_tab_sommelier_selected=0x7f020048;
        public static final int ic_tab_sommelier_unselected=0x7f020049;
        public static final int ic_title_home=0x7f02004a;
        public static final int ic_title_home_alt=0x7f02004b;
        public static final int ic_title_home_default=0x7f02004c;
        public static final int ic_title_home_light=0x7f02004d;
        public static final int ic_title_search=0x7f02004e;
        public static final int ic_title_search_alt=0x7f02004f;
        public static final int ic_title_search_default=0x7f020050;
        public static final int ic_title_search_light=0x7f020051;
        public static final int icon=0x7f020052;
        public static final int india_pale_ale=0x7f020053;
        public static final int irish_ale=0x7f020054;
        public static final int juice_fruit_juice=0x7f020055;
        public static final int lamb=0x7f020056;
        public static final int minitab=0x7f020057;
        public static final int minitab_default=0x7f020058;
        public static final int minitab_pressed=0x7f020059;
        public static final int minitab_selected=0x7f02005a;
        public static final int minitab_unselected=0x7f02005b;
        public static final int nuts=0x7f02005c;
        public static final int pale_ale=0x7f02005d;
        public static final int pasta=0x7f02005e;
        public static final int pork=0x7f02005f;
        public static final int porter=0x7f020060;
        public static final int poultry=0x7f020061;
        public static final int rye_beer=0x7f020062;
        public static final int scottish_ale=0x7f020063;
        public static final int seafood=0x7f020064;
        public static final int smoke_beer=0x7f020065;
        public static final int sour_ale=0x7f020066;
        public static final int specialty_beer=0x7f020067;
        public static final int stout=0x7f020068;
        public static final int tempura=0x7f020069;
        public static final int title_button=0x7f02006a;
        public static final int veal=0x7f02006b;
        public static final int vegetables=0x7f02006c;
        public static final int wheat_beer=0x7f02006d;
        public static final int wheat_dunkle=0x7f02006e;
        public static final int witbier=0x7f02006f;
        public static final int wood_aged_ale=0x7f020070;
    }
    public static final class id {
        public static final int beer_list_body=0x7f080043;
        public static final int branddes=0x7f080045;
        public static final int brandifo=0x7f080044;
        public static final int btn_brewed_by=0x7f08001c;
        public static final int btn_fav=0x7f080004;
        public static final int btn_fav_beers=0x7f08002f;
        public static final int btn_fav_brewers=0x7f08002e;
        public static final int btn_fav_places=0x7f080030;
        public static final int btn_finder=0x7f080019;
        public static final int btn_group_events=0x7f080033;
        public static final int btn_my_lists=0x7f080031;
        public static final int btn_my_tasting_notes=0x7f080032;
        public static final int btn_view_notes=0x7f080018;
        public static final int common_footer_or_header=0x7f080034;
        public static final int search_icon=0x7f080035;
        public static final int text=0x7f080036;
        public static final int h1=0x7f080038;
        public static final int h2=0x7f080039;
        public static final int h3=0x7f08003d;
        public static final int right_top=0x7f08003b;
        public static final int unit=0x7f08003a;
        public static final int text1=0x7f08003e;
        public static final int text2=0x7f08003f;
        public static final int text4=0x7f080040;
        public static final int text3=0x7f080041;
        public static final int icon=0x7f080042;
        public static final int event_body=0x7f08004a;
        public static final int event_end_time=0x7f080048;
        public static final int event_retailer=0x7f080049;
        public static final int event_start_time=0x7f080047;
        public static final int event_type=0x7f080046;
        public static final int retailer_address=0x7f080050;
        public static final int retailer_email=0x7f08004e;
        public static final int retailer_phone=0x7f08004d;
        public static final int retailer_type=0x7f08004c;
        public static final int retailer_website=0x7f08004f;
        public static final int tab_label=0x7f08004b;
        public static final int title_container=0x7f080000;
        public static final int title_text=0x7f080001;
        public static final int tasting_note_title=0x7f080002;
        public static final int dialog_discard_confirm=0x7f080003;
        public static final int fan_text=0x7f080005;
        public static final int fav_num=0x7f080006;
        public static final int node_list=0x7f080007;
        public static final int menu_home=0x7f080009;
        public static final int menu_share=0x7f08000a;
        public static final int node_title=0x7f08000b;
        public static final int tab_beer_list_summary=0x7f08000c;
        public static final int tab_brand_summary=0x7f08000d;
        public static final int tab_event_summary=0x7f08000e;
        public static final int login_dialog=0x7f08000f;
        public static final int login_msg=0x7f080010;
        public static final int login_username=0x7f080011;
        public static final int login_password=0x7f080012;
        public static final int node_list_1=0x7f080013;
        public static final int tasting_note_body=0x7f080014;
        public static final int tasting_note_confirm=0x7f080015;
        public static final int tasting_note_cancel=0x7f080016;
        public static final int node_icon=0x7f080017;
        public static final int product_image=0x7f08001a;
        public static final int description=0x7f08001b;
        public static final int tab_retailer_summary=0x7f08001d;
        public static final int tab_search=0x7f08001e;
        public static final int search_box=0x7f08001f;
        public static final int search_brewer=0x7f080020;
        public static final int search_beer=0x7f080021;
        public static final int search_barcode=0x7f080022;
        public static final int text_barcode_search=0x7f080023;
        public static final int voice_search=0x7f080024;
        public static final int text_voice_search=0x7f080025;
        public static final int search_nearby=0x7f080026;
        public static final int cur_loc=0x7f080028;
        public static final int loc_area=0x7f080027;
        public static final int featured_products_text=0x7f080029;
        public static final int tab_sommelier=0x7f08002a;
        public static final int featured_products=0x7f080008;
        public static final int tab_profile=0x7f08002b;
        public static final int profile_picture=0x7f08002c;
        public static final int user_name=0x7f08002d;
        public static final int flag_num=0x7f08003c;
        public static final int missingproductinfosubmissionform=0x7f080037;
        public static final int tasting_subject=0x7f080051;
        public static final int tasting_comment=0x7f080052;
        public static final int tasting_timestamp=0x7f080053;
        public static final int tasting_name=0x7f080054;
        public static final int write=0x7f080055;
    }
    public static final class layout {
        public static final int activity_beerlist=0x7f030000;
        public static final int activity_brand=0x7f030001;
        public static final int activity_event=0x7f030002;
        public static final int activity_login=0x7f030003;
        public static final int activity_nearby=0x7f030004;
        public static final int activity_nodes_list=0x7f030005;
        public static final int activity_note_edit=0x7f030006;
        public static final int activity_product=0x7f030007;
        public static final int activity_retailer=0x7f030008;
        public static final int beercloud=0x7f030009;
        public static final int common_header_or_footer=0x7f03000a;
        public static final int items_list=0x7f03000b;
        public static final int list_item_1=0x7f03000c;
        public static final int loading=0x7f03000d;
        public static final int main=0x7f03000e;
        public static final int missingproductinfosubmissionform=0x7f03000f;
        public static final int nodes_list=0x7f030010;
        public static final int nodes_list_one_line=0x7f030011;
        public static final int nodes_list_three_lines=0x7f030012;
        public static final int retailers_list=0x7f030013;
        public static final int sommelier_row=0x7f030014;
        public static final int sommelier_row_1=0x7f030015;
        public static final int tab_beer_list_summary=0x7f030016;
        public static final int tab_brand_summary=0x7f030017;
        public static final int tab_event_summary=0x7f030018;
        public static final int tab_indicator=0x7f030019;
        public static final int tab_retailer_summary=0x7f03001a;
        public static final int tasting_notes_row=0x7f03001b;
        public static final int title_bar=0x7f03001c;
    }
    public static final class menu {
        public static final int simple_menu=0x7f0a0000;
        public static final int tasting_notes=0x7f0a0001;
    }
    public static final class raw {
        public static final int sommelier_dishes_table=0x7f040000;
        public static final int sommelier_ingredients_table=0x7f040001;
        public static final int sommelier_sommelier_table=0x7f040002;
        public static final int sommelier_styles_table=0x7f040003;
    }
    public static final class string {
        public static final int ALGORITHM=0x7f050006;
        public static final int API_KEY=0x7f050004;
        public static final int BEER_LIST_FIELDS=0x7f05000c;
        public static final int BRAND_FIELDS=0x7f050009;
        public static final int DOMAIN=0x7f050005;
        public static final int EVENT_FIELDS=0x7f05000b;
        public static final int MISSING_PRODUCT_SUBMISSION_FORM_URL=0x7f05000d;
        public static final int MISSING_PRODUCT_SUBMISSION_RESPONSE_URL=0x7f05000e;
        public static final int PRODUCT_FIELDS=0x7f050008;
        public static final int RETAILER_FIELDS=0x7f05000a;
        public static final int SERVER=0x7f050003;
        public static final int SESSION_LIFETIME=0x7f050007;
        public static final int TAG_GALLERY=0x7f050012;
        public static final int TAG_SIMPLESEARCH=0x7f050011;
        public static final int app_name=0x7f050001;
        public static final int beer_list_products=0x7f050025;
        public static final int beer_list_summary=0x7f050024;
        public static final int brand_products_list=0x7f050027;
        public static final int brand_summary=0x7f050026;
        public static final int btn_account_info=0x7f05002a;
        public static final int description_home=0x7f050013;
        public static final int description_search=0x7f050014;
        public static final int empty_beer_lists=0x7f05001a;
        public static final int empty_beer_sold=0x7f05001d;
        public static final int empty_favorites=0x7f05001b;
        public static final int empty_group_events=0x7f05001c;
        public static final int empty_nearby=0x7f05001f;
        public static final int empty_tasting_notes_for_beer=0x7f05001e;
        public static final int empty_tasting_notes_for_user=0x7f050019;
        public static final int event_featured_brands=0x7f050023;
        public static final int event_summary=0x7f050022;
        public static final int hello=0x7f050000;
        public static final int nearby_brands=0x7f050028;
        public static final int nearby_retailers=0x7f050029;
        public static final int note_body_hint=0x7f050016;
        public static final int note_discard_confirm=0x7f050018;
        public static final int note_discard_title=0x7f050017;
        public static final int note_title_hint=0x7f050015;
        public static final int retailer_beer_sold=0x7f050021;
        public static final int retailer_summary=0x7f050020;
        public static final int sharedpreferences_name=0x7f050002;
        public static final int tasting_note_cancel=0x7f050010;
        public static final int tasting_note_confirm=0x7f05000f;
    }
    public static final class style {
        public static final int EmptyList=0x7f090004;
        public static final int TitleBar=0x7f090000;
        public static final int TitleBarAction=0x7f090001;
        public static final int TitleBarSeparator=0x7f090002;
        public static final int TitleBarText=0x7f090003;
    }
    public static final class styleable {
        /** Attributes that can be used with a default_gallery.
         	<p>Includes the following attributes:</p>
         	<table>
         	<colgroup> <col width="25%" /> <col /> </colgroup>
         	<tr><th>Attribute</th><th>Description</th></tr>
         	<tr><td><code>{@link #default_gallery_android_galleryItemBackground com.velvavel.beercloud:android_galleryItemBackground}</code></td><td></td></tr>
         	</table>
         	@see #default_gallery_android_galleryItemBackground
           */
        public static final int[] default_gallery = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #default_gallery} array.


          <p>Must be a reference to another
             resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
             or to a theme attribute in the form
             "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".

          @attr android:galleryItemBackground
        */
        public static final int default_gallery_android_galleryItemBackground = 0;
    };
}
