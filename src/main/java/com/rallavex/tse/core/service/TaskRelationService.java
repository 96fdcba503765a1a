/*
 * Reads and deletes the edges of the task graph, each relation linking a pre task to a post task
 * within a process. Lookups in one direction return the task ids at the other end of the edges.
 * The deletes remove edges by task or by whole process and return the number of rows removed.
 */
package com.rallavex.tse.core.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.tse.common.dao.mapper.TaskRelationMapper;
import com.rallavex.tse.common.util.StreamUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskRelationService {

    @Resource
    private TaskRelationMapper taskRelationMapper;

    /**
     * Finds the edges ending at this task and returns their starting tasks, that is, the tasks it
     * depends on.
     */
    public List<Long> listPreTaskIds(Long taskId) {
        return StreamUtils.toList(taskRelationMapper.selectList(new LambdaQueryWrapper<TaskRelation>()
                .eq(TaskRelation::getPostId, taskId)), TaskRelation::getPreId);
    }

    public List<Long> listPostTaskIds(Long taskId) {
        return StreamUtils.toList(taskRelationMapper.selectList(new LambdaQueryWrapper<TaskRelation>()
                .eq(TaskRelation::getPreId, taskId)), TaskRelation::getPostId);
    }

    /** The relations whose pre or post task is in the list. */
    public List<TaskRelation> listRelationByTaskIds(List<Long> taskIds) {
        // An empty id list returns at once, so no IN condition is built from an empty list.
        if (taskIds.isEmpty()) {
            return new ArrayList<>();
        }
        return taskRelationMapper.selectList(new LambdaQueryWrapper<TaskRelation>()
                .in(TaskRelation::getPreId, taskIds).or().in(TaskRelation::getPostId, taskIds));
    }

    public void save(TaskRelation relation) {
        taskRelationMapper.insert(relation);
    }

    /**
     * Removes only the edges ending at the task and leaves its links to later tasks in place.
     */
    public int deletePreRelations(Long taskId) {
        return taskRelationMapper.delete(new LambdaQueryWrapper<TaskRelation>().eq(TaskRelation::getPostId, taskId));
    }

    /**
     * Removes edges in both directions, so the task is cut out of the graph entirely.
     */
    public int deleteByTaskId(Long taskId) {
        return taskRelationMapper.delete(new LambdaQueryWrapper<TaskRelation>()
                .eq(TaskRelation::getPreId, taskId).or().eq(TaskRelation::getPostId, taskId));
    }

    public int deleteByProcessId(Long processId) {
        return taskRelationMapper.delete(new LambdaQueryWrapper<TaskRelation>().eq(TaskRelation::getProcessId, processId));
    }
}
