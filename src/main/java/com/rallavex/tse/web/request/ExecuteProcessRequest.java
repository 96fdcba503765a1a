/*
 * Request body for starting a process run: a free-text remark plus fastjson parameters.
 */
package com.rallavex.tse.web.request;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class ExecuteProcessRequest {

    private String remark;

    private JSONObject params;
}
