/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.scheduler.task.holder;

import com.rallavex.starmap.core.model.TaskPreExecution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pre-execution records of mergeable runs, in memory: process instance id -> task id -> record.
 */
public class TaskContextHolder {

    private final Map<Long, Map<Long, TaskPreExecution>> records = new ConcurrentHashMap<>();

    public void addTaskPreExecution(TaskPreExecution preExecution) {
        records.computeIfAbsent(preExecution.getProcessId(), k -> new ConcurrentHashMap<>())
                .put(preExecution.getTaskId(), preExecution);
    }

    public void markExecuting(Long taskId, Long processId) {
        TaskPreExecution preExecution = records.getOrDefault(processId, new HashMap<>()).get(taskId);
        if (preExecution != null) {
            preExecution.setIsExecuting(1);
        }
    }

    public void removeTaskPreExecution(Long taskId, Long processId) {
        records.getOrDefault(processId, new HashMap<>()).remove(taskId);
    }

    public void removeTaskPreExecution(Long processId) {
        records.remove(processId);
    }

    /** Process instance id -> record of that task; a null argument matches all. */
    public Map<Long, TaskPreExecution> mapTaskExecution(Long taskId, Long processId, String processTaskType) {
        Map<Long, TaskPreExecution> result = new HashMap<>();
        for (TaskPreExecution preExecution : listPreExecution(processId, null, processTaskType)) {
            if (taskId == null || taskId.equals(preExecution.getTaskId())) {
                result.put(preExecution.getProcessId(), preExecution);
            }
        }
        return result;
    }

    public List<TaskPreExecution> listPreExecution(Long processId, List<Long> taskIds, String processTaskType) {
        List<TaskPreExecution> result = new ArrayList<>();
        records.forEach((id, byTask) -> byTask.values().forEach(preExecution -> {
            if ((processId == null || processId.equals(id))
                    && (taskIds == null || taskIds.contains(preExecution.getTaskId()))
                    && (processTaskType == null || Objects.equals(processTaskType, preExecution.getProcessTaskType()))) {
                result.add(preExecution);
            }
        }));
        return result;
    }
}
