/*
 * Generic MyBatis-Plus CRUD mapper for ClusterNode, registered by the mapper scan.
 */
package com.rallavex.tse.common.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.core.model.cluster.ClusterNode;

public interface ClusterNodeMapper extends BaseMapper<ClusterNode> {
}
