/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TaskPreExecution {

    private Long taskId;

    /** The process instance id. */
    private Long processId;

    private String processTaskType;

    private Integer isExecuting;
}
