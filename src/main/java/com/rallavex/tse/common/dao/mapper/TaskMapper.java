/*
 * Generic MyBatis-Plus CRUD mapper for Task, registered by the mapper scan.
 */
package com.rallavex.tse.common.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.starmap.core.model.Task;

public interface TaskMapper extends BaseMapper<Task> {
}
