/*
 * Coordinates task definitions and their runs: it saves, updates and deletes tasks together with
 * their incoming relations and Quartz schedules, reads tasks back with their schedule attached,
 * and starts runs. Writes convert the DTO into a Task, stamp the current operator, store it, then
 * rewrite relations and schedules keyed by the task id. Runs go two ways: executeTask hands a task
 * straight to the task publisher, while the other run methods look the task up and publish a
 * process command carrying the task id, tenant and process id. requireTask guards every run, so a
 * null or unknown id fails with NOT_FOUND.
 */
package com.rallavex.tse.biz.shared;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.scheduler.process.CommandPublisher;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.TaskParam;
import com.rallavex.starmap.scheduler.task.TaskPublisher;
import com.rallavex.tse.biz.shared.convert.TaskSharedConverter;
import com.rallavex.tse.common.service.facade.dto.RpTaskComplementRequest;
import com.rallavex.tse.common.service.facade.dto.ScheduleConfigDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDeleteRequest;
import com.rallavex.tse.common.service.facade.dto.TaskRelationDTO;
import com.rallavex.tse.common.util.Holder;
import com.rallavex.tse.common.util.exception.RallavexException;
import com.rallavex.tse.common.util.exception.TseErrorCode;
import com.rallavex.tse.common.util.executor.CustomExecutorService;
import com.rallavex.tse.core.service.TaskQuartzScheduleService;
import com.rallavex.tse.core.service.TaskRelationService;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.query.PageTaskQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.quartz.CronExpression;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskManager {

    @Resource
    private TaskService taskService;

    @Resource
    private TaskRelationService taskRelationService;

    @Resource
    private TaskQuartzScheduleService taskQuartzScheduleService;

    @Resource
    private TaskPublisher taskPublisher;

    @Resource
    private CommandPublisher commandPublisher;

    /**
     * Pool that runs the jobs queued by asyncDeleteTask.
     */
    @Resource
    private CustomExecutorService customExecutorService;

    /**
     * The task row, its relations and its schedule are written in one transaction, so a rejected
     * cron expression also rolls back the insert.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskDTO addTask(TaskDTO taskDTO) {
        Task task = TaskSharedConverter.INSTANCE.convertToTask(taskDTO);
        task.setCreateOperator(Holder.getCurrentOperator());
        task.setUpdateOperator(Holder.getCurrentOperator());
        taskService.save(task);
        // Copies the id from the saved task back onto the DTO so the caller receives it.
        taskDTO.setId(task.getId());
        // Relations take the stored task's id as their post side, so they can only be saved after
        // the task.
        savePreRelations(task, taskDTO.getPreTaskRelations());
        // With no schedule type, no schedule rows are written.
        if (Objects.nonNull(taskDTO.getScheduleType())) {
            updateTaskScheduleConfig(task.getId(), taskDTO.getScheduleType().getValue(), taskDTO.getScheduleConfig());
        }
        return taskDTO;
    }

    /**
     * Null parts of the DTO choose what stays untouched: null relations keep the stored ones, and
     * a null schedule type keeps the stored schedule.
     */
    public Integer updateTask(TaskDTO taskDTO) {
        Task task = TaskSharedConverter.INSTANCE.convertToTask(taskDTO);
        task.setUpdateOperator(Holder.getCurrentOperator());
        int rows = taskService.update(task);
        if (Objects.nonNull(taskDTO.getPreTaskRelations())) {
            // Relations are replaced whole; an empty list removes every incoming relation.
            taskRelationService.deletePreRelations(task.getId());
            // The task is reloaded so the relations get the stored process id and guid, which the
            // DTO may not carry.
            savePreRelations(taskService.get(task.getId()), taskDTO.getPreTaskRelations());
        }
        if (Objects.nonNull(taskDTO.getScheduleType())) {
            updateTaskScheduleConfig(task.getId(), taskDTO.getScheduleType().getValue(), taskDTO.getScheduleConfig());
        }
        return rows;
    }

    /**
     * Only the pre side comes from the input; process, post id and post guid are always taken from
     * the task, overriding the DTO. A null list saves nothing.
     */
    private void savePreRelations(Task task, List<TaskRelationDTO> preTaskRelations) {
        if (preTaskRelations == null) {
            return;
        }
        for (TaskRelationDTO relationDTO : preTaskRelations) {
            TaskRelation relation = TaskSharedConverter.INSTANCE.convertTaskRelation(relationDTO);
            relation.setProcessId(task.getProcessId());
            relation.setPostId(task.getId());
            relation.setPostGuid(task.getGuid());
            taskRelationService.save(relation);
        }
    }

    public Integer updateTaskScheduleConfig(Long taskId, Integer scheduleType, ScheduleConfigDTO scheduleConfigDTO) {
        // Fails before touching storage when the type or cron is rejected.
        ScheduleConfig scheduleConfig = checkAndGetScheduleConfig(scheduleType, scheduleConfigDTO);
        // The checked config becomes the task's only schedule; MANUAL yields null, passed as an
        // empty list so stored schedules are removed.
        return taskQuartzScheduleService.replaceTaskSchedules(taskId,
                Objects.isNull(scheduleConfig) ? new ArrayList<>() : Collections.singletonList(scheduleConfig));
    }

    /**
     * Deletes the task row, then relations found by its id, then its schedules by replacing them
     * with none; the returned count covers only task rows.
     */
    public Integer deleteTask(Long taskId) {
        int rows = taskService.delete(taskId);
        taskRelationService.deleteByTaskId(taskId);
        taskQuartzScheduleService.replaceTaskSchedules(taskId, new ArrayList<>());
        return rows;
    }

    public void asyncDeleteTask(TaskDeleteRequest request) {
        // A null id list throws here; each id becomes its own pool job, the method returns without
        // waiting, and a failing job's exception does not reach this caller.
        for (Long taskId : request.getTaskIds()) {
            customExecutorService.execute(() -> deleteTask(taskId));
        }
    }

    public TaskDTO get(Long taskId) {
        return withSchedule(taskService.get(taskId));
    }

    public TaskDTO getTaskByGuid(String tenantId, String guid) {
        return withSchedule(taskService.getByGuid(tenantId, guid));
    }

    /**
     * A null task gives null. When several schedules are listed, the last one wins, because each
     * pass overwrites type and config; the schedule type is mapped between the two enums by
     * constant name.
     */
    private TaskDTO withSchedule(Task task) {
        TaskDTO taskDTO = TaskSharedConverter.INSTANCE.convertToTaskDTO(task);
        if (Objects.nonNull(task)) {
            for (ScheduleConfig scheduleConfig : taskQuartzScheduleService.listByTaskId(task.getId())) {
                taskDTO.setScheduleType(com.rallavex.tse.common.service.facade.constant.TaskScheduleType.valueOf(scheduleConfig.getScheduleType().name()));
                taskDTO.setScheduleConfig(convertScheduleConfigToDTO(scheduleConfig));
            }
        }
        return taskDTO;
    }

    public Page<Task> pageTask(Page<Task> page, PageTaskQuery query) {
        return taskService.pageTask(page, query);
    }

    /**
     * Carries only id and cron; the caller sets the schedule type separately.
     */
    public ScheduleConfigDTO convertScheduleConfigToDTO(ScheduleConfig scheduleConfig) {
        ScheduleConfigDTO scheduleConfigDTO = new ScheduleConfigDTO();
        scheduleConfigDTO.setId(scheduleConfig.getId());
        scheduleConfigDTO.setCron(scheduleConfig.getCron());
        return scheduleConfigDTO;
    }

    /** MANUAL gives no schedule; CRON needs a valid Quartz cron expression that fires again. */
    public ScheduleConfig checkAndGetScheduleConfig(Integer scheduleType, ScheduleConfigDTO scheduleConfigDTO) {
        if (Objects.equals(scheduleType, com.rallavex.tse.common.service.facade.constant.TaskScheduleType.MANUAL.getValue())) {
            return null;
        }
        if (!Objects.equals(scheduleType, com.rallavex.tse.common.service.facade.constant.TaskScheduleType.CRON.getValue())) {
            throw new RallavexException(TseErrorCode.PARAM_ERROR, "unknown schedule type: " + scheduleType);
        }
        // A missing DTO and a missing cron both reach the same PARAM_ERROR below.
        String cron = Objects.isNull(scheduleConfigDTO) ? null : scheduleConfigDTO.getCron();
        if (Objects.isNull(cron) || !CronExpression.isValidExpression(cron) || !TaskQuartzScheduleService.firesAgain(cron)) {
            throw new RallavexException(TseErrorCode.PARAM_ERROR, "invalid cron expression, or one that never fires: " + cron);
        }
        // Only type and cron are set; the task id travels to replaceTaskSchedules separately.
        ScheduleConfig scheduleConfig = new ScheduleConfig();
        scheduleConfig.setScheduleType(TaskScheduleType.CRON);
        scheduleConfig.setCron(cron);
        return scheduleConfig;
    }

    /**
     * Skips the command path: the task is handed to the task publisher as a static task with the
     * given parameters, and no id comes back.
     */
    public void executeTask(Long taskId, JSONObject param) {
        requireTask(taskId);
        taskPublisher.publishTask(new TaskExecutionContext(taskId, null, null, ProcessTaskType.STATIC, param));
    }

    /**
     * Runs from this task as a mergeable branch with a manual trigger and no remark; returns
     * whatever id the command publisher gives.
     */
    public Long executeTaskBranch(Long taskId, Map<String, Object> params) {
        return publishCommand(requireTask(taskId), CommandType.RUN_BRANCH_TASK, ProcessTaskType.MERGEABLE,
                TaskScheduleType.MANUAL, null, params);
    }

    /**
     * The caller picks the command type; the stored task supplies tenant and process.
     */
    public Long execute(CommandType commandType, Long startTaskId, String remark, Map<String, Object> param) {
        return publishCommand(requireTask(startTaskId), commandType, ProcessTaskType.STATIC, TaskScheduleType.MANUAL, remark, param);
    }

    public Long executeComplement(RpTaskComplementRequest request) {
        // The request's own params object is reused when present, so the override key is written
        // into it.
        JSONObject params = Objects.isNull(request.getParams()) ? new JSONObject() : request.getParams();
        // Example: params null and bizDate set give a new object holding only this key.
        params.put("system.datetime.override", request.getBizDate());
        return publishCommand(requireTask(request.getTaskId()), CommandType.RUN_BRANCH_TASK, ProcessTaskType.STATIC,
                TaskScheduleType.MANUAL, request.getRemark(), params);
    }

    /**
     * Used for cron firings: trigger type CRON, remark "cron", no params; the published id is
     * discarded.
     */
    public void executeScheduledTask(Long taskId) {
        publishCommand(requireTask(taskId), CommandType.RUN_BRANCH_TASK, ProcessTaskType.STATIC, TaskScheduleType.CRON, "cron", null);
    }

    /**
     * Builds the command shared by every run except executeTask: tenant and process come from the
     * stored task, the operator from Holder, and the task id with its process task type goes in
     * the command param.
     */
    private Long publishCommand(Task task, CommandType commandType, ProcessTaskType processTaskType,
                                TaskScheduleType triggerType, String remark, Map<String, Object> params) {
        TaskParam taskParam = new TaskParam();
        taskParam.setTaskId(task.getId());
        taskParam.setProcessTaskType(processTaskType);
        return commandPublisher.publishCommand(ProcessCommand.builder()
                .operator(Holder.getCurrentOperator())
                .triggerType(triggerType)
                .tenantId(task.getTenantId())
                .remark(remark)
                .commandType(commandType)
                .commandParam(taskParam)
                .processId(task.getProcessId())
                .params(params).build());
    }

    private Task requireTask(Long taskId) {
        // A null id skips the lookup and fails the same way as an id with no stored task.
        Task task = Objects.isNull(taskId) ? null : taskService.get(taskId);
        if (Objects.isNull(task)) {
            throw new RallavexException(TseErrorCode.NOT_FOUND, "task not exist: " + taskId);
        }
        return task;
    }
}
