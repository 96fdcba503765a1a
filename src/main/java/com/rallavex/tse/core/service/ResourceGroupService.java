/*
 * Manages resource groups per tenant and keeps each group paired with a task queue. save inserts
 * the group and then a TaskQueue row pointing at its new id, and deleteById removes the group's
 * queues before the group. Both run in a transaction, so the pair changes together. Operator
 * fields come from Holder at the time of each call.
 */
package com.rallavex.tse.core.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.tse.common.dao.mapper.ResourceGroupMapper;
import com.rallavex.tse.common.dao.mapper.TaskQueueMapper;
import com.rallavex.tse.common.util.Holder;
import com.rallavex.tse.core.model.ResourceGroup;
import com.rallavex.tse.core.model.TaskQueue;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ResourceGroupService {

    @Resource
    private ResourceGroupMapper resourceGroupMapper;

    @Resource
    private TaskQueueMapper taskQueueMapper;

    public List<String> listAllTenantIds() {
        // Selects the raw tenant_id column with DISTINCT, so each tenant that has at least one
        // group appears once.
        return resourceGroupMapper.selectObjs(new QueryWrapper<ResourceGroup>().select("DISTINCT tenant_id"));
    }

    /**
     * A null tenantId drops the filter and returns the groups of every tenant.
     */
    public List<ResourceGroup> listByTenantId(String tenantId) {
        return resourceGroupMapper.selectList(new LambdaQueryWrapper<ResourceGroup>()
                .eq(tenantId != null, ResourceGroup::getTenantId, tenantId));
    }

    @Transactional(rollbackFor = Exception.class)
    public Long save(ResourceGroup resourceGroup) {
        resourceGroup.setCreateOperator(Holder.getCurrentOperator());
        resourceGroup.setUpdateOperator(Holder.getCurrentOperator());
        resourceGroupMapper.insert(resourceGroup);
        TaskQueue taskQueue = new TaskQueue();
        taskQueue.setTenantId(resourceGroup.getTenantId());
        // Uses the id that the group insert just filled in, so the queue must be inserted after
        // the group.
        taskQueue.setResourceGroupId(resourceGroup.getId());
        taskQueue.setCreateOperator(Holder.getCurrentOperator());
        taskQueue.setUpdateOperator(Holder.getCurrentOperator());
        taskQueueMapper.insert(taskQueue);
        return resourceGroup.getId();
    }

    /**
     * Only the group row changes; the paired task queue is not touched.
     */
    public Integer updateById(ResourceGroup resourceGroup) {
        resourceGroup.setUpdateOperator(Holder.getCurrentOperator());
        return resourceGroupMapper.updateById(resourceGroup);
    }

    @Transactional(rollbackFor = Exception.class)
    public Integer deleteById(Long id) {
        taskQueueMapper.delete(new LambdaQueryWrapper<TaskQueue>().eq(TaskQueue::getResourceGroupId, id));
        return resourceGroupMapper.deleteById(id);
    }
}
