/*
 * Lombok @Data filter holder for paging task instances by id, task, process, status, tenant, and
 * lower and upper bounds on start and creation time.
 */
package com.rallavex.tse.core.service.query;

import java.util.Date;

import lombok.Data;

@Data
public class PageTaskInstanceQuery {

    private Long id;

    private Long taskId;

    private Long processId;

    private Integer status;

    private String tenantId;

    private Date gteStartTime;

    private Date lteStartTime;

    private Date gteGmtCreate;

    private Date lteGmtCreate;

    private String customQuerySql;
}
