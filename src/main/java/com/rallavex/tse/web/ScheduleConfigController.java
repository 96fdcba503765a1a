/*
 * Returns the next trigger times of a stored schedule, computed by TaskQuartzScheduleService from
 * the schedule id and a requested count.
 */
package com.rallavex.tse.web;

import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.service.TaskQuartzScheduleService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/schedule-config")
public class ScheduleConfigController {
    @Resource
    private TaskQuartzScheduleService taskQuartzScheduleService;

    /**
     * No HTTP method is set, so GET and POST both match. cnt defaults to 10 when the query
     * parameter is missing.
     */
    @RequestMapping("/{scheduleId}/futureTriggerTime")
    public RestResult<List<Date>> calFutureTriggerTime(@PathVariable Long scheduleId, @RequestParam(defaultValue = "10") Integer cnt){
        return RestResult.success(taskQuartzScheduleService.calFutureTriggerTime(scheduleId, cnt));
    }
}
