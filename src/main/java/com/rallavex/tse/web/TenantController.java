/*
 * Maps tenant requests under /tenant onto TenantService: lookup by tenantId string or by numeric
 * id, a paged list, and create, update and delete. Each endpoint wraps the service's return value
 * in a successful RestResult without further checks.
 */
package com.rallavex.tse.web;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.Tenant;
import com.rallavex.tse.core.service.TenantService;
import com.rallavex.tse.core.service.query.TenantQuery;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/tenant")
public class TenantController {

    private static final Logger log = LoggerFactory.getLogger(TenantController.class);

    @Resource
    private TenantService tenantService;

    @GetMapping("/getByTenantId")
    public RestResult<Tenant> getByTenantId(@RequestParam("tenantId") String tenantId) {
        // No null check is made, so whatever the service returns for an unmatched tenantId is
        // passed straight to RestResult.success.
        return RestResult.success(tenantService.getByTenantId(tenantId));
    }

    @GetMapping("/{id}")
    public RestResult<Tenant> getById(@PathVariable("id") Long id) {
        return RestResult.success(tenantService.getById(id));
    }

    @GetMapping()
    public RestResult<Page<Tenant>> list(Page<Tenant> tenantPage, TenantQuery query){
        return RestResult.success(tenantService.pageTenant(tenantPage, query));
    }

    @PostMapping("/{id}")
    public RestResult<Integer> updateTenant(@PathVariable("id") Long id, @RequestBody Tenant tenant){
        // The path id overwrites any id in the body, so the path alone decides which tenant is
        // updated.
        tenant.setId(id);
        return RestResult.success(tenantService.updateTenant(tenant));
    }

    @PostMapping("")
    public RestResult<Integer> createTenant(@RequestBody Tenant tenant){
        // The body is passed on as received; the Integer the service returns becomes the response
        // data.
        return RestResult.success(tenantService.createTenant(tenant));
    }

    @DeleteMapping("/{id}")
    public RestResult<Integer> deleteTenant(@PathVariable("id") Long id){
        // Only the path id is sent; the service's Integer result is returned as the data.
        return RestResult.success(tenantService.deleteTenant(id));
    }
}
