/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.common.utils.AssertUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.core.model.TriggerPostStrategyEnum;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.task.holder.TaskContextHolder;
import com.rallavex.starmap.service.TaskServiceAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Starts task instances, which then wait for their worker's report, and moves a run on when one ends.
 */
public class StarmapTaskExecutor {

    private final StarmapScheduler starmapScheduler;

    private final TaskPublisher taskPublisher;

    public StarmapTaskExecutor(StarmapScheduler starmapScheduler, TaskPublisher taskPublisher) {
        this.starmapScheduler = starmapScheduler;
        this.taskPublisher = taskPublisher;
    }

    public void execute(TaskExecutionContext ctx) {
        try {
            TaskServiceAdapter adapter = starmapScheduler.getTaskServiceAdapter();
            Task task = adapter.getTask(ctx.getTaskId());
            AssertUtils.notNull(task, "task not exist: " + ctx.getTaskId());
            TaskInstance taskInstance = new TaskInstance();
            taskInstance.setTaskId(task.getId());
            taskInstance.setProcessId(task.getProcessId());
            taskInstance.setTenantId(task.getTenantId());
            taskInstance.setStatus(TaskStatus.EXECUTING.getValue());
            taskInstance.setStartTime(new Date());
            taskInstance.setParam(ctx.getParams() == null ? new HashMap<>() : new HashMap<>(ctx.getParams()));
            if (ctx.getProcessInstanceId() != null) {
                taskInstance.setProcessInstanceIds(String.valueOf(ctx.getProcessInstanceId()));
                Set<Long> runTaskIds = starmapScheduler.listRunTaskIds(adapter.getTaskProcessInstance(ctx.getProcessInstanceId()));
                taskInstance.setPostTaskIds(adapter.listPostTaskIds(task.getId()).stream()
                        .filter(runTaskIds::contains).collect(Collectors.toList()));
            }
            adapter.saveTaskInstance(taskInstance);
            ctx.setTaskInstanceId(taskInstance.getId());
            if (ctx.getProcessInstanceId() != null) {
                starmapScheduler.getTaskContextFactory().getHolder().markExecuting(task.getId(), ctx.getProcessInstanceId());
            }
        } finally {
            taskPublisher.executed(ctx);
        }
    }

    public void complete(TaskExecutionContext ctx, ExecutionResult result) {
        TaskStatus status = result.isSuccess() ? TaskStatus.SUCCESS : TaskStatus.FAILED;
        end(ctx.getTaskInstanceId(), status, result.getMessage());
    }

    public void stop(Long taskInstanceId, String reason) {
        end(taskInstanceId, TaskStatus.STOPPED, reason);
    }

    private synchronized void end(Long taskInstanceId, TaskStatus status, String message) {
        TaskServiceAdapter adapter = starmapScheduler.getTaskServiceAdapter();
        TaskInstance taskInstance = adapter.getTaskInstance(taskInstanceId);
        if (taskInstance == null || !TaskStatus.EXECUTING.getValue().equals(taskInstance.getStatus())) {
            return;
        }
        taskInstance.setStatus(status.getValue());
        taskInstance.setEndTime(new Date());
        taskInstance.setMessage(message);
        adapter.updateTaskInstance(taskInstance);
        if (taskInstance.getProcessInstanceIds() == null) {
            return;
        }
        Long processInstanceId = Long.valueOf(taskInstance.getProcessInstanceIds());
        TaskProcessInstance processInstance = adapter.getTaskProcessInstance(processInstanceId);
        if (processInstance == null || !TaskStatus.EXECUTING.getValue().equals(processInstance.getStatus())) {
            return;
        }
        TaskContextHolder holder = starmapScheduler.getTaskContextFactory().getHolder();
        holder.removeTaskPreExecution(taskInstance.getTaskId(), processInstanceId);
        Set<Long> runTaskIds = starmapScheduler.listRunTaskIds(processInstance);
        Map<Long, TaskInstance> latest = starmapScheduler.mapLatestTaskInstances(processInstanceId);
        boolean published = false;
        if (continuesDownstream(taskInstance)) {
            for (Long postId : adapter.listPostTaskIds(taskInstance.getTaskId())) {
                if (!runTaskIds.contains(postId) || latest.containsKey(postId)) {
                    continue;
                }
                boolean ready = adapter.listPreTaskIds(postId).stream().filter(runTaskIds::contains)
                        .allMatch(preId -> latest.containsKey(preId) && continuesDownstream(latest.get(preId)));
                if (ready) {
                    taskPublisher.publishTask(new TaskExecutionContext(postId, null, processInstanceId,
                            processInstance.getProcessTaskType(), processInstance.getParams()));
                    published = true;
                }
            }
        }
        boolean executing = latest.values().stream().anyMatch(i -> TaskStatus.EXECUTING.getValue().equals(i.getStatus()));
        if (!published && !executing && !taskPublisher.hasPending(processInstanceId)) {
            boolean success = runTaskIds.stream().allMatch(id -> latest.containsKey(id)
                    && TaskStatus.SUCCESS.getValue().equals(latest.get(id).getStatus()));
            processInstance.setStatus((success ? TaskStatus.SUCCESS : TaskStatus.FAILED).getValue());
            adapter.updateTaskProcessInstance(processInstance);
            holder.removeTaskPreExecution(processInstanceId);
        }
    }

    /** A task's end lets its post tasks run when it succeeded, or its strategy continues past its failure or stop. */
    private boolean continuesDownstream(TaskInstance taskInstance) {
        if (TaskStatus.SUCCESS.getValue().equals(taskInstance.getStatus())) {
            return true;
        }
        Task task = starmapScheduler.getTaskServiceAdapter().getTask(taskInstance.getTaskId());
        StrategyConfig strategy = task == null ? null : task.getStrategyConfig();
        if (strategy == null || strategy.getTriggerPostStrategy() == null) {
            return false;
        }
        TriggerPostStrategyEnum needed = Objects.equals(taskInstance.getStatus(), TaskStatus.FAILED.getValue())
                ? TriggerPostStrategyEnum.FAILED_CONTINUE : TriggerPostStrategyEnum.STOPPED_CONTINUE;
        return strategy.getTriggerPostStrategy().contains(needed);
    }
}
