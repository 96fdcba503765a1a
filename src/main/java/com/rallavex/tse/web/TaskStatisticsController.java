/*
 * Exposes two read-only statistics endpoints under /task/statistics. Each binds a
 * TaskInstanceQuery from request parameters and returns TaskStatisticsService's list unchanged
 * inside a successful RestResult.
 */
package com.rallavex.tse.web;

import com.rallavex.tse.common.dao.dataobject.TaskInstanceHourStatDO;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceStatusStatDO;
import com.rallavex.tse.common.dao.query.TaskInstanceQuery;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.service.TaskStatisticsService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/task/statistics")
public class TaskStatisticsController {
    private static final Logger log = LoggerFactory.getLogger(TaskStatisticsController.class);

    @Resource
    private TaskStatisticsService taskStatisticsService;

    /**
     * 按状态统计任务实例数量
     */
    @GetMapping("/statByStatus")
    public RestResult<List<TaskInstanceStatusStatDO>> statTaskByStatus(TaskInstanceQuery taskInstanceQuery) {

        // No field of the bound query is checked or defaulted here, so a request with no
        // parameters passes a query with no fields set straight to the service.
        return RestResult.success(taskStatisticsService.statTaskByStatus(taskInstanceQuery));
    }


    /**
     * 统计任务实例各小时的完成数
     */
    @GetMapping("/statTaskByHour")
    public RestResult<List<TaskInstanceHourStatDO>> statTaskByHour(TaskInstanceQuery taskInstanceQuery) {

        // Uses the same binding as statTaskByStatus; grouping by hour and deciding which instances
        // count as completed are left to the service.
        return RestResult.success(taskStatisticsService.statTaskByHour(taskInstanceQuery));
    }
}
