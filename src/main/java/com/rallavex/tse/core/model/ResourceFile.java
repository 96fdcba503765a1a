/*
 * Maps one resource_file row holding a file's metadata; MyBatis-Plus fills id from the
 * auto-increment key on insert, and the bytes are kept in separate chunk rows.
 */
package com.rallavex.tse.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

@Data
@TableName("resource_file")
public class ResourceFile {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String tenantId;

    private String code;

    private String name;

    private String description;

    private String contentType;

    private Date gmtCreate;

    private Date gmtUpdate;
}
