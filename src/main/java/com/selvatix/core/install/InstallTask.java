/*
 * Installs a game package from a local path or an smb URL on a worker thread. installGpk checks
 * the signature of the installed app and prepares a temp directory. A plain .apk or .temp file
 * goes straight to the system installer. Otherwise it unpacks mainifest.dat and application.apk,
 * decrypts the manifest, extracts the data files under a base directory, and launches the
 * installer on the unpacked apk. Stages report to the InstallListener and check the stoped flag,
 * which stop() may set from another thread. run() maps the final code to a listener callback.
 */
package com.selvatix.core.install;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selvatix.core.install.domain.Mainifest;
import com.selvatix.core.install.utils.ParseUtils;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.security.Base;
import com.selvatix.core.security.SecurityUtils;
import com.selvatix.core.utils.IOUtils;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.core.utils.ShellHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.json.JSONException;

@SuppressLint("DefaultLocale")
public class InstallTask implements Runnable{
	private Context context;
	// gpk文件路径
	private String gpkPath;
	// package name
	private String packageName;
	/**
	 * Written by stop() on any thread and polled by the worker between stages.
	 */
	private AtomicBoolean stoped;
	/**
	 * Per-package scratch directory set by mkTempDir; every unzip stage depends on it, so
	 * mkTempDir must run first.
	 */
	private File tempFile;
	private InstallListener<ManagerBean> installListener;
	private boolean silent;
	private ManagerBean bean;
	/**
	 * Root that data may be extracted under; unzipDataPacket may replace it with the bean's base
	 * path or the external memory path.
	 */
	private String mBasePath;
	
	/**
	 * Last exception caught by installGpk, handed to onError.
	 */
	private Throwable ex;
	
	/**
	 * Means a stage finished and the next one should run; any other value is the final status.
	 */
	private static final int RESUME = -1;
	
	public InstallTask(Context context, ManagerBean bean, String gpkPath, String packageName , boolean silent){
		this.context = context;
		this.bean = bean;
		this.gpkPath = gpkPath;
		this.packageName = packageName;
		this.silent = silent;
		stoped = new AtomicBoolean(false);
	}
	
	/**
	 * unzipDataPacket and publish use this field, and run passes it to installGpk, so it must be
	 * set before the task runs.
	 */
	public void setInstallListener(InstallListener<ManagerBean> installListener){
		this.installListener = installListener;
	}
	
	public void setBasePath(String mBasePath){
		this.mBasePath = mBasePath;
	}
	
	public boolean isStoped(){
		return stoped.get();
	}
	
	/**
	 * Blocks only when both signatures are present and differ. An empty expected signature, one
	 * containing "exception" in any case, or no local signature lets the install continue.
	 */
	private boolean isEquallySignature(String signature , String packageName){
		boolean isFinish = true;
		if(!TextUtils.isEmpty(signature) && !signature.toLowerCase().contains("exception")){
			String localSignature = getSignatureMD5(packageName);
			if(!TextUtils.isEmpty(localSignature)){
				isFinish = signature.equals(localSignature);
			}
		}
		return isFinish;
	}

	/**
	 * MD5 of the first signing certificate's character form; returns "" when the package is not
	 * installed.
	 */
	private String getSignatureMD5(String packageName){
		PackageManager pm = context.getPackageManager();
		String md5 = "";
		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			md5 = SecurityUtils.getMd5(pInfo.signatures[0].toCharsString(), "UTF-8");
		} catch (PackageManager.NameNotFoundException e) {
		}
		return md5;
	}
	
	/**
	 * When the external memory path lies under /data/data/, uses <path>/downloads; otherwise
	 * <path>/selvatix/<own package>/gpk/. tempFile is a subdirectory named after the target
	 * package, and the parent directory is returned.
	 */
	@SuppressLint("SdCardPath")
	private File mkTempDir() {
		String tempDir;
		if (MobileUtils.getExternalMemoryPath(context).startsWith("/data/data/")) {
			tempDir = MobileUtils.getExternalMemoryPath(context) + "/downloads";
		} else {
			tempDir = MobileUtils.getExternalMemoryPath(context) + "/selvatix/"+context.getPackageName()+"/gpk/";
		}
		File file = new File(tempDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		tempFile = new File(file, packageName);
		if (!tempFile.exists()) {
			tempFile.mkdirs();
		}
		return file;
	}
	
	/**
	 * smb paths are checked through jcifs and others as local files; a malformed URL or
	 * SmbException propagates, and installGpk reports it as 1001.
	 */
	private boolean fileExists() throws MalformedURLException, SmbException {
		GameItem item = (GameItem) bean.getItem();
		String packageName = item.getPackagename();
		if (TextUtils.isEmpty(packageName)) {
			packageName = String.valueOf(System.currentTimeMillis());
		}
		if (gpkPath.startsWith("smb")) {
			SmbFile smb = new SmbFile(gpkPath);
			if (!smb.exists()) {
				return false;
			}
		} else {
			File target = new File(gpkPath);
			if (!target.exists()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Each extraction is followed by a stop check that deletes tempFile and returns 2000. The apk
	 * is written out as application.temp.
	 */
	private int unzipApkAndMainifest(){
		//解压mainifest
		ZipUtils.zipToFile(gpkPath,
				tempFile.getAbsolutePath(), "mainifest.dat", InstallTask.this);
		if(isStoped()){
			if(tempFile.exists()){
				IOUtils.deleteFile(tempFile);
			}
			return 2000;
		}
		//解压apk temp文件
		ZipUtils.zipToFile(gpkPath,
				tempFile.getAbsolutePath(), "application.apk", "application.temp", InstallTask.this);
		if(isStoped()){
			if(tempFile.exists()){
				IOUtils.deleteFile(tempFile);
			}
			return 2000;
		}
		return RESUME;
	}
	
	/**
	 * The file text goes through Base.decode, then SecurityUtils.decrypt, then is read as GBK and
	 * parsed as JSON.
	 */
	private Mainifest transMainifest() throws UnsupportedEncodingException, JSONException{
		String mainifestJson = IOUtils.readFile(tempFile.getAbsolutePath() + "/mainifest.dat");
		byte[] mainbyte = Base.decode(mainifestJson);
		mainbyte = SecurityUtils.decrypt(mainbyte);
		mainifestJson = new String(mainbyte, "gbk");
		return ParseUtils.jsonTransMainifest(mainifestJson);
	}
	
	/**
	 * Returns 0 if the listener vetoes, 2000 if stopped, 1019 if the data path leaves the base, or
	 * RESUME after handing the apk to onInstallApk.
	 */
	@SuppressLint("SdCardPath")
	private int unzipDataPacket(GameItem item,Mainifest mainifest){
		// apk temp path
		String apkPath = tempFile.getAbsolutePath() + "/" + "application.temp";
		// 通知业务层，gpk包属性已读取
		installListener.onLoadAttributes(bean,mainifest,apkPath);
		
		// A veto returns 0, which installGpk passes through and run() ignores, so no callback
		// fires.
		if (!installListener.continueProcess()) {
			return 0;
		}
		File apk = new File(apkPath);
		// Data bytes only, e.g. an unzip size of 500 MB with a 40 MB apk gives 460 MB as the
		// progress total.
		long realUnzipSize = item.getUnzipsize() - apk.length();
		bean.setSize(realUnzipSize);
		
		if(isStoped()){
			if(tempFile.exists()){
				IOUtils.deleteFile(tempFile);
			}
			return 2000;
		}
		
		// 通知后台业务层，验证成功，可以显示安装进度
		installListener.verifyComplete(bean);
		
		// 查询到数据存放路径
		String dataPath = mainifest.getCopyPath();
		// Normalises and cuts to the parent directory, e.g.
		// "\sdcard\Android\data\com.example.game\files" becomes
		// "/sdcard/Android/data/com.example.game". A path with no slash makes substring throw,
		// which installGpk reports as 1019.
		dataPath = dataPath.replace("\\", "/");
		if(isStoped()){
			if(tempFile.exists()){
				IOUtils.deleteFile(tempFile);
			}
			return 2000;
		}
		dataPath = dataPath.substring(0, dataPath.lastIndexOf("/"));
		boolean external = true;
		// Meta-data kyx_external equal to "no" marks the game internal-only; any failure reading
		// the archive leaves external true.
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
			Bundle data = pinfo.applicationInfo.metaData;
			if(data != null){
				String external_tag = data.getString("kyx_external");
				if(external_tag != null){
					if(external_tag.equals("no")){
						external = false;
					}
				}
			}
		} catch (Exception e) {
		} 
		try {
			if(!TextUtils.isEmpty(bean.getInstallBasePath())){
				mBasePath = bean.getInstallBasePath();
			}
		} catch (Throwable e) {}
		// An empty base path, or an internal-only game, falls back to the external memory path.
		if(TextUtils.isEmpty(mBasePath)){
			mBasePath = MobileUtils.getExternalMemoryPath(context) + "/";
		}else{
			if(!external){
				mBasePath = MobileUtils.getExternalMemoryPath(context) + "/";
			}
		}
		// "/sdcard/Android/obb/g" with base "/storage/x/" becomes "/storage/x//Android/obb/g"; the
		// doubled slash disappears in the canonical check below.
		if (dataPath.startsWith("/sdcard/")) {
			dataPath = dataPath.replace("/sdcard/", mBasePath + "/");
		}
		if(dataPath.startsWith("/mnt/sdcard/")){
			dataPath = dataPath.replace("/mnt/sdcard/", mBasePath + "/");
		}
		// Data is extracted only under the base; otherwise the temp files are removed and 1019 is
		// returned.
		if (!isWithinBase(mBasePath, dataPath)) {
			if(tempFile.exists()){
				IOUtils.deleteFile(tempFile);
			}
			return 1019;
		}
		// 通知后台业务层，数据存放路径
		installListener.onConfirmDataPath(dataPath, bean,mainifest.getPackageName());
		// 解压数据包到数据目录
		ZipUtils.zipToDirectory(gpkPath, dataPath,
				installListener, realUnzipSize, InstallTask.this);
		if(isStoped()){
			// 删除已解压的数据目录
			if(dataPath.toLowerCase().contains("/android/data") || dataPath.toLowerCase().contains("/android/obb")){
				File f = new File(dataPath + "/" + packageName);
				if(f != null && f.exists()){
					IOUtils.deleteFile(f);
				}
			}
			
			if(tempFile.exists()){
				IOUtils.deleteFile(tempFile);
			}
			return 2000;
		}
		
		// APK压缩包的复制安装
		try {
			// A failure here is only logged, and RESUME still leads on to the system install.
			installListener.onInstallApk(bean);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RESUME;
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks. The trailing separator keeps "/a/base2" from
	 * counting as inside "/a/base". An IOException counts as outside.
	 */
	private static boolean isWithinBase(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Results: 1014 signature, 1016 temp directory, 1001 missing file, 1017 unzip, 1018 manifest,
	 * 1019 data, 1006 installer launch, 1000 success, 2000 stopped, 0 vetoed.
	 */
	@SuppressLint("NewApi")
	public int installGpk(InstallListener<ManagerBean> installListener) {
		installListener.onPrepare(silent,bean);
		GameItem item = (GameItem) bean.getItem();
		
		try {
			// 签名验证
			if(!isEquallySignature(item.getSignature(), packageName)){
				return 1014;
			}
		} catch (Exception e) {
			this.ex = e;
			return 1014;
		}
		
		// GPK包的解压目录
		try {
			mkTempDir();
		} catch (Exception e) {
			this.ex = e;
			return 1016;
		}
		//验证文件是否存在
		try {
			if(!fileExists()){
				return 1001;
			}
		} catch (Exception e) {
			this.ex = e;
			return 1001;
		}
		
		// Skips unpacking. 1000 means the installer was launched, not that installation finished.
		if (gpkPath.endsWith(".apk") || gpkPath.endsWith(".temp")) {
			// 如果是APK直接安装
			return installApk(new File(gpkPath),installListener);
		}
		
		//解压
		try {
			int result = unzipApkAndMainifest();
			if(result != -1){
				return result;
			}
		} catch (Exception e) {
			this.ex = e;
			return 1017;
		}
		
		Mainifest mainifest = null;
		try {
			mainifest = transMainifest();
		} catch (Exception e) {
			this.ex = e;
			return 1018;
		}
		
		try {
			int result = unzipDataPacket(item, mainifest);
			if(-1 != result){
				return result;
			}
		} catch (Exception e) {
			this.ex = e;
			return 1019;
		}
		// 系统默认安装
		try {
			// After the installer starts, the temp directory is cleaned through
			// IOUtils.deleteFileNotApk, on both success and failure.
			install(tempFile, installListener,context);
			if (tempFile.exists()) {
				IOUtils.deleteFileNotApk(tempFile);
			}
			return 1000;
		} catch (Throwable e) {
			e.printStackTrace();
			this.ex = e;
			if (tempFile != null && tempFile.exists()) {
				IOUtils.deleteFileNotApk(tempFile);
			}
		}
		return 1006;
	}
	
	
	/**
	 * Checks entries in zip order, ignoring the apk, icon and manifest. The first one under
	 * android/obb or android/data, with backslashes normalised and compared case-insensitively,
	 * picks "/obb/<pkg>/" or "/data/<pkg>/"; one listed package name maps to its own fixed
	 * directory. Returns "" when nothing matches or on any error.
	 */
	public static final String getRealDataPath(String gpkPath,String packagename) throws Throwable{
		ZipFile target = null;
		try {
			target = new ZipFile(gpkPath);
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) target.entries();
			while(entries.hasMoreElements()){
				String name = entries.nextElement().getName();
				name = name.replace("\\", "/");
				if(name.equals("application.apk") || name.equals("icon.png") || name.equals("mainifest.dat")){
					continue;
				}
				name = name.toLowerCase();
				if(name.startsWith("android/obb")){
					return "/obb/" + packagename + "/";
				}
				if(name.startsWith("android/data")){
					return name.contains("com.glu.android.gwallet")?"/data/com.glu.android.gwallet/":"/data/"+packagename+"/";
				}
				
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (target != null) {
				try {
					target.close();
				} catch (IOException e) {
				}
			}
		}
		return "";
	}

	/**
	 * Only sets the flag; work stops at the next check, inside ZipUtils or between stages.
	 */
	public void stop(){
		stoped.set(true);
	}

	
	private void install(File targetFile, InstallListener<ManagerBean> managerListener, Context context){
		File file = new File(targetFile.getAbsolutePath() + "/"+ "application.temp");
		defaultInstall(managerListener, file, context);
	}
	
	private int installApk(File file,
			InstallListener<ManagerBean> managerListener) {
			defaultInstall(managerListener, file ,context);
			return 1000;
	}
	
	/**
	 * 启动系统安装界面；apk位于应用私有目录时先放开目录权限
	 * @param managerListener
	 * @param file
	 */
	private void defaultInstall(InstallListener<ManagerBean> managerListener, File file, Context context) {
		String path = file.getAbsolutePath();
		// Files under the app's data path trigger a recursive chmod 755 of <data path>/selvatix/;
		// a shell failure is logged and the installer is launched anyway.
		if (path.contains(MobileUtils.getApplicationDataPath(context))) {
			try {
				ShellHelper.exec("chmod -R 755 "+  MobileUtils.getApplicationDataPath(context) +"/selvatix/");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		managerListener.onLaunchSystemInstall(bean);
		Intent install = new Intent();
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setAction(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		Log.i("kyx_tv", "" + file);
		context.startActivity(install);
	}
	
	// ------------------ listener -----------------------------
	public void publish(long currentSize, long length, long unzipSize, long waitSize) {
		// Forwards extraction progress to the listener field along with this task's bean.
		installListener.onProgress(currentSize, length, unzipSize, waitSize, bean);
	}
	
	@Override
	public void run() {
		// 1000 goes to onSuccess, 2000 to onCancel, and any other nonzero code to onError with the
		// saved exception.
		int status = installGpk(installListener);
		if (status != 0) {
			if(status == 1000){
				installListener.onSuccess(bean, silent);
			}else if(status == 2000){
				installListener.onCancel(bean);
			}else{
				installListener.onError(status, ex , bean);
			}
		}
	}
}
