/*
 * Finds and manages the on-device log files: a cache file and a post file kept in one log
 * directory. getFile and the two name helpers always resolve through getBaseDir(context, true), so
 * they use the per-package folder under MobileUtils' external path and create it when it is
 * missing. copyFile appends one file onto another and removes the source only after a complete
 * copy, while closeOutputStream closes a stream and swallows any error.
 */
package com.selvatix.core.analytics.v1.utils;

import android.content.Context;
import android.util.Log;

import com.selvatix.core.utils.MobileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static File getBaseDir(Context context) {
        return getBaseDir(context, true);
    }

    /**
     * Accepts null; any Throwable from close is printed and swallowed, so the caller never learns
     * whether buffered data failed to flush.
     */
    public static void closeOutputStream(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static File getTempFileName(Context context) {
        return getFile(context, "logcache.dat");
    }

    public static File getPostFileName(Context context) {
        return getFile(context, "log.dat");
    }

    public static boolean isSDCardMounted() {
        return true;
    }

    // Appends source to dist; on success the source is deleted, on failure a newly created dist is removed.
    public static boolean copyFile(File source, File dist) {
        boolean ret = false;

        InputStream ins = null;
        OutputStream out = null;

        // Records whether dist was absent before the copy, so a failed append deletes only a file
        // this call created and leaves an existing dist in place, with any bytes already appended
        // to it.
        boolean not_exists = true;

        try {
            if (source.exists()) {
                not_exists = !dist.exists();

                ins = new FileInputStream(source);
                // Opened in append mode, so what dist already holds is kept and the source bytes
                // follow it, copied 1024 bytes at a time.
                out = new FileOutputStream(dist, true);
                byte[] b = new byte[1024];
                int len = 0;
                while ((len = ins.read(b)) != -1) {
                    out.write(b, 0, len);
                }
            } else {
                // A missing source returns false before either stream is opened, so dist is not
                // touched.
                return false;
            }
            ret = true;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                    if (!ret) {
                        if (not_exists) {
                            dist.delete();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (ins != null) {
                try {
                    ins.close();
                    // The source is deleted only after its stream closes and only when the copy
                    // succeeded; the delete result is only logged, so the method still returns
                    // true when the delete fails.
                    if (ret) {
                        boolean deleteSource = source.delete();
                        Log.i("mzw_ana", "delete:" + deleteSource);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return ret;
    }

    public static File getFile(Context context, String fileName) {
        return new File(getBaseDir(context), fileName);
    }

    /**
     * With external set the path is the external memory path plus /jaldara/logs/<package>/,
     * otherwise the files directory plus /mzwlogs/. The mkdirs result is ignored, so the returned
     * File may not exist if creating it failed.
     */
    public static File getBaseDir(Context context, boolean external) {
        String path;
        if (external) {
            path =
                    MobileUtils.getExternalMemoryPath(context) + "/jaldara/logs/" +
                            context.getPackageName() + "/";
        } else {
            path = context.getFilesDir().getAbsolutePath() + "/mzwlogs/";
        }

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }
}
