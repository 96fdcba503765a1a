/*
 * Reads and writes task instance rows through the mapper: single lookups, filtered pages, lookups
 * by process instance and by executing status, and plain insert and update by id.
 */
package com.rallavex.tse.core.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.tse.common.dao.mapper.TaskInstanceMapper;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskInstanceService {

    @Resource
    private TaskInstanceMapper taskInstanceMapper;

    public TaskInstance getById(Long id) {
        return taskInstanceMapper.selectById(id);
    }

    /**
     * Each condition is added only when its query field is set; the start-time and creation-time
     * bounds are inclusive on both ends, and results come newest id first.
     */
    public Page<TaskInstance> pageTaskInstance(Page<TaskInstance> page, PageTaskInstanceQuery query) {
        LambdaQueryWrapper<TaskInstance> wrapper = new LambdaQueryWrapper<TaskInstance>()
                .eq(query.getId() != null, TaskInstance::getId, query.getId())
                .eq(query.getTaskId() != null, TaskInstance::getTaskId, query.getTaskId())
                .eq(query.getProcessId() != null, TaskInstance::getProcessId, query.getProcessId())
                .eq(query.getStatus() != null, TaskInstance::getStatus, query.getStatus())
                .eq(query.getTenantId() != null, TaskInstance::getTenantId, query.getTenantId())
                .ge(query.getGteStartTime() != null, TaskInstance::getStartTime, query.getGteStartTime())
                .le(query.getLteStartTime() != null, TaskInstance::getStartTime, query.getLteStartTime())
                .ge(query.getGteGmtCreate() != null, TaskInstance::getGmtCreate, query.getGteGmtCreate())
                .le(query.getLteGmtCreate() != null, TaskInstance::getGmtCreate, query.getLteGmtCreate())
                .apply(StringUtils.isNotBlank(query.getCustomQuerySql()), query.getCustomQuerySql())
                .orderByDesc(TaskInstance::getId);
        return taskInstanceMapper.selectPage(page, wrapper);
    }

    /**
     * process_instance_ids holds a comma-separated list, and FIND_IN_SET matches one exact
     * element: id 17 matches '3,17,42' but not '170'. The id is bound as a parameter through {0}.
     */
    public List<TaskInstance> listByProcessInstanceId(Long processInstanceId) {
        return taskInstanceMapper.selectList(new LambdaQueryWrapper<TaskInstance>()
                .apply("FIND_IN_SET({0}, process_instance_ids)", String.valueOf(processInstanceId)));
    }

    /**
     * Compares against the stored value of EXECUTING with no other filter, so rows of every tenant
     * and process are returned.
     */
    public List<TaskInstance> listExecuting() {
        return taskInstanceMapper.selectList(new LambdaQueryWrapper<TaskInstance>()
                .eq(TaskInstance::getStatus, TaskStatus.EXECUTING.getValue()));
    }

    public void save(TaskInstance taskInstance) {
        taskInstanceMapper.insert(taskInstance);
    }

    public void update(TaskInstance taskInstance) {
        taskInstanceMapper.updateById(taskInstance);
    }
}
