/*
 * Manages tenant records through the tenant mapper and stamps the current operator, taken from
 * Holder, on writes. Reads go by business tenant id or by row id, and the page query filters by
 * exact tenant id and partial name.
 */
package com.rallavex.tse.core.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.tse.common.dao.mapper.TenantMapper;
import com.rallavex.tse.common.util.Holder;
import com.rallavex.tse.core.model.Tenant;
import com.rallavex.tse.core.service.query.TenantQuery;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TenantService {

    @Resource
    private TenantMapper tenantMapper;

    public Tenant getByTenantId(String tenantId) {
        // Returns null when no tenant has this tenant id.
        return tenantMapper.selectOne(new LambdaQueryWrapper<Tenant>().eq(Tenant::getTenantId, tenantId));
    }

    public Tenant getById(Long id) {
        return tenantMapper.selectById(id);
    }

    public Page<Tenant> pageTenant(Page<Tenant> page, TenantQuery query) {
        // Blank filters are dropped, so an empty query pages every tenant, newest id first.
        return tenantMapper.selectPage(page, new LambdaQueryWrapper<Tenant>()
                .eq(StringUtils.isNotBlank(query.getTenantId()), Tenant::getTenantId, query.getTenantId())
                .like(StringUtils.isNotBlank(query.getLikeName()), Tenant::getName, query.getLikeName())
                .orderByDesc(Tenant::getId));
    }

    public Integer createTenant(Tenant tenant) {
        // Both operators are set to the caller on create; updates change only the update operator.
        tenant.setCreateOperator(Holder.getCurrentOperator());
        tenant.setUpdateOperator(Holder.getCurrentOperator());
        // Returns the mapper's affected row count, not the new tenant's id.
        return tenantMapper.insert(tenant);
    }

    public Integer updateTenant(Tenant tenant) {
        tenant.setUpdateOperator(Holder.getCurrentOperator());
        return tenantMapper.updateById(tenant);
    }

    public Integer deleteTenant(Long id) {
        return tenantMapper.deleteById(id);
    }
}
