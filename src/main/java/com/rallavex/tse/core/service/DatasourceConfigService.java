/*
 * Reads a datasource configuration row by primary key through its mapper; selectById returns null
 * when no row has that id.
 */
package com.rallavex.tse.core.service;

import com.rallavex.tse.common.dao.mapper.DatasourceConfigMapper;
import com.rallavex.tse.core.model.DatasourceConfig;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DatasourceConfigService {

    @Resource
    private DatasourceConfigMapper datasourceConfigMapper;

    public DatasourceConfig getDatasourceConfig(Long id) {
        return datasourceConfigMapper.selectById(id);
    }
}
