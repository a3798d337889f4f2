package com.selvatix.mobile.market.dir;

/**
 * 文件目录
 *
 */
public class Dir {

	/**
	 * Each tagged constant's value is both the key DirManager.getPath expects and, while
	 * DirTag.path is empty, the relative folder. Type 0 goes under the app files dir; any other
	 * type goes under the external selvatix folder.
	 */
	@DirTag(type = 0)
	public static final String	CACHE_DATA	= "/cache/servers";
	@DirTag(type = 0)
	public static final String	CACHE_IMG	= "/cache/img";
	@DirTag(type = 0)
	public static final String	CONTROLLER	= "/controller";
	@DirTag(type = 0)
	public static final String	CONTROLLER_KEY	= "/datas/controller";
	/**
	 * The only folder created on external storage.
	 */
	@DirTag(type = 1)
	public static final String	DOWNLOADS	= "/downloads";
	@DirTag(type = 0)
	public static final String	GAMEFILTER	= "/gamefilter";
	@DirTag(type = 0)
	public static final String	SEARCH_HISTORY	= "/searchHistory";
	@DirTag(type = 0)
	public static final String	SMB	= "/ipcache";
	@DirTag(type = 0)
	public static final String	UPDATE	= "/update";

	/**
	 * 文件夹绝对地址
	 */
	private String				absolutePath;

	/**
	 * 文件夹类型, 1 表示缓存到SDcard中, 0 表示缓存到内部一个文件夹中,默认
	 */
	private int					type;

	// --------------------------------------------------------------------------------------------------

	/**
	 * 文件夹名
	 */
	private String				name;
	/**
	 * 路径, 全路径使用 "/" 分隔
	 */
	private String				path;

	/**
	 * Stays null until DirManager.init has created the folder.
	 */
	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
