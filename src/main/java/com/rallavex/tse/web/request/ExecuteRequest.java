/*
 * Request body for /task/execute: the command type, the id of the task the command starts from, a
 * remark and fastjson parameters.
 */
package com.rallavex.tse.web.request;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.scheduler.process.command.CommandType;

import lombok.Data;

@Data
public class ExecuteRequest {

    private CommandType commandType;

    private Long startTaskId;

    private String remark;

    private JSONObject param;
}
