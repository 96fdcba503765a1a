/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.scheduler.process.command;

import com.rallavex.starmap.core.model.ProcessTaskType;

import lombok.Data;

@Data
public class TaskParam {

    private Long taskId;

    private ProcessTaskType processTaskType;
}
