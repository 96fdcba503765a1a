/*
 * Maps a resource_group row of a tenant; ResourceGroupService pairs each group with a TaskQueue
 * row on save and removes that queue on delete.
 */
package com.rallavex.tse.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;

import java.util.Date;

import lombok.Data;

@Data
@TableName(value = "resource_group", autoResultMap = true)
public class ResourceGroup {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String tenantId;

    private String name;

    /**
     * Stored as JSON in one column through Fastjson; autoResultMap = true on the class is what
     * lets this handler also apply when rows are read back.
     */
    @TableField(typeHandler = FastjsonTypeHandler.class)
    private RuleConfig ruleConfig;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;

    @Data
    public static class RuleConfig {

        private String ruleEvalExpr;
    }
}
