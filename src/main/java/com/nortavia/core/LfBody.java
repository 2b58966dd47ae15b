/*
 * Key-value message body that stores every value as a byte array. The put overloads return this so
 * calls can be chained, ignore null keys or values, and overwrite an earlier value under the same
 * key. Strings and numbers are stored through getBytes(), which uses the platform default charset
 * (UTF-8 on Android).
 */
package com.nortavia.core;

import com.nortavia.utils.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LfBody {
    private final Map<String, byte[]> datas = new HashMap<String, byte[]>();

    public LfBody() {

    }

    /**
     * 使用JSONObject初始化数据
     *
     * @param json 默认使用UTF-8编码
     */
    public LfBody(JSONObject json) {
        put(json);
    }

    /**
     * 使用String类型填装数据
     */
    public LfBody put(String key, String param) {
        if (key != null && param != null) {
            datas.put(key, param.getBytes());
        }
        return this;
    }

    /**
     * 使用Number类型填装数据
     */
    public LfBody put(String key, Number param) {
        if (key != null && param != null) {
            datas.put(key, param.toString().getBytes());
        }
        return this;
    }

    //使用文件类型填装数据
    public LfBody put(String key, File file) {
        if (key != null && file != null) {
            datas.put(key, FileUtil.load(file));
        }
        return this;
    }

    /**
     * 使用JSONObject类型填装数据
     */
    public LfBody put(JSONObject json) {
        // Non-string values, including nested objects and arrays, are stored as their toString
        // text. A JSON null comes back as JSONObject.NULL rather than Java null, so it is stored
        // as the text "null".
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Object param = json.get(key);
                    if (param != null) {
                        if (param instanceof String) {
                            datas.put(key, ((String) param).getBytes());
                        } else if (param instanceof Number) {
                            datas.put(key, param.toString().getBytes());
                        } else {
                            datas.put(key, param.toString().getBytes());
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return this;
    }

    /**
     * 根据Key获得UTF-8编码字符串
     */
    public String get(String key) {
        // Returns null for an absent key; it decodes with the same default charset the put methods
        // encode with.
        byte[] data = datas.get(key);
        return data == null ? null : new String(data);
    }
}
