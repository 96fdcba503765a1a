/*
 * Generic MyBatis-Plus CRUD mapper for TaskRelation, registered by the mapper scan.
 */
package com.rallavex.tse.common.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.starmap.core.model.TaskRelation;

public interface TaskRelationMapper extends BaseMapper<TaskRelation> {
}
