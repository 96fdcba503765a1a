/*
 * Lombok view bean grouping task ids, per-id pre-execution contexts keyed by task id, and a set of
 * process ids.
 */
package com.rallavex.tse.web.vo;

import com.rallavex.starmap.core.model.TaskPreExecution;
import lombok.Data;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Data
public class TaskExecutingInfoVO {

    private List<Long> dependencyExecuteTask;

    private Map<Long, TaskPreExecution> taskExecutingContexts;

    private Set<Long> executingProcess;
}
