/*
 * Bridges the scheduler's storage interface to the task, relation, instance and process instance
 * services, mostly by plain delegation. Saving a task instance also stamps it with this node's
 * address and with the first resource group whose rule accepts its task, then writes a start line
 * to the instance log. Updating an instance writes a line for its new status. Both log writes pass
 * the instance id and start time to the log appender, so an instance that gets logged must carry a
 * start time.
 */
package com.rallavex.tse.core.service;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.service.TaskServiceAdapter;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.tse.base.log.TaskLogAppender;
import com.rallavex.tse.common.util.IpUtils;
import com.rallavex.tse.core.model.ResourceGroup;
import com.rallavex.tse.core.service.resource.RuleEvaluator;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The scheduler's access to storage. New task instances record this node's ip and their resource
 * group, and every instance's start and status changes go to its task log.
 */
@Service
public class TaskServiceAdapterImpl implements TaskServiceAdapter {

    private static final Logger log = LoggerFactory.getLogger(TaskServiceAdapterImpl.class);

    @Resource
    private TaskService taskService;

    @Resource
    private TaskRelationService taskRelationService;

    @Resource
    private TaskInstanceService taskInstanceService;

    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;

    @Resource
    private ResourceGroupService resourceGroupService;

    @Resource
    private TaskLogAppender taskLogAppender;

    @Override
    public Task getTask(Long taskId) {
        return taskService.get(taskId);
    }

    @Override
    public List<Task> listProcessTasks(Long processId) {
        // The query is built with only the process id set, since TaskService.queryTask filters on
        // that alone.
        TaskQuery taskQuery = new TaskQuery();
        taskQuery.setProcessId(processId);
        return taskService.queryTask(taskQuery);
    }

    @Override
    public List<Long> listPreTaskIds(Long taskId) {
        return taskRelationService.listPreTaskIds(taskId);
    }

    @Override
    public List<Long> listPostTaskIds(Long taskId) {
        return taskRelationService.listPostTaskIds(taskId);
    }

    @Override
    public void saveTaskInstance(TaskInstance taskInstance) {
        // A null param map is replaced with an empty one so the ip can be stored in it.
        if (taskInstance.getParam() == null) {
            taskInstance.setParam(new HashMap<>());
        }
        // MasterClusterManager falls back to this ip when an instance has no workerIp.
        taskInstance.getParam().put("instanceIp", IpUtils.getLocalAddress());
        // The task is looked up by the instance's task id; if it is gone or has no tenant, the
        // resource group stays null.
        taskInstance.setResourceGroupId(matchResourceGroup(getTask(taskInstance.getTaskId())));
        taskInstanceService.save(taskInstance);
        // Written only after the save returns, so a failed save logs nothing.
        appendLog(taskInstance, "task instance " + taskInstance.getId() + " of task " + taskInstance.getTaskId()
                + " started on " + IpUtils.getLocalAddress());
    }

    /** The first group of the task's tenant whose rule holds for the task, else null. */
    private Long matchResourceGroup(Task task) {
        if (task == null || task.getTenantId() == null) {
            return null;
        }
        // Groups are tried in the order the service lists them and the first match wins, so a task
        // fitting two groups lands in whichever comes first.
        for (ResourceGroup group : resourceGroupService.listByTenantId(task.getTenantId())) {
            try {
                // A group without a rule config is skipped rather than matching every task.
                if (group.getRuleConfig() != null && new RuleEvaluator(group.getRuleConfig().getRuleEvalExpr()).evaluate(task)) {
                    return group.getId();
                }
            } catch (RuntimeException e) {
                // An expression that fails to parse or evaluate only skips this group; the loop
                // goes on with the next.
                log.warn("rule of resource group {} does not apply to task {}", group.getId(), task.getId(), e);
            }
        }
        return null;
    }

    @Override
    public void updateTaskInstance(TaskInstance taskInstance) {
        taskInstanceService.update(taskInstance);
        // Only a status equal to a known TaskStatus value produces a log line; an unknown one is
        // still saved but not logged. For instance 7 in EXECUTING with message "timeout" the line
        // reads "task instance 7 EXECUTING: timeout".
        for (TaskStatus status : TaskStatus.values()) {
            if (Objects.equals(status.getValue(), taskInstance.getStatus())) {
                appendLog(taskInstance, "task instance " + taskInstance.getId() + " " + status.name()
                        + (taskInstance.getMessage() == null ? "" : ": " + taskInstance.getMessage()));
            }
        }
    }

    private void appendLog(TaskInstance taskInstance, String line) {
        // getStartTime must not be null here, since it is converted to an Instant for the
        // appender.
        taskLogAppender.append(String.valueOf(taskInstance.getId()), taskInstance.getStartTime().toInstant(), line);
    }

    @Override
    public TaskInstance getTaskInstance(Long taskInstanceId) {
        return taskInstanceService.getById(taskInstanceId);
    }

    @Override
    public List<TaskInstance> listTaskInstances(Long processInstanceId) {
        return taskInstanceService.listByProcessInstanceId(processInstanceId);
    }

    @Override
    public void saveTaskProcessInstance(TaskProcessInstance processInstance) {
        taskProcessInstanceService.save(processInstance);
    }

    @Override
    public void updateTaskProcessInstance(TaskProcessInstance processInstance) {
        taskProcessInstanceService.update(processInstance);
    }

    @Override
    public TaskProcessInstance getTaskProcessInstance(Long processInstanceId) {
        return taskProcessInstanceService.getById(processInstanceId);
    }
}
