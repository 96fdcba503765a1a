/*
 * Exposes REST endpoints under resource-group for listing, creating, editing, deleting and
 * checking resource groups. Each handler except the rule check passes its input straight to
 * ResourceGroupService and wraps whatever the service returns in a success RestResult. The
 * controller keeps no state of its own.
 */
package com.rallavex.tse.web;

import com.rallavex.tse.core.model.ResourceGroup;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.service.ResourceGroupService;
import com.rallavex.tse.core.service.resource.RuleEvaluator;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("resource-group")
public class ResourceGroupController {

    @Resource
    private ResourceGroupService resourceGroupService;

    /**
     * 租户列表
     * @return
     */
    @GetMapping("allTenantIds")
    public RestResult<List<String>> listAllTenantIds(){
        return RestResult.success(resourceGroupService.listAllTenantIds());
    }

    /**
     * 租户下的独占资源项目
     * @param tenantId
     * @return
     */
    @RequestMapping("list")
    public RestResult<List<ResourceGroup>> listTenantResource(@RequestParam(value = "tenantId", required = false)String tenantId){
        // No HTTP method is set, so any method reaches this handler. tenantId is optional, and a
        // request without it passes null to listByTenantId unchanged.
        return RestResult.success(resourceGroupService.listByTenantId(tenantId));
    }

    /**
     * 保存资源配额
     * @param resourceGroup
     * @return
     */
    @PostMapping
    public RestResult<?> saveResourceGroup(@RequestBody ResourceGroup resourceGroup){
        return RestResult.success(resourceGroupService.save(resourceGroup));
    }

    /**
     * 编辑资源配额
     * @param id
     * @param resourceGroup
     * @return
     */
    @PostMapping("/{id}")
    public RestResult<?> update(@PathVariable Long id, @RequestBody ResourceGroup resourceGroup){
        // The id from the path overwrites any id in the body, so the record updated is always the
        // one named in the URL.
        resourceGroup.setId(id);
        return RestResult.success(resourceGroupService.updateById(resourceGroup));
    }

    /**
     * 校验rule表达式
     * @param ruleConfig
     * @return
     */
    @PostMapping("/verifyRuleExpr")
    public RestResult<?> verifyRuleExpr(@RequestBody ResourceGroup.RuleConfig ruleConfig){
        // The evaluator is built only to test the expression and is then discarded. If
        // construction completes, success is returned with no data, and nothing is stored.
        new RuleEvaluator(ruleConfig.getRuleEvalExpr());
        return RestResult.success();
    }

    /**
     * 删除资源配额
     * @param id
     * @return
     */
    @DeleteMapping("/{id}")
    public RestResult<?> delete(@PathVariable Long id){
        return RestResult.success(resourceGroupService.deleteById(id));
    }

}
