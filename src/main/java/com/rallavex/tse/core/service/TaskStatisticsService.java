/*
 * Aggregates task instances for reporting: counts per status and counts per hour of completion.
 * Both queries share one filter built from the request, group in SQL, and map the untyped rows
 * onto data objects through a JSON round trip.
 */
package com.rallavex.tse.core.service;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceHourStatDO;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceStatusStatDO;
import com.rallavex.tse.common.dao.mapper.TaskInstanceMapper;
import com.rallavex.tse.common.dao.query.TaskInstanceQuery;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskStatisticsService {

    @Resource
    private TaskInstanceMapper taskInstanceMapper;

    public List<TaskInstanceStatusStatDO> statTaskByStatus(TaskInstanceQuery query) {
        // Statuses with no instances under the filter have no row at all.
        QueryWrapper<TaskInstance> wrapper = filter(query)
                .select("status", "COUNT(*) AS count")
                .groupBy("status");
        return JSON.parseArray(JSON.toJSONString(taskInstanceMapper.selectMaps(wrapper)), TaskInstanceStatusStatDO.class);
    }

    /**
     * Ended instances counted per hour of their end time, in time order.
     */
    public List<TaskInstanceHourStatDO> statTaskByHour(TaskInstanceQuery query) {
        QueryWrapper<TaskInstance> wrapper = filter(query)
                .select("DATE_FORMAT(end_time, '%Y-%m-%d %H:00') AS hour", "COUNT(*) AS count")
                .isNotNull("end_time")
                .groupBy("hour")
                .orderByAsc("hour");
        return JSON.parseArray(JSON.toJSONString(taskInstanceMapper.selectMaps(wrapper)), TaskInstanceHourStatDO.class);
    }

    private QueryWrapper<TaskInstance> filter(TaskInstanceQuery query) {
        // Each bound applies only when set, and the tenant only when not blank; the time range is
        // on start_time, inclusive at both ends, even for the hourly counts that group by
        // end_time.
        return new QueryWrapper<TaskInstance>()
                .eq(StringUtils.isNotBlank(query.getTenantId()), "tenant_id", query.getTenantId())
                .eq(query.getTaskId() != null, "task_id", query.getTaskId())
                .eq(query.getProcessId() != null, "process_id", query.getProcessId())
                .ge(query.getGteStartTime() != null, "start_time", query.getGteStartTime())
                .le(query.getLteStartTime() != null, "start_time", query.getLteStartTime());
    }
}
