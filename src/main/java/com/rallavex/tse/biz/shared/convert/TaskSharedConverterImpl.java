/*
 * Implements each conversion field by field, putting free-form data into new top-level maps so the
 * result does not hold the source's map. Nested configs go through copy, which serializes with
 * fastjson and parses into the target type, so a property present on only one side is dropped.
 * TaskManager uses it to turn requests into Tasks and relations, and stored tasks back into DTOs.
 */
package com.rallavex.tse.biz.shared.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;
import com.rallavex.tse.common.service.facade.dto.StrategyConfigDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskProcessDTO;
import com.rallavex.tse.common.service.facade.dto.TaskRelationDTO;

import java.util.HashMap;

/**
 * Every method returns null for null input. Strategy and plugin configs are copied by their JSON
 * form, since the two sides name their fields and enum constants alike.
 */
public class TaskSharedConverterImpl implements TaskSharedConverter {

    @Override
    public TaskProcess convertToProcess(TaskProcessDTO processDTO) {
        if (processDTO == null) {
            return null;
        }
        TaskProcess process = new TaskProcess();
        process.setId(processDTO.getId());
        process.setTenantId(processDTO.getTenantId());
        process.setWorkspaceId(processDTO.getWorkspaceId());
        process.setName(processDTO.getName());
        if (processDTO.getData() != null) {
            // A new HashMap keeps later changes to the DTO's JSON off the process; nested values
            // are still shared.
            process.setData(new HashMap<>(processDTO.getData()));
        }
        process.setStrategyConfig(copy(processDTO.getStrategyConfig(), StrategyConfig.class));
        if (processDTO.getPluginConfig() != null) {
            // The process keeps its plugin config as a map, so it is copied as a map instead of
            // through JSON.
            process.setPluginConfig(new HashMap<>(processDTO.getPluginConfig()));
        }
        return process;
    }

    @Override
    public Task convertToTask(TaskDTO taskDTO) {
        if (taskDTO == null) {
            return null;
        }
        // Schedule type, schedule config and relations are not carried into the Task; TaskManager
        // handles them on its own.
        Task task = new Task();
        task.setId(taskDTO.getId());
        task.setProcessId(taskDTO.getProcessId());
        task.setGuid(taskDTO.getGuid());
        task.setTenantId(taskDTO.getTenantId());
        task.setWorkspaceId(taskDTO.getWorkspaceId());
        task.setType(taskDTO.getType());
        if (taskDTO.getData() != null) {
            task.setData(new HashMap<>(taskDTO.getData()));
        }
        task.setStrategyConfig(copy(taskDTO.getStrategyConfig(), StrategyConfig.class));
        // The Task stores its plugin config as a JSONObject, so the name and params DTO becomes
        // one keyed by its property names.
        task.setPluginConfig(copy(taskDTO.getPluginConfig(), JSONObject.class));
        // TaskManager overwrites these after conversion: both on add, only the update operator on
        // update.
        task.setCreateOperator(taskDTO.getCreateOperator());
        task.setUpdateOperator(taskDTO.getUpdateOperator());
        return task;
    }

    @Override
    public TaskRelation convertTaskRelation(TaskRelationDTO relationDTO) {
        if (relationDTO == null) {
            return null;
        }
        TaskRelation relation = new TaskRelation();
        // All four ends are copied; savePreRelations then overwrites the post side and sets the
        // process.
        relation.setPreId(relationDTO.getPreId());
        relation.setPostId(relationDTO.getPostId());
        relation.setPreGuid(relationDTO.getPreGuid());
        relation.setPostGuid(relationDTO.getPostGuid());
        return relation;
    }

    @Override
    public TaskDTO convertToTaskDTO(Task task) {
        if (task == null) {
            return null;
        }
        TaskDTO taskDTO = new TaskDTO();
        taskDTO.setId(task.getId());
        taskDTO.setProcessId(task.getProcessId());
        taskDTO.setGuid(task.getGuid());
        taskDTO.setTenantId(task.getTenantId());
        taskDTO.setWorkspaceId(task.getWorkspaceId());
        taskDTO.setType(task.getType());
        if (task.getData() != null) {
            // A new JSONObject gives the DTO its own top-level map.
            taskDTO.setData(new JSONObject(task.getData()));
        }
        taskDTO.setStrategyConfig(copy(task.getStrategyConfig(), StrategyConfigDTO.class));
        taskDTO.setPluginConfig(copy(task.getPluginConfig(), PluginConfigDTO.class));
        taskDTO.setCreateOperator(task.getCreateOperator());
        taskDTO.setUpdateOperator(task.getUpdateOperator());
        // Timestamps flow only this way; convertToTask does not copy them back.
        taskDTO.setGmtCreate(task.getGmtCreate());
        taskDTO.setGmtUpdate(task.getGmtUpdate());
        return taskDTO;
    }

    private static <T> T copy(Object source, Class<T> type) {
        // Example: a StrategyConfigDTO with retryTimes 3 becomes {"retryTimes":3}, then a
        // StrategyConfig whose retryTimes is 3; a null source returns null without serializing.
        return source == null ? null : JSON.parseObject(JSON.toJSONString(source), type);
    }
}
