/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.scheduler.process;

import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.scheduler.process.command.CommandType;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ProcessCommand {

    private String operator;

    private TaskScheduleType triggerType;

    private String tenantId;

    private String remark;

    private CommandType commandType;

    /** A TaskParam for the task commands. */
    private Object commandParam;

    /** The process of a RUN_PROCESS command. */
    private Long processId;

    private Map<String, Object> params;
}
