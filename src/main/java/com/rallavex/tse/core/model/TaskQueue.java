/*
 * Maps a task_queue row tied to one resource group through resourceGroupId; ResourceGroupService
 * inserts it when the group is created and deletes it with the group.
 */
package com.rallavex.tse.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

@Data
@TableName("task_queue")
public class TaskQueue {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String tenantId;

    private Date lastPullTime;

    private Integer taskCnt;

    private Integer totalTaskCnt;

    private Integer waitTaskCnt;

    private Long resourceGroupId;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
