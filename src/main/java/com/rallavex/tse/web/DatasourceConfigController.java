/*
 * Serves a single read-only endpoint that looks up one datasource configuration by numeric id
 * through DatasourceConfigService.
 */
package com.rallavex.tse.web;

import com.rallavex.tse.core.model.DatasourceConfig;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.service.DatasourceConfigService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/resource/datasource")
public class DatasourceConfigController {
    private static final Logger log = LoggerFactory.getLogger(DatasourceConfigController.class);
    @Resource
    private DatasourceConfigService datasourceConfigService;

    /**
     * The path segment has no leading slash, but Spring joins it to the class mapping, giving
     * /resource/datasource/{id}. Whatever the service returns, including null, is wrapped as a
     * success.
     */
    @GetMapping(value="{datasourceId}")
    public RestResult<DatasourceConfig> getDatasource(@PathVariable Long datasourceId) {

        return RestResult.success(datasourceConfigService.getDatasourceConfig(datasourceId));
    }
}
