/*
 * Facade form of a process definition; convertToProcess copies data and plugin config into new
 * maps and strategy config through JSON.
 */
package com.rallavex.tse.common.service.facade.dto;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@Data
public class TaskProcessDTO implements Serializable {

    private Long id;

    private String tenantId;

    private String workspaceId;

    private String name;

    private JSONObject data;

    private StrategyConfigDTO strategyConfig;

    private Map<String, Object> pluginConfig;
}
