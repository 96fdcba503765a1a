/*
 * Facade form of a whole process: its definition, its tasks, the relations between them, and one
 * schedule given as a facade type plus a cron config.
 */
package com.rallavex.tse.common.service.facade.dto;

import com.rallavex.tse.common.service.facade.constant.TaskScheduleType;
import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ProcessAssemblyDTO implements Serializable {

    private TaskProcessDTO process;

    private List<TaskDTO> tasks;

    private List<TaskRelationDTO> taskRelations;

    private TaskScheduleType scheduleType;

    private ScheduleConfigDTO scheduleConfig;
}
