/*
 * Generic MyBatis-Plus CRUD mapper for ResourceFile, registered by the mapper scan.
 */
package com.rallavex.tse.common.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.core.model.ResourceFile;

public interface ResourceFileMapper extends BaseMapper<ResourceFile> {
}
