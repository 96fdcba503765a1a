/*
 * Parses JSON text into a fastjson JSONObject.
 */
package com.rallavex.tse.core.service.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class StringToJSONConverter {

    public JSONObject convert(String text) {
        return JSON.parseObject(text);
    }
}
