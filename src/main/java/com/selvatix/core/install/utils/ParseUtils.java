/*
 * Turns the decrypted manifest JSON text into a Mainifest carrying its package name and copy path.
 */
package com.selvatix.core.install.utils;

import com.selvatix.core.install.domain.Mainifest;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {

    /**
     * mainifest.dat 解密后的 json 转为 Mainifest，例如
     * {"packageName":"com.a.b","copyPath":"/sdcard/Android/obb/com.a.b/main.obb"}
     * 缺少任一字段时抛出 JSONException
     */
    public static Mainifest jsonTransMainifest(String json) throws JSONException {
        // Text that is not a JSON object throws JSONException here; keys other than the two read
        // are ignored.
        JSONObject obj = new JSONObject(json);
        Mainifest mainifest = new Mainifest();
        mainifest.setPackageName(obj.getString("packageName"));
        mainifest.setCopyPath(obj.getString("copyPath"));
        return mainifest;
    }
}
