/*
 * Generic MyBatis-Plus CRUD mapper for ResourceFileChunk rows, registered by the mapper scan.
 */
package com.rallavex.tse.common.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.core.model.ResourceFileChunk;

public interface ResourceFileChunkMapper extends BaseMapper<ResourceFileChunk> {
}
