/*
 * Maps one resource_file_chunk row: a slice of a file's bytes, tied to its file by fileId and
 * ordered by seq from zero.
 */
package com.rallavex.tse.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("resource_file_chunk")
public class ResourceFileChunk {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long fileId;

    private Integer seq;

    private byte[] content;
}
