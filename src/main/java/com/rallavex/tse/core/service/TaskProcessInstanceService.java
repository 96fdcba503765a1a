/*
 * Thin data access for process instance rows: lookup, delete, filtered paging, and insert or
 * update by id.
 */
package com.rallavex.tse.core.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.tse.common.dao.mapper.TaskProcessInstanceMapper;
import com.rallavex.tse.core.service.query.PageProcessInstanceQuery;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskProcessInstanceService {

    @Resource
    private TaskProcessInstanceMapper taskProcessInstanceMapper;

    public TaskProcessInstance getById(Long id) {
        return taskProcessInstanceMapper.selectById(id);
    }

    /**
     * Returns the number of rows removed, which is 0 if the id was absent.
     */
    public int delete(Long id) {
        return taskProcessInstanceMapper.deleteById(id);
    }

    /**
     * Filters apply only for non-null query fields; the creation-time bounds are inclusive, and
     * results are ordered by descending id.
     */
    public Page<TaskProcessInstance> pageProcessInstance(Page<TaskProcessInstance> page, PageProcessInstanceQuery query) {
        return taskProcessInstanceMapper.selectPage(page, new LambdaQueryWrapper<TaskProcessInstance>()
                .eq(query.getId() != null, TaskProcessInstance::getId, query.getId())
                .eq(query.getProcessId() != null, TaskProcessInstance::getProcessId, query.getProcessId())
                .eq(query.getStartTaskId() != null, TaskProcessInstance::getStartTaskId, query.getStartTaskId())
                .ge(query.getGteGmtCreate() != null, TaskProcessInstance::getGmtCreate, query.getGteGmtCreate())
                .le(query.getLteGmtCreate() != null, TaskProcessInstance::getGmtCreate, query.getLteGmtCreate())
                .orderByDesc(TaskProcessInstance::getId));
    }

    public void save(TaskProcessInstance processInstance) {
        taskProcessInstanceMapper.insert(processInstance);
    }

    public void update(TaskProcessInstance processInstance) {
        taskProcessInstanceMapper.updateById(processInstance);
    }
}
