/*
 * Builds the HTTP endpoint URLs for the store API. Every method but the last joins API_DOMAIN,
 * SERVER_SWITCH and a script name, reading both fields on each call. Because both are public and
 * non-final, reassigning them redirects every URL built afterwards.
 */
package com.selvatix.mobile.market.http;

/**
 * <p>Description: HTTP API 地址管理类</p>
 */
public class ApiUrl {
	
	/**域名**/
	public static String API_DOMAIN = "http://api.gamestore.example";
	/**
	 * Path prefix placed between the domain and each script name; for example, API_GAMES() yields
	 * API_DOMAIN followed by /moapi/games.php.
	 */
	public static String SERVER_SWITCH = "/moapi";
	//首页幻灯片
	public static String API_INDEX_AD(){
		return API_DOMAIN +SERVER_SWITCH +"/game_ad.php";
	}
	//首页热门游戏
	public static String API_HOME_HOTGAME(){
		return API_DOMAIN +SERVER_SWITCH +"/home_hotgame.php";
	}
	//精选中游戏分类
	public static String API_GAME_CATEGORY(){
		return API_DOMAIN +SERVER_SWITCH +"/game_category.php";
	}
	//游戏列表
	public static String API_GAMES(){
		return API_DOMAIN +SERVER_SWITCH +"/games.php";
	}
	//分类列表
	public static String API_CATEGORY_LIST(){
		return API_DOMAIN +SERVER_SWITCH +"/game_category_list.php";
	}
	
	//排行列表
	public static String API_GAME_RANK_LIST(){
		return API_DOMAIN +SERVER_SWITCH +"/game_rank_list.php";
	}
	//游戏列表更新
	public static String API_APPLIST_UPDATE(){
		return API_DOMAIN +SERVER_SWITCH + "/applist_update.php";
	}

	//获取app地址信息
	public static String API_GAMEDOWN(){
		return API_DOMAIN +SERVER_SWITCH + "/game_down.php";
	}
	
	//游戏搜索
	public static String API_GAMELISTSEARCH(){
		return API_DOMAIN +SERVER_SWITCH + "/game_list_select_key.php";
	}
	
	//搜索关键字推荐
	public static String API_SEARCHWORDRECOMMEND(){
		return API_DOMAIN +SERVER_SWITCH + "/search_word_recommend.php";
	}

    /**游戏详情-专辑合辑游戏列表**/
	public static String API_ALBUMGAMELIST(){
		return API_DOMAIN +SERVER_SWITCH + "/album_gamelist.php";
	}
    /**游戏详情-游戏详情**/
	public static String API_GAME_APP_DETAIL(){
		return API_DOMAIN +SERVER_SWITCH + "/game_app_detail.php";
	}
    /**游戏详情-与本游戏相似的游戏**/
	public static String API_DETAIL_MORE_GAME(){
		return API_DOMAIN +SERVER_SWITCH + "/more_gamelist.php";
	}
	/**获得游戏信息**/
	public static String API_GET_GAME_INFO(){
		// A fixed literal under a different prefix, so it ignores changes to API_DOMAIN and
		// SERVER_SWITCH.
		return "http://api.gamestore.example/sdkapi/tv_get_game_info.php";
	}

}
