/*
 * Lombok data bean pairing a schedule type with its schedule configuration DTO.
 */
package com.rallavex.tse.web.request;

import com.rallavex.tse.common.service.facade.constant.TaskScheduleType;
import com.rallavex.tse.common.service.facade.dto.ScheduleConfigDTO;
import lombok.Data;

@Data
public class ScheduleConfigRequest {

    private TaskScheduleType scheduleType;

    private ScheduleConfigDTO scheduleConfig;
}
