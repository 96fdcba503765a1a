/*
 * Lists a tenant's task queues as VOs and sets each one's executing count. The counts come from
 * per-resource-group task totals that TaskQueueService computes for the same tenant.
 */
package com.rallavex.tse.web;

import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.TaskQueueStat;
import com.rallavex.tse.core.service.TaskQueueService;
import com.rallavex.tse.web.convert.CommonVOConverter;
import com.rallavex.tse.web.vo.TaskQueueVO;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务队列 前端控制器
 */
@RestController
@RequestMapping("/task-queue")
public class TaskQueueController {
    @Resource
    private TaskQueueService taskQueueService;

    @RequestMapping("list")
    public RestResult<List<TaskQueueVO>> listTenantTaskQueue(@RequestParam("tenantId") String tenantId) {
        // Each queue returned for the tenant is converted to a VO by the shared CommonVOConverter
        // instance before counts are attached.
        List<TaskQueueVO> taskQueues = StreamUtils.toList(taskQueueService.listByTenantId(tenantId), CommonVOConverter.INSTANCE::convertToTaskQueueVO);
        List<TaskQueueStat> taskQueueStats = taskQueueService.statTaskQueue(tenantId);
        // Keyed by resource group id. Collectors.toMap throws IllegalStateException if two stats
        // share an id, so the stats are expected to hold one entry per group.
        Map<Long, Integer> taskQueueStatMap = taskQueueStats.stream()
                .collect(Collectors.toMap(TaskQueueStat::getResourceGroupId, TaskQueueStat::getTaskCnt));
        for (TaskQueueVO taskQueue : taskQueues) {
            // A queue whose resource group has no stat entry gets 0 rather than null.
            taskQueue.setExecutingCnt(taskQueueStatMap.getOrDefault(taskQueue.getResourceGroupId(), 0));
        }
        return RestResult.success(taskQueues);
    }
}
