/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.scheduler.process;

import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.TaskParam;
import com.rallavex.starmap.scheduler.task.TaskPublisher;
import com.rallavex.starmap.service.TaskServiceAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Handles a command at once: saves its process instance and publishes its start tasks.
 */
public class CommandPublisher {

    private final StarmapScheduler starmapScheduler;

    private final TaskPublisher taskPublisher;

    public CommandPublisher(StarmapScheduler starmapScheduler, TaskPublisher taskPublisher) {
        this.starmapScheduler = starmapScheduler;
        this.taskPublisher = taskPublisher;
    }

    public Long publishCommand(ProcessCommand command) {
        TaskServiceAdapter adapter = starmapScheduler.getTaskServiceAdapter();
        TaskProcessInstance processInstance = new TaskProcessInstance();
        processInstance.setCommandType(command.getCommandType());
        processInstance.setTriggerType(command.getTriggerType());
        processInstance.setTenantId(command.getTenantId());
        processInstance.setOperator(command.getOperator());
        processInstance.setRemark(command.getRemark());
        processInstance.setParams(command.getParams());
        processInstance.setStatus(TaskStatus.EXECUTING.getValue());
        ProcessTaskType processTaskType = ProcessTaskType.STATIC;
        if (command.getCommandType() == CommandType.RUN_PROCESS) {
            processInstance.setProcessId(command.getProcessId());
        } else {
            TaskParam taskParam = (TaskParam) command.getCommandParam();
            processInstance.setStartTaskId(taskParam.getTaskId());
            if (taskParam.getProcessTaskType() != null) {
                processTaskType = taskParam.getProcessTaskType();
            }
        }
        processInstance.setProcessTaskType(processTaskType);
        adapter.saveTaskProcessInstance(processInstance);
        Long processInstanceId = processInstance.getId();

        Set<Long> runTaskIds = starmapScheduler.listRunTaskIds(processInstance);
        if (processTaskType == ProcessTaskType.MERGEABLE) {
            for (Long taskId : runTaskIds) {
                starmapScheduler.getTaskContextFactory().getHolder().addTaskPreExecution(
                        new TaskPreExecution(taskId, processInstanceId, processTaskType.name(), 0));
            }
        }
        List<Long> startTaskIds = Collections.singletonList(processInstance.getStartTaskId());
        if (command.getCommandType() == CommandType.RUN_PROCESS) {
            startTaskIds = runTaskIds.stream().filter(id -> adapter.listPreTaskIds(id).isEmpty()).collect(Collectors.toList());
        }
        for (Long taskId : startTaskIds) {
            taskPublisher.publishTask(new TaskExecutionContext(taskId, null, processInstanceId, processTaskType, command.getParams()));
        }
        return processInstanceId;
    }
}
