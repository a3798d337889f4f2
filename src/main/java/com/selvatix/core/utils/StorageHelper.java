/*
 * Lists readable storage mount points by scanning /proc/mounts, grouping the entries by device,
 * and turning each one into a StorageVolume with a type and removable, emulated and (in
 * getAllStorages) read-only flags. Both listing methods run the same steps: filter the mount
 * lines, delete old .pf markers, add volumes through setTypeAndAdd or setTypeAndAddFilter, add the
 * primary external storage entry if no mount matched it, and sometimes append the app data path.
 * setTypeAndAdd and setTypeAndAddFilter write a .pf marker into each path they see, so a later
 * path that reaches the same directory is skipped. Several helpers test writability by creating or
 * writing small files on the volume. A root prefix computed once at class load decides whether
 * /proc/mounts is read at all.
 */
package com.selvatix.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class StorageHelper
{
    
    /**
     * First path component of the external storage directory, with a trailing separator, or just
     * the separator when there is no second component; set once in the static block.
     */
    private static String STORAGES_ROOT;
    /**
     * Compared whole against the first token (the device) of each mount line; a match drops the
     * line.
     */
    private static final String[] AVOIDED_DEVICES = {"rootfs", "tmpfs", "dvpts", "proc", "sysfs", "none"};
    /**
     * Compared against each separator-split component of the mount point, so "/mnt/asec/x" is
     * dropped but "/mnt/asec2" is kept.
     */
    private static final String[] AVOIDED_DIRECTORIES = { "obb", "asec", "secure", "private"};
    /**
     * Compared whole against the third token (the file system type) of each mount line.
     */
    private static final String[] DISALLOWED_FILESYSTEMS = { "tmpfs", "rootfs",
        "romfs", "devpts", "sysfs", "proc", "cgroup", "debugfs" };

    static
    {
        final String path = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
        // Searches from index 1 so the leading separator is skipped. For "/storage/emulated/0" the
        // next '/' is at 8, giving the root "/storage/".
        final int index = path.indexOf(File.separatorChar, 1);

        if (index != -1)
        {
            STORAGES_ROOT = path.substring(0, index + 1);
        }
        else
        {
            // A path with no second separator, such as "/sdcard", gives a root of just "/", and
            // then both listing methods skip the /proc/mounts scan.
            STORAGES_ROOT = File.separator;
        }
    }

    private StorageHelper()
    {
    }

    /**
     * Returns the storage list without read-only probing and without the OTG entry. The primary
     * external storage is placed at index 0, and the data volume, when present, comes last. The
     * order of the other entries follows HashMap iteration, so it is not fixed.
     */
    public static List<StorageVolume> getStorages(boolean includeUsb,
        Context context)
    {
        // Device name to all its mount points. One device mounted at several paths produces
        // several volumes under one key.
        final Map<String, List<StorageVolume>> map = new HashMap<String, List<StorageVolume>>();

        // The scan runs only when the external storage path has at least two components.
        if (!STORAGES_ROOT.equals(File.separator))
        {
            BufferedReader bufferedReader = null;
            try
            {
                bufferedReader = new BufferedReader(
                    new FileReader("/proc/mounts"));
                String line;
                while ((line = bufferedReader.readLine()) != null)
                {
                    // Cheap substring pre-filter on the raw line. The finer token checks below
                    // still apply to any line that passes it.
                    if ((line.contains("fat") || line.contains("/mnt") || line.contains("/storage"))
                        && !line.contains("cd-rom") && !line.contains("/smb"))
                    {
                        // A /proc/mounts line is space-separated: device, mount point, file system
                        // type, then options. For "/dev/block/vold/179:1 /storage/sdcard1 vfat rw
                        // 0 0" the three tokens read are the device, "/storage/sdcard1" and
                        // "vfat".
                        final StringTokenizer tokens = new StringTokenizer(line,
                            " ");
                        final String device = tokens.nextToken();
                        if (arrayContains(AVOIDED_DEVICES, device))
                        {
                            continue;
                        }

                        final String path = tokens.nextToken();
                        if (pathContainsDir(path, AVOIDED_DIRECTORIES))
                        {
                            continue;
                        }

                        final String fileSystem = tokens.nextToken();
                        if (arrayContains(DISALLOWED_FILESYSTEMS, fileSystem))
                        {
                            continue;
                        }

                        final File file = new File(path);
                        // Only mount points the process can list (read and execute on the
                        // directory) become volumes.
                        if (file.canRead() && file.canExecute())
                        {
                            List<StorageVolume> volumes = map.get(device);
                            if (volumes == null)
                            {
                                volumes = new ArrayList<StorageVolume>(3);
                                map.put(device, volumes);
                            }

                            final StorageVolume volume = new StorageVolume(
                                device, file, fileSystem);
                            volumes.add(volume);
                        }
                    }

                }
            }
            catch (IOException e)
            {
                // A read failure keeps whatever volumes were collected before the error, and the
                // method carries on with them.
                e.printStackTrace();
            }
            finally
            {
                if (bufferedReader != null)
                {
                    try
                    {
                        bufferedReader.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
            }
        }

        // Deletes .pf markers left by an earlier call before any marking starts. Without this
        // step, every volume marked last time would be skipped by the duplicate check.
        for (Map.Entry<String, List<StorageVolume>> entry : map.entrySet())
        {
            List<StorageVolume> value = entry.getValue();
            for (StorageVolume v : value)
            {
                File fileF = new File(v.file, ".pf");
                if (fileF.exists())
                {
                    fileF.delete();
                }
            }
        }

        // Records whether any mount entry is the primary external storage directory. If none is, a
        // fallback entry is created after the loop.
        boolean primarySdCardExist = false;
        final File primarySdCard = Environment.getExternalStorageDirectory();
        final List<StorageVolume> storages = new ArrayList<StorageVolume>();
        for (Map.Entry<String, List<StorageVolume>> entry : map.entrySet())
        {
            final List<StorageVolume> volumes = entry.getValue();
            // Both branches pass the same flag, true only when the volume's file equals the
            // primary directory, so a primary volume is inserted at index 0 and the others are
            // appended.
            if (volumes.size() == 1)
            {
                final StorageVolume v = volumes.get(0);
                final boolean isPrimarySdCard = v.file.equals(primarySdCard);
                primarySdCardExist = primarySdCardExist | isPrimarySdCard;
                setTypeAndAdd(storages, v, includeUsb, isPrimarySdCard);
            }
            else
            {
                for (int i = 0, length = volumes.size(); i < length; i++)
                {
                    final StorageVolume v = volumes.get(i);
                    if (v.file.equals(primarySdCard))
                    {
                        primarySdCardExist = true;
                        setTypeAndAdd(storages, v, includeUsb, true);
                    }
                    else
                    {
                        setTypeAndAdd(storages, v, includeUsb, false);
                    }
                }
            }
        }

        // Builds the primary entry from Environment when no mount point matched it, using an empty
        // device and the file system "UNKNOWN".
        if (!primarySdCardExist)
        {
            StorageVolume emulatedStorageTarget = new StorageVolume("",
                primarySdCard, "UNKNOWN");
            emulatedStorageTarget.mEmulated = Environment
                .isExternalStorageEmulated();
            // The path is compared with the same external storage directory it was built from, and
            // a match forces mEmulated to true, which selects INTERNAL on the next line.
            if (emulatedStorageTarget.file.getAbsolutePath().equalsIgnoreCase(
                Environment.getExternalStorageDirectory().getAbsolutePath()))
            {
                emulatedStorageTarget.mEmulated = emulatedStorageTarget.mEmulated | true;
            }
            emulatedStorageTarget.mType = emulatedStorageTarget.mEmulated ? StorageVolume.Type.INTERNAL
                : StorageVolume.Type.EXTERNAL;
            emulatedStorageTarget.mRemovable = Environment
                .isExternalStorageRemovable();
            // The fallback is added only when the external storage is mounted, writable and
            // reports a positive size; otherwise it is left out entirely.
            if (StorageHelper.isEnvironmentAvailable())
            {
                storages.add(0, emulatedStorageTarget);
            }
        }
        // The app data directory is added with file system "DATA". Its type is never set, so
        // getType returns null for it. It is skipped when it reports the same total size as
        // external storage.
        if (isShowDataPath() && !isEnvironmentSameSpace(context))
        {
            File file = new File(MobileUtils.getApplicationDataPath(context));
            StorageVolume volume = new StorageVolume("", file, "DATA");
            storages.add(volume);
        }
        return storages;
    }

    /**
     * Same steps as getStorages, with three additions: each mount and the fallback get mReadOnly
     * from isOnlyRead, which creates a .rwtest file in each path; the OTG path is added first; and
     * volumes go through setTypeAndAddFilter.
     */
    public static List<StorageVolume> getAllStorages(boolean includeUsb,
        Context context)
    {
        final Map<String, List<StorageVolume>> map = new HashMap<String, List<StorageVolume>>();

        if (!STORAGES_ROOT.equals(File.separator))
        {
            BufferedReader bufferedReader = null;
            try
            {
                bufferedReader = new BufferedReader(
                    new FileReader("/proc/mounts"));
                String line;
                while ((line = bufferedReader.readLine()) != null)
                {
                    if ((line.contains("fat") || line.contains("/mnt") || line.contains("/storage"))
                        && !line.contains("cd-rom") && !line.contains("/smb"))
                    {
                        final StringTokenizer tokens = new StringTokenizer(line,
                            " ");
                        final String device = tokens.nextToken();
                        if (arrayContains(AVOIDED_DEVICES, device))
                        {
                            continue;
                        }

                        final String path = tokens.nextToken();
                        if (pathContainsDir(path, AVOIDED_DIRECTORIES))
                        {
                            continue;
                        }

                        final String fileSystem = tokens.nextToken();
                        if (arrayContains(DISALLOWED_FILESYSTEMS, fileSystem))
                        {
                            continue;
                        }

                        final File file = new File(path);
                        if (file.canRead() && file.canExecute())
                        {
                            List<StorageVolume> volumes = map.get(device);
                            if (volumes == null)
                            {
                                volumes = new ArrayList<StorageVolume>(3);
                                map.put(device, volumes);
                            }

                            final StorageVolume volume = new StorageVolume(
                                device, file, fileSystem);
                            // isOnlyRead writes or checks a test file in the mount point, so this
                            // runs for every readable mount that passes the filters, including
                            // ones later skipped as duplicates.
                            volume.mReadOnly = isOnlyRead(file
                                .getAbsolutePath());
                            volumes.add(volume);
                        }
                    }

                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (bufferedReader != null)
                {
                    try
                    {
                        bufferedReader.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
            }
        }

        for (Map.Entry<String, List<StorageVolume>> entry : map.entrySet())
        {
            List<StorageVolume> value = entry.getValue();
            for (StorageVolume v : value)
            {
                File fileF = new File(v.file, ".pf");
                if (fileF.exists())
                {
                    fileF.delete();
                }
            }
        }

        boolean primarySdCardExist = false;
        final File primarySdCard = Environment.getExternalStorageDirectory();
        final List<StorageVolume> storages = new ArrayList<StorageVolume>();
        // Added before the mount entries, so it stays first unless a primary volume is later
        // inserted at index 0. It does not pass through the .pf duplicate check or the size check.
        addOtgPath(storages);
        for (Map.Entry<String, List<StorageVolume>> entry : map.entrySet())
        {
            final List<StorageVolume> volumes = entry.getValue();
            if (volumes.size() == 1)
            {
                final StorageVolume v = volumes.get(0);
                final boolean isPrimarySdCard = v.file.equals(primarySdCard);
                primarySdCardExist = primarySdCardExist | isPrimarySdCard;
                setTypeAndAddFilter(storages, v, includeUsb, isPrimarySdCard);
            }
            else
            {
                for (int i = 0, length = volumes.size(); i < length; i++)
                {
                    final StorageVolume v = volumes.get(i);
                    if (v.file.equals(primarySdCard))
                    {
                        primarySdCardExist = true;
                        setTypeAndAddFilter(storages, v, includeUsb, true);
                    }
                    else
                    {
                        setTypeAndAddFilter(storages, v, includeUsb, false);
                    }
                }
            }
        }

        if (!primarySdCardExist)
        {
            StorageVolume emulatedStorageTarget = new StorageVolume("",
                primarySdCard, "UNKNOWN");
            emulatedStorageTarget.mEmulated = Environment
                .isExternalStorageEmulated();
            if (emulatedStorageTarget.file.getAbsolutePath().equalsIgnoreCase(
                Environment.getExternalStorageDirectory().getAbsolutePath()))
            {
                emulatedStorageTarget.mEmulated = emulatedStorageTarget.mEmulated | true;
            }
            emulatedStorageTarget.mType = emulatedStorageTarget.mEmulated ? StorageVolume.Type.INTERNAL
                : StorageVolume.Type.EXTERNAL;
            emulatedStorageTarget.mRemovable = Environment
                .isExternalStorageRemovable();
            // Unlike getStorages, the fallback entry here also records whether its directory could
            // be written.
            emulatedStorageTarget.mReadOnly = isOnlyRead(emulatedStorageTarget.file
                .getAbsolutePath());
            if (StorageHelper.isEnvironmentAvailable())
            {
                storages.add(0, emulatedStorageTarget);
            }
        }
        if (isShowDataPath() && !isEnvironmentSameSpace(context))
        {
            File file = new File(MobileUtils.getApplicationDataPath(context));
            StorageVolume volume = new StorageVolume("", file, "DATA");
            storages.add(volume);
        }
        return storages;
    }

    /**
     * Adds the path reported by OtgUtil with a null device and null file system. Its type,
     * removable and emulated values keep their defaults (null, false, false).
     */
    private static void addOtgPath(List<StorageVolume> storages)
    {
        String path = OtgUtil.getOtgPath();
        if (path != null && path != "this_usb_otg_useless"
            && path != "not_only_one")
        {
            storages.add(new StorageVolume(null, new File(path), null));
        }
    }

    /**
     * Treats two locations as the same space when MobileUtils reports equal total sizes for both.
     * Equal sizes on different volumes would also count as the same.
     */
    private static boolean isEnvironmentSameSpace(Context context)
    {
        long data = MobileUtils.getTotalMemorySize(MobileUtils.getApplicationDataPath(context));
        long environment = MobileUtils.getTotalMemorySize(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (data == environment)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A path counts as existing only if it exists, is readable, and MobileUtils reports a total
     * size above zero.
     */
    public static boolean isPathExist(String path)
    {
        File file = new File(path);
        boolean isExistPath = false;
        if (file.exists() && file.canRead()
            && MobileUtils.getTotalMemorySize(path) > 0)
        {
            isExistPath = true;
        }
        return isExistPath;
    }

    /**
     * Returns true when a ".rwtest" file in the directory cannot be written or created. Any
     * exception, for example a missing directory, also gives true. A file it creates is not
     * removed.
     */
    public static boolean isOnlyRead(String path)
    {
        File pathFile = new File(path, ".rwtest");
        boolean canWriteFile = false;
        try
        {
            // An existing test file is judged by canWrite alone, without writing to it.
            if (pathFile.exists())
            {
                canWriteFile = pathFile.canWrite();
            }
            else
            {
                canWriteFile = pathFile.createNewFile();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return !canWriteFile;
    }

    /**
     * Reports true only if a "rwtest" file could be written (or created) and then opened and read.
     * The read reaches its end-of-file result on an empty file without throwing, so reading an
     * empty file counts as success.
     */
    public static boolean isRW(String testPath)
    {
        File pathFile = new File(testPath, "rwtest");
        boolean canWriteFile = false;
        boolean canReadFile = false;
        boolean checkFile = false;
        FileInputStream fis = null;
        try
        {
            if (pathFile.exists())
            {
                canWriteFile = pathFile.canWrite();
                // checkFile marks the only case in which the finally block deletes the test file:
                // the file already existed and was writable. A file newly created here stays in
                // place.
                if (canWriteFile)
                {
                    checkFile = true;
                }
            }
            else
            {
                canWriteFile = pathFile.createNewFile();
            }
            // Opening is attempted even when creation failed. An exception here leaves canReadFile
            // false, so the result is false.
            fis = new FileInputStream(pathFile);
            fis.read();
            canReadFile = true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (checkFile)
            {
                pathFile.delete();
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException exc)
                {
                    exc.printStackTrace();
                }
            }
        }
        return canWriteFile && canReadFile;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, one byte can be written to a
     * .rwtest file in its root, and MobileUtils reports a total size above zero. A read-only mount
     * or any other state gives false.
     */
    public static boolean isEnvironmentAvailable()
    {
        boolean flag = true;
        if ((Environment.getExternalStorageState()).equals(
            Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            flag = false;
        }
        else
        {
            if ((Environment.getExternalStorageState())
                .equals(Environment.MEDIA_MOUNTED))
            {
                File tmpFile = new File(Environment
                    .getExternalStorageDirectory().getAbsoluteFile(),
                    ".rwtest");
                FileOutputStream fos = null;
                try
                {
                    // The write overwrites or creates the .rwtest file in the storage root, and
                    // the file is left there after the check.
                    fos = new FileOutputStream(tmpFile);
                    fos.write(1);
                }
                catch (Throwable t)
                {
                    if (fos != null)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Any write failure ends the check at once with false, after closing the
                    // stream if it was opened.
                    return false;
                }
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                long size = MobileUtils
                    .getTotalMemorySize(Environment
                        .getExternalStorageDirectory().getAbsolutePath());
                if (size <= 0)
                {
                    flag = false;
                }
            }
            else
            {
                flag = false;
            }
        }
        return flag;
    }

    /**
     *
     * @Description: 根据不同手机是否隐藏data u盘
     */
    @SuppressLint({ "DefaultLocale" })
    public static boolean isShowDataPath()
    {
        // A rooted device always shows the data path.
        boolean isShow = true;
        if (!MobileUtils.haveRoot())
        {
            isShow = false;
            // On a device without root, the data path is shown only when the lowercased brand
            // contains one of these lowercased entries.
            ArrayList<String> filterTable = new ArrayList<String>();
            filterTable.add("Hisense");
            filterTable.add("skyworth");
            filterTable.add("konka");
            String brand = MobileUtils.getBrand();
            for (String filter : filterTable)
            {
                brand = brand.toLowerCase();
                filter = filter.toLowerCase();
                if (brand.contains(filter))
                {
                    isShow = true;
                    break;
                }
            }
        }
        return isShow;
    }
    
    /**
     * Same logic as setTypeAndAdd. The first path seen for a directory writes its .pf marker, even
     * when that volume is then rejected for zero size or as an excluded USB volume, so later
     * aliases of that directory are skipped as well.
     */
    private static void setTypeAndAddFilter(List<StorageVolume> storages,
        StorageVolume v, boolean includeUsb, boolean asFirstItem)
    {
        final StorageVolume.Type type = resolveType(v);
        if(!samePathFilter(v.file.getAbsolutePath())){
            markSamePath(v.file.getAbsolutePath());
            // A volume is kept only if MobileUtils reports a positive total size, and a USB volume
            // only when includeUsb is true.
            if (MobileUtils.getTotalMemorySize(v.file.getAbsolutePath()) > 0
                && (includeUsb || type != StorageVolume.Type.USB))
            {
                v.mType = type;
                if (v.file.equals(Environment.getExternalStorageDirectory()))
                {
                    v.mRemovable = Environment.isExternalStorageRemovable();
                }
                else
                {
                    // A volume that is not the primary directory counts as removable unless it
                    // resolved to INTERNAL. Only the primary directory resolves to INTERNAL, so in
                    // practice every such volume is marked removable.
                    v.mRemovable = type == StorageVolume.Type.INTERNAL ? false
                        : true;
                }
                v.mEmulated = type == StorageVolume.Type.INTERNAL ? true : false;
                if (asFirstItem)
                {
                    storages.add(0, v);
                }
                else
                {
                    storages.add(v);
                }
            }
        }
    }

    /**
     * Resolves the type and adds the volume unless another path to the same directory was already
     * handled in this call. The duplicate test works through the .pf marker that markSamePath
     * writes into the directory.
     */
    private static void setTypeAndAdd(List<StorageVolume> storages,
        StorageVolume v, boolean includeUsb, boolean asFirstItem)
    {
        final StorageVolume.Type type = resolveType(v);
        if(!samePathFilter(v.file.getAbsolutePath())){
            markSamePath(v.file.getAbsolutePath());
            if (MobileUtils.getTotalMemorySize(v.file.getAbsolutePath()) > 0
                && (includeUsb || type != StorageVolume.Type.USB))
            {
                v.mType = type;
                if (v.file.equals(Environment.getExternalStorageDirectory()))
                {
                    v.mRemovable = Environment.isExternalStorageRemovable();
                }
                else
                {
                    v.mRemovable = type == StorageVolume.Type.INTERNAL ? false
                        : true;
                }
                v.mEmulated = type == StorageVolume.Type.INTERNAL ? true : false;
                if (asFirstItem)
                {
                    storages.add(0, v);
                }
                else
                {
                    storages.add(v);
                }
            }
        }
    }
    
    // A ".pf" marker file shows the volume was already added under another mount path
    private static boolean samePathFilter(String path){
        // Because the marker lives inside the directory, two mount paths that show the same
        // directory share it. A volume whose directory cannot be written never gets a marker and
        // is never treated as a duplicate.
        File expectedCheckFile = new File(path, ".pf");
        return expectedCheckFile.exists();
    }
    
    /**
     * Writes a one-byte .pf file into the directory. Any failure is ignored, and then the
     * directory is simply not marked.
     */
    private static void markSamePath(String path){
        File expectedCheckFile = new File(path, ".pf");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(expectedCheckFile);
            byte[] b = new byte[1];
            b[0] = '1';
            fos.write(b);
        } catch (Throwable e) {
        }finally{
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The primary external storage directory is INTERNAL; any other path containing "usb" in any
     * case, for example "/mnt/media_rw/USB_DISK", is USB; everything else is EXTERNAL.
     */
    private static StorageVolume.Type resolveType(StorageVolume v)
    {
        return v.file.equals(Environment.getExternalStorageDirectory()) ? StorageVolume.Type.INTERNAL
            : containsIgnoreCase(v.file.getAbsolutePath(), "usb")  ? StorageVolume.Type.USB
                : StorageVolume.Type.EXTERNAL;
    }

    /**
     * Linear scan using equals on each array element. The arrays passed here hold no nulls.
     */
    private static <T> boolean arrayContains(T[] array, T object)
    {
        for (T item : array)
        {
            if (item.equals(object))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on the separator and compares whole components, so "/mnt/secure/asec" matches
     * "secure" while "/mnt/secured" matches nothing.
     */
    private static boolean pathContainsDir(String path, String[] dirs)
    {
        final StringTokenizer tokens = new StringTokenizer(path,
            File.separator);
        while (tokens.hasMoreElements())
        {
            final String next = tokens.nextToken();
            for (String dir : dirs)
            {
                if (next.equals(dir))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries each start offset with a case-insensitive regionMatches. For "/Storage/USB1" and
     * "usb", len is 3 and max is 10, and the match is found at offset 9. A search string longer
     * than str makes max negative, so the result is false. An empty search string matches at
     * offset 0, so the result is true.
     */
    public static boolean containsIgnoreCase(String str, String searchStr)
    {
        if (str == null || searchStr == null)
        {
            return false;
        }
        final int len = searchStr.length();
        final int max = str.length() - len;
        for (int i = 0; i <= max; i++)
        {
            if (str.regionMatches(true, i, searchStr, 0, len))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * One mount point. The final fields come from the mount line; the private flags are filled in
     * by the enclosing helper methods, which can reach them directly, and keep their defaults
     * until then.
     */
    public static final class StorageVolume
    {

        /**
         * Device token from /proc/mounts. It is "" for the fallback and data entries and null for
         * the OTG entry.
         */
        public final String device;
        public final File file;
        public final String fileSystem;
        /**
         * Null until a setTypeAndAdd variant or the fallback code assigns it. The data and OTG
         * entries never get a type.
         */
        private Type mType;
        private boolean mRemovable;
        private boolean mEmulated;
        /**
         * Set only by getAllStorages; stays false for every volume from getStorages.
         */
        private boolean mReadOnly;

        /**
         * Package-private, so volumes are created only inside this package.
         */
        StorageVolume(final String device, final File file,
            final String fileSystem)
        {
            super();
            this.device = device;
            this.file = file;
            this.fileSystem = fileSystem;
        }

        public Type getType()
        {
            return mType;
        }

        public boolean isRemovable()
        {
            return mRemovable;
        }

        public boolean isEmulated()
        {
            return mEmulated;
        }

        public boolean isReadOnly()
        {
            return mReadOnly;
        }

        public static enum Type
        {
            INTERNAL,
            EXTERNAL,
            USB
        }

        /**
         * Hash and equality use only the file, to stay consistent with each other. Two volumes at
         * the same path are equal even if their device or file system differ.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (obj == this)
            {
                return true;
            }

            if (obj == null)
            {
                return false;
            }

            if (getClass() != obj.getClass())
            {
                return false;
            }

            final StorageVolume other = (StorageVolume)obj;
            if (file == null)
            {
                if (other.file != null)
                {
                    return false;
                }
            }
            else if (!file.equals(other.file))
            {
                return false;
            }

            return true;
        }

        /**
         * Example: path "/storage/sdcard1", writable, EXTERNAL, removable, not emulated, "vfat"
         * gives "/storage/sdcard1 rw EXTERNAL R vfat". A null type prints as "null".
         */
        @Override
        public String toString()
        {
            return file.getAbsolutePath() + (mReadOnly ? " ro " : " rw ")
                + mType + (mRemovable ? " R " : "") + (mEmulated ? " E " : "")
                + fileSystem;
        }
    }
    /**
     * File name appended directly to a directory path. It already begins with a separator, so the
     * path passed in should not end with one.
     */
    private static final String FLAGFILENAME = "/kyx_sdcard_flag_2015_9_11.txt";
    /**
     * Creation goes through FileUtil.createFile; this method returns nothing and reports no
     * failure.
     */
    public static void createFlagFile(String path){
        String realPath = path+FLAGFILENAME;
        FileUtil.createFile(realPath);
    }
    /**
     * Returns whether the flag file exists under the path, and deletes it when it does. The check
     * therefore succeeds once for each createFlagFile call.
     */
    public static boolean checkFlagFile(String path){
        String targetPath = path+FLAGFILENAME;
        boolean is = FileUtil.checkFileExist(targetPath);
        if(is){
            FileUtil.deleteDir(targetPath);
        }
        return is;
    }
}
