/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.service;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcessInstance;

import java.util.List;

/**
 * The scheduler's only way to storage; the program that uses the scheduler implements it.
 */
public interface TaskServiceAdapter {

    Task getTask(Long taskId);

    List<Task> listProcessTasks(Long processId);

    List<Long> listPreTaskIds(Long taskId);

    List<Long> listPostTaskIds(Long taskId);

    void saveTaskInstance(TaskInstance taskInstance);

    void updateTaskInstance(TaskInstance taskInstance);

    TaskInstance getTaskInstance(Long taskInstanceId);

    List<TaskInstance> listTaskInstances(Long processInstanceId);

    void saveTaskProcessInstance(TaskProcessInstance processInstance);

    void updateTaskProcessInstance(TaskProcessInstance processInstance);

    TaskProcessInstance getTaskProcessInstance(Long processInstanceId);
}
