/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.scheduler;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.task.DirectedTaskIterator;
import com.rallavex.starmap.scheduler.task.holder.TaskContextFactory;
import com.rallavex.starmap.service.TaskServiceAdapter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class StarmapScheduler {

    private final TaskServiceAdapter taskServiceAdapter;

    private final TaskContextFactory taskContextFactory = new TaskContextFactory();

    public StarmapScheduler(TaskServiceAdapter taskServiceAdapter) {
        this.taskServiceAdapter = taskServiceAdapter;
    }

    public TaskServiceAdapter getTaskServiceAdapter() {
        return taskServiceAdapter;
    }

    public TaskContextFactory getTaskContextFactory() {
        return taskContextFactory;
    }

    /** The latest instance of each task of a run, by task id. */
    public Map<Long, TaskInstance> mapLatestTaskInstances(Long processInstanceId) {
        return taskServiceAdapter.listTaskInstances(processInstanceId).stream()
                .collect(Collectors.toMap(TaskInstance::getTaskId, i -> i, (a, b) -> a.getId() > b.getId() ? a : b));
    }

    /**
     * The tasks of a run: the start task for RUN_TASK, all reached downstream of it for
     * RUN_BRANCH_TASK, all tasks of the process for RUN_PROCESS.
     */
    public Set<Long> listRunTaskIds(TaskProcessInstance processInstance) {
        if (processInstance.getCommandType() == CommandType.RUN_PROCESS) {
            return taskServiceAdapter.listProcessTasks(processInstance.getProcessId()).stream()
                    .map(Task::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        }
        if (processInstance.getCommandType() == CommandType.RUN_TASK) {
            return Collections.singleton(processInstance.getStartTaskId());
        }
        DirectedTaskIterator iterator = new DirectedTaskIterator(processInstance.getStartTaskId(), taskServiceAdapter);
        iterator.forEachTaskRelation((preId, postId) -> true);
        return iterator.getUsedTaskIds();
    }
}
