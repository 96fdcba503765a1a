/* Stand-in for the starmap scheduler library, which cannot be had here. */
package com.rallavex.starmap.scheduler.process.command;

import com.rallavex.starmap.core.model.ProcessTaskType;

import lombok.Data;

@Data
public class TaskParam {

    private Long taskId;

    private ProcessTaskType processTaskType;
}
