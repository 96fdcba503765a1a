/*
 * Reads a tenant's task queues and counts the tenant's running task instances per resource group.
 * The counting query returns untyped column maps, which a JSON round trip turns into typed
 * statistics.
 */
package com.rallavex.tse.core.service;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.tse.common.dao.mapper.TaskInstanceMapper;
import com.rallavex.tse.common.dao.mapper.TaskQueueMapper;
import com.rallavex.tse.core.model.TaskQueue;
import com.rallavex.tse.core.model.TaskQueueStat;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskQueueService {

    @Resource
    private TaskQueueMapper taskQueueMapper;

    @Resource
    private TaskInstanceMapper taskInstanceMapper;

    public List<TaskQueue> listByTenantId(String tenantId) {
        // Returns every queue row of the tenant in database order; an unknown tenant yields an
        // empty list.
        return taskQueueMapper.selectList(new LambdaQueryWrapper<TaskQueue>().eq(TaskQueue::getTenantId, tenantId));
    }

    /**
     * EXECUTING task instances of the tenant, counted per resource group.
     */
    public List<TaskQueueStat> statTaskQueue(String tenantId) {
        // Instances with no resource group are left out, and a tenant with nothing executing gives
        // an empty list rather than zero counts.
        QueryWrapper<TaskInstance> wrapper = new QueryWrapper<TaskInstance>()
                .select("resource_group_id AS resourceGroupId", "COUNT(*) AS taskCnt")
                .eq("tenant_id", tenantId)
                .eq("status", TaskStatus.EXECUTING.getValue())
                .isNotNull("resource_group_id")
                .groupBy("resource_group_id");
        // selectMaps keys each row by the column aliases, so the aliases must match
        // TaskQueueStat's property names for the JSON round trip to fill them.
        return JSON.parseArray(JSON.toJSONString(taskInstanceMapper.selectMaps(wrapper)), TaskQueueStat.class);
    }
}
