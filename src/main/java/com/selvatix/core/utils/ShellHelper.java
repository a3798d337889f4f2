/*
 * Runs one command through the system shell and returns everything it printed.
 */
package com.selvatix.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 执行一条 shell 命令。
 */
public class ShellHelper {

    /** 通过 sh -c 执行命令，等待结束，返回标准输出与错误输出合并后的文本 */
    public static String exec(String command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            // Output is drained before waitFor, so a process that fills its pipe buffer cannot
            // block waiting for a reader.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        process.waitFor();
        // Decoding uses the platform default charset, and the exit code is not returned.
        return out.toString();
    }
}
