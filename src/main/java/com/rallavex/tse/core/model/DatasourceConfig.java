/*
 * Row of the datasource_config table: a tenant's named connection settings with type, URL,
 * credentials and timestamps.
 */
package com.rallavex.tse.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

@Data
@TableName("datasource_config")
public class DatasourceConfig {

    /**
     * The database generates the id on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private String tenantId;

    private String name;

    private String type;

    private String url;

    private String username;

    private String password;

    private Date gmtCreate;

    private Date gmtUpdate;
}
