/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;
import com.rallavex.starmap.scheduler.process.command.CommandType;

import java.util.Date;
import java.util.Map;

import lombok.Data;

@Data
@TableName(value = "task_process_instance", autoResultMap = true)
public class TaskProcessInstance {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long processId;

    private Long startTaskId;

    private CommandType commandType;

    private ProcessTaskType processTaskType;

    private TaskScheduleType triggerType;

    private Integer status;

    private String tenantId;

    private String operator;

    private String remark;

    @TableField(typeHandler = FastjsonTypeHandler.class)
    private Map<String, Object> params;

    private Date gmtCreate;

    private Date gmtUpdate;
}
