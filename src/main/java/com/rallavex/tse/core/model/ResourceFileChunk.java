package com.rallavex.tse.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * One piece of a resource file's content, in order of seq.
 */
@Data
@TableName("resource_file_chunk")
public class ResourceFileChunk {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long fileId;

    private Integer seq;

    private byte[] content;
}
