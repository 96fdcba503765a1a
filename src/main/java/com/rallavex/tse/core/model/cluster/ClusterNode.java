/*
 * Maps a cluster_node row addressed by ip and port; ClusterNodeService.touch rewrites gmtUpdate,
 * so that column records the latest touch.
 */
package com.rallavex.tse.core.model.cluster;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

@Data
@TableName("cluster_node")
public class ClusterNode {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String ip;

    private Integer port;

    private Date gmtCreate;

    private Date gmtUpdate;
}
