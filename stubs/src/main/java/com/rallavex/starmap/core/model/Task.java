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
@TableName(value = "task", autoResultMap = true)
public class Task {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long processId;

    private String guid;

    private String tenantId;

    private String workspaceId;

    private String type;

    @TableField(typeHandler = FastjsonTypeHandler.class)
    private Map<String, Object> data;

    @TableField(typeHandler = FastjsonTypeHandler.class)
    private StrategyConfig strategyConfig;

    @TableField(typeHandler = FastjsonTypeHandler.class)
    private Map<String, Object> pluginConfig;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
