/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskExecutionContext {

    private Long taskId;

    private Long taskInstanceId;

    private Long processInstanceId;

    private ProcessTaskType processTaskType;

    private Map<String, Object> params;
}
