/*
 * Manages task processes: their rows, their tasks, relations and schedules handled together as one
 * assembly, their online status, and their runs. Edits go through requireProcess, so a missing id
 * fails with a 404 StarmapException. Saving an assembly writes tasks first, then relations, whose
 * task ids come from the saved tasks, then the schedule. Runs are only published here as commands;
 * cancel marks a process instance stopped and stops its executing task instances, and recovery
 * republishes failed or stopped tasks. Scheduled fires come in through executeScheduledProcess,
 * which runs only online processes.
 */
package com.rallavex.tse.core.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.exception.StarmapRtException;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.process.CommandPublisher;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.TaskPublisher;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.tse.biz.shared.TaskManager;
import com.rallavex.tse.common.dao.mapper.TaskProcessMapper;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.Holder;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.ProcessAssembly;
import com.rallavex.tse.core.service.query.PageProcessQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskProcessService {

    /**
     * Values stored in the process status column; a scheduled fire starts a run only when the
     * status equals ONLINE.
     */
    private static final int OFFLINE = 0;

    private static final int ONLINE = 1;

    @Resource
    private TaskProcessMapper taskProcessMapper;

    @Resource
    private TaskService taskService;

    @Resource
    private TaskRelationService taskRelationService;

    @Resource
    private TaskManager taskManager;

    @Resource
    private TaskQuartzScheduleService taskQuartzScheduleService;

    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;

    @Resource
    private TaskInstanceService taskInstanceService;

    @Resource
    private CommandPublisher commandPublisher;

    @Resource
    private TaskPublisher taskPublisher;

    @Resource
    private StarmapTaskExecutor starmapTaskExecutor;

    @Resource
    private StarmapScheduler starmapScheduler;

    public TaskProcess get(Long processId) {
        return taskProcessMapper.selectById(processId);
    }

    /**
     * Shared guard for edits: it loads the row and fails with a 404 StarmapException when the id
     * is unknown, so callers can use the result without null checks.
     */
    private TaskProcess requireProcess(Long processId) throws StarmapException {
        TaskProcess process = get(processId);
        if (Objects.isNull(process)) {
            throw new StarmapException(404, "process not exist: " + processId);
        }
        return process;
    }

    /** New processes are offline. */
    public void saveProcess(TaskProcess process) {
        process.setStatus(OFFLINE);
        process.setCreateOperator(Holder.getCurrentOperator());
        process.setUpdateOperator(Holder.getCurrentOperator());
        taskProcessMapper.insert(process);
    }

    /**
     * The existence check runs before the update, so a missing id gives a 404 rather than a silent
     * zero-row update; returns the updated row count.
     */
    public int updateProcess(TaskProcess process) throws StarmapException {
        requireProcess(process.getId());
        process.setUpdateOperator(Holder.getCurrentOperator());
        return taskProcessMapper.updateById(process);
    }

    /**
     * Order matters: each task is removed through TaskManager, then the process's schedules are
     * replaced by an empty list, which also deletes their Quartz jobs, and only then is the
     * process row deleted.
     */
    public void deleteProcess(Long processId, String operator) throws StarmapException {
        requireProcess(processId);
        for (Task task : listTasks(processId)) {
            taskManager.deleteTask(task.getId());
        }
        taskQuartzScheduleService.replaceProcessSchedules(processId, new ArrayList<>());
        taskProcessMapper.deleteById(processId);
    }

    public void onlineProcess(Long processId, String operator) throws StarmapException {
        setStatus(processId, ONLINE);
    }

    public void offlineProcess(Long processId, String operator) throws StarmapException {
        setStatus(processId, OFFLINE);
    }

    /**
     * Reads the whole row and writes it back with the new status and the current operator, so a
     * missing id fails with a 404 before any write.
     */
    private void setStatus(Long processId, int status) throws StarmapException {
        TaskProcess process = requireProcess(processId);
        process.setStatus(status);
        process.setUpdateOperator(Holder.getCurrentOperator());
        taskProcessMapper.updateById(process);
    }

    /**
     * Each filter applies only when set; id and ids can both narrow the result, likeName matches
     * part of the name, and results come newest id first.
     */
    public Page<TaskProcess> pageProcess(Page<TaskProcess> page, PageProcessQuery query) {
        return taskProcessMapper.selectPage(page, new LambdaQueryWrapper<TaskProcess>()
                .eq(query.getId() != null, TaskProcess::getId, query.getId())
                .in(CollectionUtils.isNotEmpty(query.getIds()), TaskProcess::getId, query.getIds())
                .eq(query.getTenantId() != null, TaskProcess::getTenantId, query.getTenantId())
                .eq(query.getWorkspaceId() != null, TaskProcess::getWorkspaceId, query.getWorkspaceId())
                .like(query.getLikeName() != null, TaskProcess::getName, query.getLikeName())
                .orderByDesc(TaskProcess::getId));
    }

    public List<ScheduleConfig> getProcessScheduleConfig(Long processId) {
        return taskQuartzScheduleService.listByProcessId(processId);
    }

    /**
     * Checks that the process exists, then swaps all its schedules for the given ones, copied into
     * a new list before replaceProcessSchedules stamps processId on each.
     */
    public void updateProcessSchedule(Long processId, List<ScheduleConfig> scheduleConfigs, String operator) throws StarmapException {
        requireProcess(processId);
        taskQuartzScheduleService.replaceProcessSchedules(processId, new ArrayList<>(scheduleConfigs));
    }

    /**
     * The process row is inserted first so that its generated id can be stamped on the tasks,
     * relations and schedule; an empty existing map makes every task an insert.
     */
    public Long createProcessAssembly(ProcessAssembly assembly) throws StarmapException {
        saveProcess(assembly.getProcess());
        Long processId = assembly.getProcess().getId();
        saveAssemblyParts(processId, assembly, new HashMap<>());
        return processId;
    }

    /** Tasks are matched by guid: updated, added, and removed when missing; relations and schedule are replaced. */
    public Long updateProcessAssembly(ProcessAssembly assembly) throws StarmapException {
        Long processId = assembly.getProcess().getId();
        // updateProcess runs first, so an unknown process id fails with a 404 before any task,
        // relation or schedule changes.
        updateProcess(assembly.getProcess());
        // Maps the stored tasks by guid; saveAssemblyParts removes each one it matches, so what
        // remains afterwards are the tasks missing from the assembly.
        Map<String, Task> existing = StreamUtils.toMap(listTasks(processId), Task::getGuid);
        // Relations are dropped before saving so that the assembly's relations fully replace the
        // old ones.
        taskRelationService.deleteByProcessId(processId);
        saveAssemblyParts(processId, assembly, existing);
        // Example: with stored guids a, b and c and assembly guids a and d, a is updated in place,
        // d is inserted, and b and c are deleted here.
        for (Task task : existing.values()) {
            taskManager.deleteTask(task.getId());
        }
        return processId;
    }

    private void saveAssemblyParts(Long processId, ProcessAssembly assembly, Map<String, Task> existing) {
        // Collects guid to saved id for every task in the assembly, so relations can refer to
        // tasks by guid before those tasks had ids.
        Map<String, Long> taskIds = new HashMap<>();
        // A null task list counts as empty, and the same holds for relations below.
        for (Task task : Objects.isNull(assembly.getTasks()) ? Collections.<Task>emptyList() : assembly.getTasks()) {
            task.setProcessId(processId);
            task.setUpdateOperator(Holder.getCurrentOperator());
            // Removing the match from existing both finds the old row and marks it as kept.
            Task old = existing.remove(task.getGuid());
            if (Objects.nonNull(old)) {
                task.setId(old.getId());
                taskService.update(task);
            } else {
                // Clears any id sent by the caller, so the insert always creates a new row with a
                // generated id.
                task.setId(null);
                task.setCreateOperator(Holder.getCurrentOperator());
                taskService.save(task);
            }
            taskIds.put(task.getGuid(), task.getId());
        }
        for (TaskRelation relation : Objects.isNull(assembly.getTaskRelations()) ? Collections.<TaskRelation>emptyList() : assembly.getTaskRelations()) {
            relation.setProcessId(processId);
            // An endpoint whose guid names a task in this assembly takes that task's saved id;
            // otherwise the preId already on the relation is kept. The same holds for postId on
            // the next line.
            relation.setPreId(taskIds.getOrDefault(relation.getPreGuid(), relation.getPreId()));
            relation.setPostId(taskIds.getOrDefault(relation.getPostGuid(), relation.getPostId()));
            taskRelationService.save(relation);
        }
        // The schedule is replaced by at most one config, and a null config clears all schedules
        // of the process.
        taskQuartzScheduleService.replaceProcessSchedules(processId, Objects.isNull(assembly.getScheduleConfig())
                ? new ArrayList<>() : Collections.singletonList(assembly.getScheduleConfig()));
    }

    private List<Task> listTasks(Long processId) {
        TaskQuery taskQuery = new TaskQuery();
        taskQuery.setProcessId(processId);
        return taskService.queryTask(taskQuery);
    }

    /**
     * Publishes a MANUAL run command with the given remark and params, and returns whatever
     * execute returns.
     */
    public Long executeProcess(Long processId, String operator, String remark, Map<String, Object> params) {
        return execute(processId, TaskScheduleType.MANUAL, remark, params);
    }

    /** A fire of the process's schedule starts a run only while the process is online. */
    public void executeScheduledProcess(Long processId) {
        TaskProcess process = get(processId);
        if (Objects.nonNull(process) && Objects.equals(process.getStatus(), ONLINE)) {
            execute(processId, TaskScheduleType.CRON, "cron", null);
        }
    }

    /**
     * Checks that the process still exists, throwing an unchecked StarmapRtException with 404 if
     * not. Then it publishes a RUN_PROCESS command tagged with the trigger type, tenant, remark
     * and params; the returned id is whatever publishCommand returns.
     */
    private Long execute(Long processId, TaskScheduleType triggerType, String remark, Map<String, Object> params) {
        TaskProcess process = get(processId);
        if (Objects.isNull(process)) {
            throw new StarmapRtException(404, "process not exist: " + processId);
        }
        return commandPublisher.publishCommand(ProcessCommand.builder()
                .operator(Holder.getCurrentOperator())
                .triggerType(triggerType)
                .tenantId(process.getTenantId())
                .remark(remark)
                .commandType(CommandType.RUN_PROCESS)
                .processId(processId)
                .params(params).build());
    }

    /**
     * Marks the process instance STOPPED before stopping its executing task instances, then clears
     * the pending pre-execution state for that instance from the scheduler's holder. Task
     * instances in any other status are left as they are.
     */
    public void cancel(Long processInstanceId, String reason) {
        TaskProcessInstance processInstance = taskProcessInstanceService.getById(processInstanceId);
        processInstance.setStatus(TaskStatus.STOPPED.getValue());
        taskProcessInstanceService.update(processInstance);
        for (TaskInstance taskInstance : taskInstanceService.listByProcessInstanceId(processInstanceId)) {
            if (Objects.equals(taskInstance.getStatus(), TaskStatus.EXECUTING.getValue())) {
                starmapTaskExecutor.stop(taskInstance.getId(), reason);
            }
        }
        starmapScheduler.getTaskContextFactory().getHolder().removeTaskPreExecution(processInstanceId);
    }

    /** Reruns each task whose latest instance failed or was stopped, setting the process instance executing again first. */
    public Long recoverProcessInstance(Long processInstanceId, String operator, String remark, Map<String, Object> params) {
        TaskProcessInstance processInstance = taskProcessInstanceService.getById(processInstanceId);
        // Looks only at the instance per task returned by mapLatestTaskInstances.
        for (TaskInstance taskInstance : starmapScheduler.mapLatestTaskInstances(processInstanceId).values()) {
            if (Objects.equals(taskInstance.getStatus(), TaskStatus.FAILED.getValue())
                    || Objects.equals(taskInstance.getStatus(), TaskStatus.STOPPED.getValue())) {
                // The status write happens at most once, before the first republished task, and is
                // skipped when the instance is already executing.
                if (!Objects.equals(processInstance.getStatus(), TaskStatus.EXECUTING.getValue())) {
                    processInstance.setStatus(TaskStatus.EXECUTING.getValue());
                    taskProcessInstanceService.update(processInstance);
                }
                // Each failed or stopped task is published again under the same process instance,
                // with the instance's task type and params.
                taskPublisher.publishTask(new TaskExecutionContext(taskInstance.getTaskId(), null, processInstanceId,
                        processInstance.getProcessTaskType(), processInstance.getParams()));
            }
        }
        // Returns the id passed in; if no task qualified, nothing is published and the status is
        // unchanged.
        return processInstanceId;
    }
}
