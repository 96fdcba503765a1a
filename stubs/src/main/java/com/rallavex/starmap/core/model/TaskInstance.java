/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@TableName(value = "task_instance", autoResultMap = true)
public class TaskInstance {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long taskId;

    private Long processId;

    private String tenantId;

    private Integer status;

    private Date startTime;

    private Date endTime;

    @TableField(typeHandler = FastjsonTypeHandler.class)
    private Map<String, Object> param;

    /** Comma-separated process instance ids. */
    private String processInstanceIds;

    @TableField(typeHandler = FastjsonTypeHandler.class)
    private List<Long> postTaskIds;

    private Long resourceGroupId;

    private String message;

    private Date gmtCreate;

    private Date gmtUpdate;
}
