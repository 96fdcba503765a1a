/*
 * Extends the core task process model with a schedule type and schedule configuration, so one view
 * object carries both.
 */
package com.rallavex.tse.web.vo;

import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.tse.common.service.facade.constant.TaskScheduleType;
import com.rallavex.tse.common.service.facade.dto.ScheduleConfigDTO;
import lombok.Data;

@Data
public class TaskProcessVO extends TaskProcess {

    private TaskScheduleType scheduleType;

    private ScheduleConfigDTO scheduleConfig;
}
