/*
 * Extracts entries from ZIP archives into local directories and computes the byte totals used for
 * install progress. Local paths are opened with Commons Compress ZipFile, which reads the central
 * directory and gives random access by entry name. Paths starting with "smb" are read through a
 * jcifs SmbFileInputStream wrapped in ZipArchiveInputStream, so entries can only be reached by
 * scanning forward. zipToDirectory and its SMB variant skip a fixed set of bookkeeping entries,
 * which are the same names the size methods leave out. The methods that take an InstallTask poll
 * task.isStoped() between buffer writes and rethrow failures as RuntimeException, while zip, the
 * three-argument zipToFile, the size methods and getCrcValue only print them.
 */
package com.selvatix.core.install;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.HashMap;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Has only static methods and no fields, so calls share no state and each opens and closes its own
 * streams.
 */
public class ZipUtils {
	/**
	 * Unpacks every entry of the local archive into sDestPath by streaming local headers in order,
	 * overwriting existing files. Entries that resolve outside sDestPath are skipped. Any error
	 * ends the loop and is only printed, so files already extracted stay in place.
	 */
	public static void zip(String sZipPathFile,String sDestPath){
		FileInputStream ins = null;//过滤输入流
		ZipArchiveInputStream zin = null;//过滤输入流
		try{
			ins = new FileInputStream(sZipPathFile);
			zin = new ZipArchiveInputStream(ins);  
		    ZipArchiveEntry entry = null;  
		    File file = null;  
		    int len = 0;  
		    // A 2 KB buffer is reused for every entry.
		    byte[] ch = new byte[ 2048 ];  
		    // getNextZipEntry returns null after the last entry; in between, zin.read returns only
		    // the current entry's bytes and gives -1 at its end.
		    while((entry = zin.getNextZipEntry()) != null){
		    	// java.io.File collapses the doubled separator, so entry "a/b.txt" maps to
		    	// sDestPath/a/b.txt.
		    	file = new File(sDestPath+"//"+entry.getName());
		    	// An entry such as "../x" under /data/d canonicalizes to /data/x and is skipped,
		    	// not written.
		    	if(!isInsideDir(sDestPath, file)){
		    		continue;
		    	}
		    	File fpath = new File(file.getParentFile().getPath());
		    	if(entry.isDirectory()){
		    	    if(!file.exists()){
		    	        file.mkdirs();
		    	    }
		    	}else{
		    	    //如果指定文件的目录不存在,则创建之. 
		    	    if(!fpath.exists()){
		    	        fpath.mkdirs();
		    	    }
		    	    // false truncates any existing file instead of appending.
		    	    FileOutputStream fout = new FileOutputStream(file, false);
		    	    try {
		    	        while( (len=zin.read(ch)) != -1){
		    	            fout.write(ch, 0, len);  
		    	        }
		    	    } finally {
		    	        fout.close();
		    	    }
		    	}
		    }
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
	        // Closes the archive stream first, then the underlying file stream.
	        try {
	            if (zin != null)
	            	zin.close();
	            if(ins != null)
	            	ins.close();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
		}
	}

    /**
     * 将ZIP文档中指定的文件解压出来
     */
	public static void zipToFile(String sZipPathFile,String sDestPath,String fileName) {
		// Extracts one named entry using ZipFile's random access and writes it under sDestPath
		// with its in-archive path. If the entry is missing, getEntry returns null and the later
		// ze.getName() throws; that exception is caught and printed, so nothing is written.
		BufferedInputStream ins = null;
		BufferedOutputStream fouts = null;
		ZipFile zf = null;
		try {
            byte[] ch = new byte[1024 * 8];
            zf = new ZipFile(sZipPathFile);
            ZipArchiveEntry ze = zf.getEntry(fileName);
            ins = new BufferedInputStream(zf.getInputStream(ze));
            // The entry's directories are kept, e.g. "data/a.bin" goes to sDestPath/data/a.bin.
            File zfile = new File(sDestPath+"//"+ze.getName());
            if(!isInsideDir(sDestPath, zfile)){
            	return;
            }
            File fpath = new File(zfile.getParentFile().getAbsolutePath());
            //如果指定文件的目录不存在,则创建之.
            if(!fpath.exists()){
            	fpath.mkdirs();
            }
            // The parent was created just above, because FileOutputStream fails if the directory
            // is missing.
            fouts = new BufferedOutputStream(new FileOutputStream(zfile, false));
            int len = 0;
            while ((len=ins.read(ch)) != -1){
                fouts.write(ch, 0, len);
            }
        }catch(Throwable e){
            e.printStackTrace();
        }finally{
            // Each resource is closed in its own try, so a failure closing one does not skip the
            // others. The output is closed first so its buffered bytes are flushed.
            try {
            	if(fouts != null)
            		fouts.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
            	if(ins != null)
            		ins.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
            	if(zf != null)
            		zf.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
	}

	/**
     * 将ZIP文档中指定的文件解压出来
     */
	public static void zipToFile(String sZipPathFile,String sDestPath,String entryName,InstallTask task) {
		// Uses entryName as the output name too; the five-argument overload also routes "smb"
		// paths to the streaming variant.
		zipToFile(sZipPathFile, sDestPath, entryName, entryName,task);
	}
	/**
     * 将ZIP文档中指定的文件解压出来
     */
	public static void smbZipToFile(String sZipPathFile,String sDestPath,String entryName,String fileName,InstallTask task) {
		// Reads an "smb" archive forward through its local headers until entryName and copies that
		// entry to sDestPath/fileName, so the output name may differ from the archive name. A 1 MB
		// buffer keeps the number of network reads low.
		BufferedOutputStream fouts = null;
		ZipArchiveInputStream zin = null;//过滤输入流
		try {
            byte[] ch = new byte[1024 * 1024];
            zin = new ZipArchiveInputStream(new BufferedInputStream(new SmbFileInputStream(sZipPathFile)));
            ZipArchiveEntry entry = zin.getNextZipEntry();
            // Entries are visited in stream order, so reaching a late entry means reading through
            // all earlier entry data.
            while(entry != null){
		    	String name = entry.getName();
		    	if(name.equals(entryName)){
		    		break;
		    	}
		    	entry = zin.getNextZipEntry();
		    }
            File zfile = new File(sDestPath+"//"+fileName);
            // The trailing slash is dropped by File, so this is simply the parent directory.
            File fpath = new File(zfile.getParent()+"/");
            //如果指定文件的目录不存在,则创建之.
            if(!fpath.exists()){
            	fpath.mkdirs();
            }
            fouts = new BufferedOutputStream(new FileOutputStream(zfile, false));
            int len = 0;
            // The stop flag is checked only after a write, so a stopped task still copies up to
            // one buffer before the loop ends.
            do {
                len = zin.read(ch);
                if (len == -1) {
                    break;
                }
                fouts.write(ch, 0, len);
            } while (!task.isStoped());
        }catch(Throwable e){
            e.printStackTrace();
            // Rethrown after printing so the caller learns the copy failed instead of getting a
            // partial file silently.
            throw new RuntimeException(e);
        }finally{
            try {
            	if(fouts != null)
            		fouts.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
            	if(zin != null)
            		zin.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
	}
    /**
     * 将ZIP文档中指定的文件解压出来 
     */
	public static void zipToFile(String sZipPathFile,String sDestPath,String entryName,String fileName,InstallTask task) {
		// Extracts entryName to sDestPath/fileName, with the output name allowed to differ from
		// the entry name.
		BufferedInputStream ins = null;
		BufferedOutputStream fouts = null;
		ZipFile zf = null;
		try {
			// ZipFile needs a local file, so "smb" paths go to the streaming variant. The early
			// return leaves all three resources null for the finally block.
			if(sZipPathFile.startsWith("smb")){
				smbZipToFile(sZipPathFile,sDestPath,entryName,fileName,task);
				return;
			}
            byte[] ch = new byte[1024 * 1024];
            zf = new ZipFile(sZipPathFile);
            ZipArchiveEntry ze = zf.getEntry(entryName);
            ins = new BufferedInputStream(zf.getInputStream(ze));
            File zfile = new File(sDestPath+"//"+fileName);
            File fpath = new File(zfile.getParentFile().getAbsolutePath());
            //如果指定文件的目录不存在,则创建之.
            if(!fpath.exists()){
            	fpath.mkdirs();
            }
            fouts = new BufferedOutputStream(new FileOutputStream(zfile, false));
            int len = 0;
            // The copy ends at the end of the entry or when the task reports stopped, which leaves
            // a partially written file.
            while ((len=ins.read(ch)) != -1 && !task.isStoped() && !task.isStoped()){
                fouts.write(ch, 0, len);
            }
        }catch(Throwable e){
            e.printStackTrace();
            // Wrapping in RuntimeException lets callers without throws clauses see the failure.
            throw new RuntimeException(e);
        }finally{
            try {
            	if(fouts != null)
            		fouts.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
            	if(ins != null)
            		ins.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
            	if(zf != null)
            		zf.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
     * 计算数据文件真实大小
     */
	public static long calcuteDataSize(String sZipPathFile,String copyPath) {
		// Sums the uncompressed sizes of the data entries, leaving out application.apk, icon.png,
		// mainifest.dat and directories. For example, application.apk at 5,000,000 bytes, icon.png
		// at 20,000 bytes and data/a.obb at 300,000,000 bytes give 300,000,000. If the archive
		// can't be opened, the result is 0.
		ZipFile zf = null;
		long length = 0;
		try {
		    if(!sZipPathFile.startsWith("smb")){
		    	zf = new ZipFile(sZipPathFile);
		    	Enumeration<ZipArchiveEntry> e = zf.getEntries();
			    ZipArchiveEntry ze = null; 
			    while (e.hasMoreElements()) {
			    	ze = e.nextElement();
			    	// A null element ends the sum early with what has been counted so far.
			    	if (ze == null) {
					    return length;
					}
			    	// Backslashes are normalized so names stored with Windows separators still
			    	// match the excluded names.
			    	String catalogue=ze.getName().replace("\\", "/");
		    		if(!catalogue.equals("application.apk")&&!catalogue.equals("icon.png")&&!catalogue.equals("mainifest.dat")&&!ze.isDirectory()){
		    			long size = ze.getSize();
		    			length = length + size;
		    		}
			    }
		    }else{
		    	// For SMB sources the method depends on the copy destination: under Android/obb
		    	// the size comes from the archive's file length, and otherwise from summing the
		    	// entries.
		    	if(copyPath.contains("Android/obb")){
		    		return calcuteSMBDataSize1(sZipPathFile);
		    	}else{
		    		return calcuteSMBDataSize(sZipPathFile); 
		    	}
		    }
        }catch(Throwable e){
            e.printStackTrace();
        }finally{
            try {
            	if(zf != null)
            		zf.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
		return length;
	}
	/**
     * 计算数据文件真实大小
     */
	public static long calcuteSMBDataSize(String sZipPathFile) {
		// Gives the same kind of sum as the local branch, but read sequentially over SMB. It also
		// leaves out md5.dat and any name containing DS_Store, matching what zipToDirectoryForSMB
		// skips. Each entry's data is read through to reach the next header.
		ZipArchiveInputStream zin = null;
		long length = 0;
		try {
            zin = new ZipArchiveInputStream(new BufferedInputStream(new SmbFileInputStream(sZipPathFile)));
            ZipArchiveEntry ze = zin.getNextZipEntry();
            while(ze != null){
		    	String catalogue=ze.getName().replace("\\", "/");
	    		if(!catalogue.equals("application.apk")&&!catalogue.contains("DS_Store")&&!catalogue.equals("icon.png")&&!catalogue.equals("mainifest.dat")&&!catalogue.equals("md5.dat")){
	    			// Directories advance and continue here because continue would skip the shared
	    			// advance at the bottom.
	    			if(ze.isDirectory()){
	    				ze = zin.getNextZipEntry();
	    				continue;
	    			}
	    			length+=ze.getSize();
	    		}
                ze = zin.getNextZipEntry();
		    }
        }catch(Throwable e){
            e.printStackTrace();
        }finally{
            try {
            	if(zin != null)
            		zin.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
		return length;
	}
	/**
     * 计算数据文件真实大小
     */
	public static long calcuteSMBDataSize1(String sZipPathFile) {
		// Estimates the data size as the archive's total file length minus the sizes of the four
		// bookkeeping entries. For example, a 1,000,000,000-byte file with a 40,000,000-byte
		// application.apk and 10,000 bytes for the other three gives 959,990,000.
		ZipArchiveInputStream zin = null;
		long length = 0;
		long apksize = 0;
		int count = 0;
		SmbFile sf;
		try {
			sf = new SmbFile(sZipPathFile);
			// If the length lookup fails, apksize stays 0.
			apksize = sf.length();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		try {
            zin = new ZipArchiveInputStream(new BufferedInputStream(new SmbFileInputStream(sZipPathFile)));
            ZipArchiveEntry ze = zin.getNextZipEntry();
            while(ze != null){
		    	String catalogue=ze.getName().replace("\\", "/");
	    		if(catalogue.equals("application.apk")||catalogue.equals("icon.png")||catalogue.equals("md5.dat")||catalogue.equals("mainifest.dat")){
	    			length+=ze.getSize();
	    			count++;
	    		}
	    		// Once four matching entries have been counted, the rest of the archive is not
	    		// read, so the scan ends early when those entries come first.
	    		if(count>=4){
	    			return apksize-length;
	    		}
	    		ze = zin.getNextZipEntry();
		    }
        }catch(Throwable e){
            e.printStackTrace();
        }finally{
            try {
            	if(zin != null)
            		zin.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
		return apksize-length;
	}
	/**
     * 将ZIP内容解压到目录中
     * 解压到指定目录
     */
	public static void zipToDirectory(String sZipPathFile,String sDestPath,InstallListener installListener,long totalSize,InstallTask task) {
		// Extracts all data entries of a local archive into sDestPath. Cumulative bytes written
		// are reported against totalSize, which pairs with calcuteDataSize since both skip the
		// same kind of entries.
		ZipFile zf = null;
		try{
			if(sZipPathFile.startsWith("smb")){
				zipToDirectoryForSMB(sZipPathFile,sDestPath,installListener,totalSize,task);
				return;
			}
			// UTF-8 decodes entry names that lack the archive's UTF-8 flag.
			zf = new ZipFile(sZipPathFile,"UTF-8");
			BufferedOutputStream fouts = null;
			BufferedInputStream ins = null;
            int BUFFER = 1024 * 1024;
            Enumeration<ZipArchiveEntry> e = zf.getEntries();
            ZipArchiveEntry ze = null; 
            long progress = 0;
            long previousTime = 0;
            // The stop flag is checked before each entry and after each chunk. Once stopped, the
            // current file stays partly written and the remaining entries are not touched.
            while (e.hasMoreElements() && !task.isStoped()) {
            	ze = e.nextElement();
            	if (ze == null) {
				    return;
				}
            	String catalogue=ze.getName().replace("\\", "/");
    	    	File file = new File(sDestPath+"//"+catalogue);
    	    	// These bookkeeping entries are not extracted, and the SMB size sum leaves them
    	    	// out as well.
    	    	if(catalogue.equals("application.apk")||catalogue.contains("DS_Store")||catalogue.equals("icon.png")||catalogue.equals("mainifest.dat")||catalogue.equals("md5.dat")){
	    			continue;
	    		}
    	    	if(!isInsideDir(sDestPath, file)){
    	    		continue;
    	    	}
        	    File fpath = new File(file.getParentFile().getPath());
        	    if(ze.isDirectory()){
        	        if(!file.exists()){
        	            file.mkdirs();
        	        }
        	    }else{
            	    //如果指定文件的目录不存在,则创建之. 
            	    if(!fpath.exists()){
            	        fpath.mkdirs();
            	    }
            	    if(file.getParentFile() !=null&&!file.getParentFile().exists()){
            	    	file.getParentFile().mkdirs();
            	    }
    				fouts=null; 
    				ins=null;
    		        // current counts bytes of this entry; progress counts bytes across all entries
    		        // and feeds the overall total.
    		        long current = 0;
    		        long zeSize = ze.getSize();
    		        try {  
    		            fouts = new BufferedOutputStream(new FileOutputStream(file, false));
    		            ins = new BufferedInputStream(zf.getInputStream(ze));  
    		            byte[] buffer = new byte[BUFFER];  
    		            int readLen = 0;  
    		            while (((readLen = ins.read(buffer)) != -1)&&!task.isStoped()) {  
    		                fouts.write(buffer, 0, readLen);  
    	                    current = current+readLen; 
    	                    progress += readLen;
                            // previousTime starts at 0, so the first chunk publishes at once.
                            // After that, publishing happens at most once per 1500 ms, keeping
                            // callback cost low with 1 MB chunks.
                            if(System.currentTimeMillis()-previousTime>1500){
                            	task.publish(progress,totalSize,zeSize,current);
                            	previousTime = System.currentTimeMillis();
                            }
    		            } 
    		        } catch(Exception exc) {  
    		            exc.printStackTrace();
    		            // Rethrown after the finally block closes both streams, so the outer
    		            // handler wraps it.
    		            throw exc;
    		        } finally {  
    		            if (fouts != null) {  
    		                try {  
    		                    fouts.close();  
    		                } catch(Exception exc) {  
    		                    exc.printStackTrace();  
    		                }  
    		            }  
    		            if (ins != null) {  
    		                try {  
    		                    ins.close();  
    		                } catch(Exception exc) {  
    		                    exc.printStackTrace();  
    		                }  
    		            }  
    		        } 
        	    }
	    	}
        }catch (Throwable e) {
        	e.printStackTrace();
        	throw new RuntimeException(e);
		}finally{
			if(zf!=null){
				try {
					zf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	    
	/**
	 * Reads one forward-only stream, so every skipped entry must call getNextZipEntry before
	 * continue; otherwise the loop would see the same entry again. installListener and totalSize
	 * are passed through as for the local variant, and progress is published the same way.
	 */
	public static void zipToDirectoryForSMB(String sZipPathFile,String sDestPath,InstallListener installListener,long totalSize,InstallTask task) {
		ZipArchiveInputStream zin = null;//过滤输入流
		try{
			zin = new ZipArchiveInputStream(new BufferedInputStream(new SmbFileInputStream(sZipPathFile)));
			BufferedOutputStream fouts = null;
            ZipArchiveEntry ze = zin.getNextZipEntry();
            // An 8 KB buffer is used here, compared with 1 MB in the local variant.
            byte[] buffer = new byte[8192];
            long progress = 0;
            long previousTime = 0;
            while (ze != null && !task.isStoped()) {
            	String catalogue = ze.getName().replace("\\", "/");
            	if(catalogue.equals("application.apk")||catalogue.contains("DS_Store")||catalogue.equals("icon.png")||catalogue.equals("mainifest.dat")||catalogue.equals("md5.dat")){
            		ze = zin.getNextZipEntry();
	    			continue;
	    		}
	    	    File file = new File(sDestPath+"//"+catalogue);
	    	    if(!isInsideDir(sDestPath, file)){
	    	    	ze = zin.getNextZipEntry();
	    	    	continue;
	    	    }
	    	    // The parent is created for directory and file entries alike, before either branch
	    	    // runs.
	    	    File fpath = new File(file.getParentFile().getPath());
	    	    //如果指定文件的目录不存在,则创建之.
	    	    if(!fpath.exists()){
	    	    	fpath.mkdirs();
	    	    }
	    	    if(ze.isDirectory()){
	    	    	file.mkdirs();
	    	    	ze = zin.getNextZipEntry();
	    	    }else{
	    				fouts=null; 
	    		        long current = 0;
	    		        long zeSize = ze.getSize();
	    		        try {  
	    		            fouts = new BufferedOutputStream(new FileOutputStream(file, false));
	    		            int readLen = 0;  
	    		            while (((readLen = zin.read(buffer)) != -1)&&!task.isStoped()) {  
	    		                fouts.write(buffer, 0, readLen);
	    	                    current = current+readLen; 
	    	                    progress += readLen;
	                            if(System.currentTimeMillis()-previousTime>1500){
	                            	task.publish(progress,totalSize,zeSize,current);
	                            	previousTime = System.currentTimeMillis();
	                            }
	    		            } 
	    		        } catch(Exception exc) {  
	    		            exc.printStackTrace();  
	    		            throw exc;
	    		        } finally {  
	    		            if (fouts != null) {  
	    		                try {  
	    		                    fouts.close();  
	    		                } catch(Exception exc) {  
	    		                    exc.printStackTrace();  
	    		                }  
	    		            } 
	    		        } 
	    		        // When stopped, the next entry is not fetched, and the loop condition then
	    		        // ends the loop.
	    		        if(!task.isStoped()){
	    		        	ze = zin.getNextZipEntry();
	    		        }
            	    }
	    	}
        }catch (Throwable e) {
        	e.printStackTrace();
        	throw new RuntimeException(e);
		}finally{
			if(zin!=null){
				try {
					zin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
     * 读取ZIP中指定条目的CRC值
     */
	public static long getCrcValue(String filePath,String entryName) {
		// Returns the CRC-32 recorded for entryName, or 0 if the archive can't be opened or the
		// entry is absent.
		ZipFile zipFile = null;
		long crc=0;
		try {
			zipFile = new ZipFile(filePath);
			ZipArchiveEntry entry = zipFile.getEntry(entryName);
			if (entry != null)
			 crc = entry.getCrc();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return crc;
	}
	
	/**
	 * Extracts a local archive, sending each entry to the directory of the first sDestPathMap key
	 * found anywhere in its name. Entries that match no key are skipped. HashMap iteration order
	 * is unspecified, so when several keys match one name, which one wins is not fixed. onPrepare
	 * runs before extraction and onFinish after the last entry.
	 */
	public static void pspZipToDirectory(String sZipPathFile,HashMap<String,String> sDestPathMap,final ZipListener zipListener,final long totalSize) {
		// Called before the archive is opened, so it fires even when opening fails.
		zipListener.onPrepare();
		ZipFile zf = null;
		try {
            zf = new ZipFile(sZipPathFile,"UTF-8");
            Enumeration<ZipArchiveEntry> e = zf.getEntries();
            ZipArchiveEntry ze = null;
            long progress = 0;
            while (e.hasMoreElements()) {
            	ze = e.nextElement();
            	if (ze == null) {
				    break;
				}
            	String catalogue=ze.getName().replace("\\", "/");
            	String sDestPath="";
            	for(String key:sDestPathMap.keySet()){
            		if(catalogue.contains(key)){
            			sDestPath=sDestPathMap.get(key);
            			break;
            		}
            	}
            	if(TextUtils.isEmpty(sDestPath)){
            		continue;
            	}
            	// Converts bytes to a percentage of totalSize, e.g. 50,000,000 of 200,000,000
            	// gives 0.25, so 25 is reported.
            	UncompressListener ul=new UncompressListener() {
					@Override
					public void onProgress(long progress, long zeSize, long current) {
						float result=(float)progress/totalSize;
						int pro=(int)(100*result);
						zipListener.onProgress(pro);
					}
            	};
            	// progress is passed by value, so the caller adds the entry's size after each call
            	// to keep the running count across entries.
            	zipUncompress(zf, ul, progress, sDestPath, ze);
            	// Progress advances by the declared entry size even if zipUncompress skipped the
            	// entry or its copy failed.
            	progress += ze.getSize();
	    }
		// Reached only when every entry has been processed without an exception escaping.
		zipListener.onFinish();
        }catch (Throwable e) {
        	e.printStackTrace();
        	throw new RuntimeException(e);
		}finally{
			if(zf!=null){
				try {
					zf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies one entry to uncompressPath, keeping its relative path. The progress parameter is a
	 * local copy that starts at bytes already done. Copy errors are printed rather than rethrown,
	 * so pspZipToDirectory carries on with the next entry.
	 */
	private static void zipUncompress(ZipFile zf, UncompressListener ul, long progress,String uncompressPath, ZipArchiveEntry ze) {
		long current;
		long zeSize;
		// Local to each call, so the first chunk of every entry reports progress.
		long previousTime=0;
		BufferedInputStream ins;
		BufferedOutputStream fouts;
		byte[] ch = new byte[1024 * 1024];
		int len;
		String catalogue=ze.getName().replace("\\", "/");
    	File zfile = new File(uncompressPath+"//"+catalogue);
    	if(!isInsideDir(uncompressPath, zfile)){
    		return;
    	}
    	File fpath = new File(zfile.getParentFile().getPath());
    	if(ze.isDirectory()){
    	    if(!zfile.exists()){
    	        zfile.mkdirs();
    	    }
    	}else{
    	    //如果指定文件的目录不存在,则创建之. 
    	    if(!fpath.exists()){
    	        fpath.mkdirs();
    	    }
    	    if(zfile.getParentFile() !=null&&!zfile.getParentFile().exists()){
    	    	zfile.getParentFile().mkdirs();
    	    }
    	    ins=null;
    	    fouts=null;
    	    current = 0;
    		zeSize = ze.getSize();
    	    try {
    	    	fouts = new BufferedOutputStream(new FileOutputStream(zfile, false));
				ins=new BufferedInputStream(zf.getInputStream(ze));
				while((len=ins.read(ch))!=-1){
					fouts.write(ch, 0, len);
	                current+=len; 
	                progress+=len;
	                if(System.currentTimeMillis()-previousTime>1500){
	                	ul.onProgress(progress, zeSize, current);
	                	previousTime = System.currentTimeMillis();
	                }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
    	    	if(fouts!=null){
    	    		try {
						fouts.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
    	    	}
    	    	if(ins!=null){
    	    		try {
						ins.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
    	    	}
    	    }
		}
	}

	/**
	 * Canonicalizing both paths resolves ".", ".." and symbolic links; the target must then equal
	 * the base or start with the base plus a separator. That separator blocks sibling prefixes:
	 * base /data/app does not admit /data/app2/x. A path that can't be canonicalized counts as
	 * outside.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir + "//").getCanonicalPath();
			String path = file.getCanonicalPath();
			// A base of "/" already ends in a separator, so no doubled separator is added.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Receives cumulative bytes, the current entry's size and bytes written of that entry.
	 */
	public interface UncompressListener{
		void onProgress(long progress,long zeSize,long current);
	}
	/**
	 * Lifecycle callbacks for pspZipToDirectory, with progress given as a whole percentage.
	 */
	public interface ZipListener{
		public void onProgress(int percent);
		public void onPrepare();
		public void onFinish();
	}
}
