/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;

import java.util.Date;
import java.util.Map;

import lombok.Data;

@Data
@TableName(value = "task_process", autoResultMap = true)
public class TaskProcess {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String tenantId;

    private String workspaceId;

    private String name;

    /** 0 offline, 1 online. */
    private Integer status;

    @TableField(typeHandler = FastjsonTypeHandler.class)
    private Map<String, Object> data;

    @TableField(typeHandler = FastjsonTypeHandler.class)
    private StrategyConfig strategyConfig;

    @TableField(typeHandler = FastjsonTypeHandler.class)
    private Map<String, Object> pluginConfig;

    private String createOperator;

    private String updateOperator;

    private String deleteOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
