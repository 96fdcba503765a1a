/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("task_relation")
public class TaskRelation {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long processId;

    private Long preId;

    private Long postId;

    private String preGuid;

    private String postGuid;
}
