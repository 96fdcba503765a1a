/*
 * Stores and looks up task definitions through the task mapper: by id, by tenant and guid, by
 * process, or as a filtered page. Writes pass the task straight to the mapper and return the
 * affected row count where the mapper gives one.
 */
package com.rallavex.tse.core.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.tse.common.dao.mapper.TaskMapper;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.core.service.query.PageTaskQuery;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskService {

    @Resource
    private TaskMapper taskMapper;

    public Task get(Long taskId) {
        return taskMapper.selectById(taskId);
    }

    /**
     * LIMIT 1 keeps selectOne to a single row even if a guid repeats within a tenant; with no
     * match the result is null.
     */
    public Task getByGuid(String tenantId, String guid) {
        return taskMapper.selectOne(new LambdaQueryWrapper<Task>().eq(Task::getTenantId, tenantId)
                .eq(Task::getGuid, guid).last("LIMIT 1"));
    }

    public List<Task> listByTaskIds(List<Long> taskIds) {
        // An empty id list returns a new empty list without a query.
        return taskIds.isEmpty() ? new ArrayList<>() : taskMapper.selectBatchIds(taskIds);
    }

    public List<Task> queryTask(TaskQuery query) {
        // Only the query's process id is applied; its other fields are ignored here.
        return taskMapper.selectList(new LambdaQueryWrapper<Task>().eq(Task::getProcessId, query.getProcessId()));
    }

    public Page<Task> pageTask(Page<Task> page, PageTaskQuery query) {
        // Each filter is added only when its value is set, so an empty query pages all tasks,
        // newest id first; guidLike matches anywhere in the guid, while guids is applied only when
        // the list is non-empty.
        return taskMapper.selectPage(page, new LambdaQueryWrapper<Task>()
                .eq(query.getId() != null, Task::getId, query.getId())
                .eq(query.getProcessId() != null, Task::getProcessId, query.getProcessId())
                .eq(query.getTenantId() != null, Task::getTenantId, query.getTenantId())
                .eq(query.getWorkspaceId() != null, Task::getWorkspaceId, query.getWorkspaceId())
                .eq(query.getType() != null, Task::getType, query.getType())
                .like(query.getGuidLike() != null, Task::getGuid, query.getGuidLike())
                .in(CollectionUtils.isNotEmpty(query.getGuids()), Task::getGuid, query.getGuids())
                .orderByDesc(Task::getId));
    }

    public void save(Task task) {
        taskMapper.insert(task);
    }

    public int update(Task task) {
        return taskMapper.updateById(task);
    }

    public int delete(Long taskId) {
        return taskMapper.deleteById(taskId);
    }
}
