/*
 * Wraps java.io for creating directories and files, existence checks, recursive deletion through
 * IOUtils, UTF-8 reading of whole files or lines, line and Gson JSON writing, and stream-to-file
 * copying. Streams and writers are closed in finally blocks. The write methods print the stack
 * trace and return false on failure, while the read methods and inToWriteNative throw IOException
 * to the caller.
 */
package com.selvatix.core.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 文件与目录的创建、读写和大小。文本一律 UTF-8。
 */
public class FileUtil {

    public static boolean createDir(String path) {
        File dir = new File(path);
        // True when the directory already exists or mkdirs created it with any missing parents;
        // false when a plain file holds the path or creation failed.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** 创建空文件（连同上级目录）；已存在或创建成功返回 true */
    public static boolean createFile(String path) {
        File file = new File(path);
        // An existing path, even a directory, counts as success and is left untouched.
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored; if the parent cannot be made, createNewFile throws and
            // the method returns false.
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean checkFileExist(String path) {
        return new File(path).exists();
    }

    /** 删除文件，或递归删除目录 */
    public static void deleteDir(String path) {
        IOUtils.deleteFile(new File(path));
    }

    public static long getFileSizes(File file) {
        // This is File.length, so a missing file gives 0 and a directory's contents are not
        // summed.
        return file.length();
    }

    /** 读出整个文件 */
    public static String read(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** 按行读出文件，依次加入 lines */
    public static void read(String path, List<String> lines) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * 每项一行写入文件。
     * @param cover true 覆盖原内容，false 追加到末尾
     */
    public static boolean write(List<String> lines, boolean cover, String path) {
        try {
            // The stream's append flag is the inverse of cover: cover true truncates, false
            // appends. Every line, the last included, ends with a single '\n'.
            Writer writer = new OutputStreamWriter(new FileOutputStream(path, !cover), "UTF-8");
            try {
                for (String line : lines) {
                    writer.write(line);
                    writer.write('\n');
                }
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 把列表以 Gson JSON 写入 dir + name（目录不存在时创建）。
     * @param append true 追加，false 覆盖
     * @param pretty true 输出带缩进的 JSON
     */
    public static boolean writeObjectListToFile(List<?> list, String dir, String name, boolean append,
            boolean pretty) {
        // The result is ignored. dir must end with a separator, because the target path is plain
        // concatenation, e.g. "/a/b/" + "list.json".
        createDir(dir);
        Gson gson = pretty ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
        try {
            // With append true the new JSON array is written after whatever the file already
            // holds.
            Writer writer = new OutputStreamWriter(new FileOutputStream(dir + name, append), "UTF-8");
            try {
                writer.write(gson.toJson(list));
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 把输入流写入文件（连同上级目录），写完关闭两端 */
    public static void inToWriteNative(InputStream in, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            // The input is closed here because the finally block below is only reached once the
            // output is open.
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Both ends are closed even when a read or write fails.
            out.close();
            in.close();
        }
    }
}
