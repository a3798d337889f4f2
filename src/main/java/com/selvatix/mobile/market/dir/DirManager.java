/*
 * Singleton that turns the DirTag-annotated String constants of Dir into real folders and maps
 * each constant's value to an absolute path. init must run first: it reads Dir's fields through
 * reflection and builds one Dir record per tagged field. It then creates each folder under the app
 * files dir for type 0, or under the external selvatix folder for any other type. getPath then
 * looks up the stored absolute path by the constant's value.
 */
package com.selvatix.mobile.market.dir;

import android.content.Context;
import android.text.TextUtils;

import com.selvatix.core.utils.MobileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 文件管理单例
 *
 */
public class DirManager {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null, but the instance
	 * holds no directories until init runs.
	 */
	private static DirManager	INSTANCE		= new DirManager();

	/**
	 * 所有文件夹
	 */
	private HashMap<String, Dir> mDirs;

	// --------------------------------------------------------------------------------------------------
	/**
	 * 外部文件路径
	 */
	private String				mExternalPath;
	/**
	 * 内部文件路径
	 */
	private String				mInternalPath;
	private Context				mContext;

	private DirManager() {
	}

	public static DirManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 通过文件夹名称获取绝对路径
	 */
	public String getPath(String name) {
		// Before init, or when getFilesDir returned null, mDirs is null and every lookup yields
		// null.
		if (mDirs != null) {
			Dir dir = mDirs.get(name);
			if (dir != null)
				return dir.getAbsolutePath();
		}
		return null;
	}

	/**
	 * 初始化 扫描 {@link Dir} 类中的变量，并在系统中建立对应的文件目录
	 */
	public void init(Context context) {
		this.mContext = context;
		// 初始化外部文件路径
		String root = MobileUtils.getExternalMemoryPath(context);
		mExternalPath = new StringBuilder(String.valueOf(root)).append("/selvatix/").toString();
		// 初始化内部文件路径
		File f = mContext.getFilesDir();
		if (f != null) {
			mInternalPath = f.getAbsolutePath();
			// 初始化文件夹容器
			mDirs = new HashMap<String, Dir>();
			// 设置文件夹
			Field[] fs = Dir.class.getDeclaredFields();
			if (fs != null) {
				for (Field i : fs) {
					try {
						i.setAccessible(true);
						boolean flag = i.isAnnotationPresent(DirTag.class);
						if (flag) {
							DirTag mTag = i.getAnnotation(DirTag.class);
							String path = mTag.path();
							// get(null) works only because the tagged fields are static; untagged
							// instance fields such as absolutePath fail the annotation check and
							// are never read.
							String name = (String) i.get(null);
							int type = mTag.type();
							if (TextUtils.isEmpty(path))
								path = name;
							Dir dir = new Dir();
							dir.setName(name);
							dir.setPath(path);
							dir.setType(type);
							// The map is keyed by the constant's value, for example
							// "/cache/servers", so callers pass Dir.CACHE_DATA rather than a field
							// name.
							mDirs.put(name, dir);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// 在系统中创建对应的目录, 类型 0 为内部存储, 其余为外部存储
			for (Dir i : mDirs.values()) {
				// Example: CACHE_DATA has type 0, so it becomes filesDir + "/" + "/cache/servers"
				// + "/", and File.getAbsolutePath collapses this to filesDir/cache/servers.
				// DOWNLOADS has type 1, so it lands under the external root plus
				// /selvatix/downloads.
				String path = i.getType() == 0 ? mInternalPath : mExternalPath;
				File f2 = new File(new StringBuilder(path).append("/").append(i.getPath())
						.append("/").toString());
				f2.mkdirs();
				// The path is recorded whatever mkdirs returns, so it is stored even when the
				// folder could not be created.
				i.setAbsolutePath(f2.getAbsolutePath());
			}
		}
	}
}
