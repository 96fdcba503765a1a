/*
 * Facade form of a task: the stored fields plus schedule and incoming relations, which TaskManager
 * handles apart from the Task conversion.
 */
package com.rallavex.tse.common.service.facade.dto;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.common.service.facade.constant.TaskScheduleType;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class TaskDTO implements Serializable {

    private Long id;

    private Long processId;

    private String guid;

    private String tenantId;

    private String workspaceId;

    private String type;

    private JSONObject data;

    private StrategyConfigDTO strategyConfig;

    private PluginConfigDTO pluginConfig;

    /**
     * On update, null leaves the stored schedules unchanged and MANUAL removes them.
     */
    private TaskScheduleType scheduleType;

    private ScheduleConfigDTO scheduleConfig;

    /**
     * Relations with this task as post side; on update, null keeps the stored ones and an empty
     * list removes them.
     */
    private List<TaskRelationDTO> preTaskRelations;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
