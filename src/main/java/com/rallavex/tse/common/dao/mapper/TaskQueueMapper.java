/*
 * Generic MyBatis-Plus CRUD mapper for TaskQueue, registered by the mapper scan.
 */
package com.rallavex.tse.common.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.core.model.TaskQueue;

public interface TaskQueueMapper extends BaseMapper<TaskQueue> {
}
