/*
 * Extracts zip archives to disk and sums their entry sizes, reading local files through
 * commons-compress and, in one zipToFile overload, an SMB source through jcifs. For installs,
 * calcuteDataSize gives the byte total that zipToDirectory then reports progress against through
 * InstallTask.publish, while InstallTask.isStoped lets a caller halt extraction between chunks.
 * zip, the SMB zipToFile and zipToDirectory pass each target through isInsideDirectory before
 * writing. zip, the SMB zipToFile, calcuteDataSize and getCrcValue only print their errors, while
 * the two InstallTask extractors rethrow them as RuntimeException.
 */
package com.selvatix.core.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import jcifs.smb.SmbFileInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * 包的解压缩管理
 * */
public class  ZipSmbUtils
{

	/***********************************************************


	解压的文件列表</br>
	解压出来的目标文件夹</br>
	 ***********************************************************/
	public static void zip(String sZipPathFile, String sDestPath) {

		// Reads the archive sequentially with ZipArchiveInputStream, so entries come in stored
		// order; any exception is printed and swallowed, leaving the caller no failure signal.
		ZipArchiveInputStream zins = null;
		FileInputStream fins = null;
		try{
			fins=new FileInputStream(sZipPathFile);
			zins = new ZipArchiveInputStream(fins) ;  
			ZipArchiveEntry ze=null;
			byte[] ch=new byte[2048];
			int readByte;

			while((ze=zins.getNextZipEntry())!=null){
				File zfile=new File(sDestPath+"//"+ze.getName());
				// An entry whose canonical path leaves sDestPath, for example "../x", is skipped
				// and extraction continues with the next entry.
				if(!isInsideDirectory(sDestPath, zfile)){
					continue;
				}
				File fpath=new File(zfile.getParentFile().getPath());
				if(ze.isDirectory()){
					if(!zfile.exists())
						zfile.mkdirs();
				}else{
					if(!fpath.exists())
						fpath.mkdirs();
					FileOutputStream fouts=new FileOutputStream(zfile,false);
					try {
						// zins.read returns only the current entry's bytes and -1 at its end, so
						// each loop fills exactly one output file.
						while((readByte=zins.read(ch))!=-1){
							fouts.write(ch,0,readByte);
						}
					} finally {
						fouts.close();
					}
				}
			}
		}catch (Exception e) {

			e.printStackTrace();
		}finally {
			try {
				if (zins != null) {
					zins.close();
				}
				if(fins!=null)
					fins.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}



	}

	/***********************************************************

	解压的文件列表</br>
	解压出来的目标文件夹</br>
	 ***********************************************************/
	public static void zipToFile(String sZipPathFile, String sDestPath,String fileName) {  

		ZipArchiveInputStream zins = null;
		FileOutputStream out=null;
		SmbFileInputStream smbFileInputStream=null;
		try{
			// sZipPathFile is read as an SMB location; entries are scanned in order until a name
			// equals fileName exactly.
			smbFileInputStream = new SmbFileInputStream(sZipPathFile);
			zins = new ZipArchiveInputStream(smbFileInputStream) ;
			ZipArchiveEntry ze = null;  
			int readByte;  
			byte[] buff = new byte[1024 * 4];  
			while ((ze = zins.getNextZipEntry()) != null) {  
				if (ze.getName().equals(fileName)) {  
					File file = new File(sDestPath + "//" + ze.getName());  
					// Only one entry is wanted, so a match outside sDestPath ends the search
					// instead of skipping.
					if (!isInsideDirectory(sDestPath, file)) {
						break;
					}
					File path = new File(file.getParent() + "/");  
					if (!path.exists()) {  
						path.mkdirs();  
					}  
					out = new FileOutputStream(file,false);  
					// 读取和写入信息  
					while ((readByte = zins.read(buff)) != -1) {  
						out.write(buff, 0, readByte);  
					}  
					// Stops after the first match, so later entries with the same name are
					// ignored.
					break;  
				}  
			}  
		}
		catch(Throwable e){
			e.printStackTrace();
		}finally {  
			if(out != null){  
				try {  
					out.close();  
				} catch (Throwable e) {  

					e.printStackTrace();  
				}  
			}  
			if(zins != null){  
				try {  
					zins.close();  
				} catch (Throwable e) {  
					e.printStackTrace();  
				}  
			}  
		}  
	}  
	/***********************************************************

	解压的文件列表</br>
	解压出来的目标文件夹</br>
	 ***********************************************************/
	public static void zipToFile(String sZipPathFile, String sDestPath,String entryName,InstallTask iTask){
		// Writes the entry under its own name inside sDestPath.
		zipToFile(sZipPathFile,sDestPath,entryName,entryName,iTask);
	}
	
	/***********************************************************

	解压的文件列表</br>
	解压出来的目标文件夹</br>
	 ***********************************************************/
	public static void zipToFile(String sZipPathFile, String sDestPath,String entryName, String fileName,InstallTask iTask) {  

		ZipFile  zf= null;
		FileOutputStream out=null;
		InputStream is=null;
		try{
			zf = new ZipFile(sZipPathFile);
			ZipArchiveEntry ze = zf.getEntry(entryName) ;  
			is=zf.getInputStream(ze);

			byte[] buff = new byte[2048];
			int readByte;
			// fileName lets the output name differ from entryName; an existing file is truncated.
			File file = new File(sDestPath + "//" + fileName);  
			File path = new File(file.getParentFile().getAbsolutePath());  

			if (!path.exists()) {  
				path.mkdirs();  
			}  
			out = new FileOutputStream(file,false);  
			// 读取和写入信息  
			while ((readByte = is.read(buff)) != -1) {  
				// A stop request leaves a partly written file and the method returns normally
				// without throwing.
				if(iTask.isStoped()){
					break;
				}
				out.write(buff, 0, readByte);  
			}  

		}
		catch(Throwable e){
			e.printStackTrace();
			// Wrapping lets the caller's task see the failure; the finally block still closes out,
			// is and zf in that order.
			throw new RuntimeException(e);
		}finally {  
			if(out != null){  
				try {  
					out.close();  
				} catch (Throwable e) {  
					e.printStackTrace();  
				}  
			}  
			if(is != null){  
				try {  
					is.close();  
				} catch (Throwable e) {  
					e.printStackTrace();  
				}  
			}  
			if(zf != null){  
				try {  
					zf.close();  
				} catch (Throwable e) {  
					e.printStackTrace();  
				}  
			}  
		}  
	}  

	/**
	 * 计算数据大小
	 * */

	public static long calcuteDataSize(String sZipPathFile){
		// Sums declared uncompressed sizes of non-directory entries, leaving out application.apk,
		// icon.png and mainifest.dat after turning backslashes into slashes. Example: a.obb of 300
		// bytes plus application.apk of 50 bytes gives 300. On a read error the sum so far is
		// returned, 0 if the archive cannot be opened.
		long totalSize=0;
		ZipFile zf=null;
		try{
			zf=new ZipFile(sZipPathFile);
			ZipArchiveEntry ze=null;
			Enumeration<? extends ZipArchiveEntry> arch=zf.getEntries();
			while(arch.hasMoreElements()){
				ze=arch.nextElement();
				if(ze!=null)
				{
					String emres=ze.getName().replace("\\", "/");
					if(!emres.equals("application.apk")&&!emres.equals("icon.png")&&!emres.equals("mainifest.dat")&& !ze.isDirectory()){
						totalSize+=ze.getSize();
					}
				}
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}finally{
			ZipFile.closeQuietly(zf);
		}
		return totalSize;
	}

	/**
	 * 解压数据到目录，并定时发布进度
	 * */
	public static  void zipToDirectory(String sZipPathFile, String sDestPath,InstallListener installListener,long totalSize, InstallTask iTask){
		FileInputStream fins=null;
		ZipFile zf=null;
		try{
			long lastProgressUpdateTime =0L;
			// lastProgressUpdateTime starts at 0, so the first chunk written publishes at once.
			zf=new ZipFile(sZipPathFile,"UTF-8");
			ZipArchiveEntry ze=null;
			FileOutputStream fouts=null;
			InputStream ins=null;
			Enumeration<ZipArchiveEntry> arch=zf.getEntries();
			byte[] ch=new byte[2048];
			int readByte;
			long progressTotle=0;
			long postfixByte=0;
			long zeSize=0;
			while(arch.hasMoreElements()){
				// Stop is checked before each entry and again between chunks; files already
				// written stay on disk.
				if(iTask.isStoped()){
					break;
				}
				ze=arch.nextElement();

				if(ze!=null){

					String emres=ze.getName().replace("\\", "/");

					File zfile=new File(sDestPath+"//"+emres);

					if(!isInsideDirectory(sDestPath, zfile)){
						continue;
					}

					// Metadata entries, plus md5.dat and any name containing DS_Store, are not
					// extracted and never add to progressTotle.
					if(!emres.equals("application.apk")&&!emres.contains("DS_Store")&&!emres.equals("icon.png")&&!emres.equals("mainifest.dat")&&!emres.equals("md5.dat")){
						File fpath=new File(zfile.getParentFile().getPath());
						if(ze.isDirectory()){
							if(!zfile.exists())
								zfile.mkdirs();
						}else{
							if(!fpath.exists())
								fpath.mkdirs();
							
							if(zfile.getParentFile()!=null){
								if(!zfile.getParentFile().exists()){
									zfile.getParentFile().mkdirs();
								}
							}
							
							fouts=null;
							zeSize=0;
							// postfixByte is this entry's declared size and zeSize its bytes
							// written so far, so publish gets an overall pair and a per-entry
							// pair.
							postfixByte=ze.getSize();
							ins=null;
							try {
								fouts=new FileOutputStream(zfile,false);
								ins=zf.getInputStream(ze);
								while((readByte=ins.read(ch))!=-1){
									if(iTask.isStoped()){
										break;
									}
									fouts.write(ch,0,readByte);
									zeSize+=readByte;
									progressTotle+=readByte;
									// Publishes at most once per 1500 ms; chunks at 0, 800 and
									// 1600 ms after a publish send only at 1600, so the final
									// bytes may go unreported.
									if(System.currentTimeMillis()-lastProgressUpdateTime >1500){
										iTask.publish(progressTotle,totalSize,postfixByte,zeSize);
										lastProgressUpdateTime = System.currentTimeMillis();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								// Rethrowing after the inner finally closes the streams lets the
								// outer catch wrap it.
								throw e;
							}finally {
								if(ins!=null){
									try {
										ins.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if(fouts!=null){
									try {
										fouts.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}else{
					// A null element ends extraction early.
					break;
				}
			}
		}catch (Throwable e) {
			e.printStackTrace();
			// Errors are rethrown as RuntimeException.
			throw  new RuntimeException(e);
		}finally{
			ZipFile.closeQuietly(zf);
			if(fins!=null){
				try {
					fins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Compares canonical paths, resolving "..", and appends a separator so "/data/app2" does not
	 * match "/data/app"; the destination itself counts as inside. getCanonicalPath can throw
	 * IOException, which callers' catch blocks handle.
	 */
	private static boolean isInsideDirectory(String sDestPath, File target) throws IOException {
		String basePath = new File(sDestPath + "//").getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Returns the CRC-32 stored in the archive for entry key, not one computed from its data; 0
	 * means the entry is missing or the file failed to open.
	 */
	public static long getCrcValue(String filePath,String key){
		long crc=0;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(filePath);
			ZipArchiveEntry entry=zipFile.getEntry(key);
			if(entry!=null)
				crc=entry.getCrc();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ZipFile.closeQuietly(zipFile);
		}

		return crc;
	}

}
