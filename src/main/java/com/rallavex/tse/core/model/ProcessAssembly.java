/*
 * Model-side bundle of one process with its tasks, the relations between them, and at most one
 * schedule config.
 */
package com.rallavex.tse.core.model;

import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskRelation;

import java.util.List;

import lombok.Data;

@Data
public class ProcessAssembly {

    private TaskProcess process;

    private List<Task> tasks;

    private List<TaskRelation> taskRelations;

    private ScheduleConfig scheduleConfig;
}
