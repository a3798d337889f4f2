/*
 * Finds mount points of OTG or USB storage by running the mount command and filtering its output
 * line by line. Each scan clears and refills the shared static sdList, so a later call replaces
 * earlier results, and all callers see the same list. isOtgConnect and getOtgPath both rerun the
 * scan before reading the list. getOtgPath also checks that a single found path is read-write and
 * creates a downloads folder under it.
 */
package com.selvatix.core.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OtgUtil {
    public final static String OTG = "otg";
    public final static String USELESS = "this_usb_otg_useless";
    public final static String NOT_ONLY_ONE = "not_only_one";
    public final static String USB = "usb";
    /**
     * This list is shared and refilled by each scan. getAllExterSdcardPath returns this same
     * object, so a held reference changes on the next scan.
     */
    public static List<String> sdList = new ArrayList<String>();

    /**
     * 通过Runtime执行mount，来获取OTG/USB存储设备的挂载路径
     *
     */
    public static List<String> getAllExterSdcardPath() {
        // Clearing first drops paths from an earlier scan, so a removed device no longer shows up.
        clear();
        Process process = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            process = runtime.exec("mount");
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line = null;
            // 定义规则
            while ((line = br.readLine()) != null) {
                Log.d("",line);
                // This is a plain substring test on the whole line, so any line naming one of
                // these words is skipped, even if it also names a usable file system.
                if (line.contains("proc") || line.contains("tmpfs")||line.contains("media")
                        || line.contains("asec")  || line.contains("secure")
                        || line.contains("system")|| line.contains("cache")
                        || line.contains("sys")   || line.contains("data")
                        || line.contains("shell") || line.contains("root")
                        || line.contains("acct")  || line.contains("misc")
                        || line.contains("obb"))
                {
                    continue;
                }

                // Only fat, fuse or ntfs lines count; "vfat" and "exfat" also match because they
                // contain "fat".
                if (line.contains("fat") || line.contains("fuse")
                        || line.contains("ntfs") )
                {
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        // The second space-separated column is the mount point, e.g.
                        // "/mnt/usb_storage" in "/dev/block/x /mnt/usb_storage vfat rw".
                        String path = columns[1];
                        path = path.toLowerCase(Locale.getDefault());
                        // The lowercase copy is used only for the otg/usb test. The path in its
                        // original case is what gets stored and checked for duplicates.
                        if (path != null && !sdList.contains(columns[1]) && isOtgPath(path)) {
                            sdList.add(columns[1]);
                        }
                    }
                }
            }
            br.close();

        } catch (Exception e) {
            // On any failure, paths collected before the error stay in the list and are returned.
            e.printStackTrace();
        } finally {
            if (process != null) {
                // Runs in finally, so the child process is also destroyed when reading fails.
                process.destroy();
            }
        }
        return sdList;
    }

    private static boolean isOtgPath(String path){
        // This is a case-sensitive substring check for "otg" or "usb".
        return (path.contains(OTG) || path.contains(USB));
    }

    /**
     * 清空路径列表
     */
    private static void clear()
    {
        if (sdList != null) {
            sdList.clear();
        }
    }

    public static boolean isOtgConnect() {
        // Rescans first, then returns true on the first stored path containing otg or usb; an
        // empty list gives false.
        getAllExterSdcardPath();
        if(sdList != null){
            for (String path : sdList) {
                if(isOtgPath(path)){
                    return true;
                }
            }
        }
        return false;
    }

    public static String getOtgPath() {
        getAllExterSdcardPath();
        String path = null;
        // With exactly one device, the result is its path if it is read-write, with a downloads
        // folder created under it, or USELESS if it is not.
        if (sdList != null && sdList.size() == 1) {
            path = sdList.get(0);
            if (!isOtgPathCanUse(path))
                path = USELESS;
            else
                createDownloadDir(path);
        }
        // More than one device gives NOT_ONLY_ONE; with no device the result stays null.
        if (sdList.size() > 1)
            path = NOT_ONLY_ONE;

        return path;
    }

    private static void createDownloadDir(String path) {
        if(path != null){
            String dirToCreate = "/selvatix/downloads";
            // e.g. "/mnt/usb_storage" becomes "/mnt/usb_storage/selvatix/downloads".
            path = path + dirToCreate;
            FileUtil.createDir(path);
        }
    }

    public static boolean isOtgPathCanUse(String path) {
        // The result is just StorageHelper.isRW for the given path.
        if (StorageHelper.isRW(path))
        {
            return true;
        }
        else
        {
            return false;
        }
    }


}
