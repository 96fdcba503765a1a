/*
 * Filter holding tenant, task and process ids plus lower and upper start-time bounds for task
 * instances.
 */
package com.rallavex.tse.common.dao.query;

import java.util.Date;

import lombok.Data;

@Data
public class TaskInstanceQuery {

    private String tenantId;

    private Long taskId;

    private Long processId;

    private Date gteStartTime;

    private Date lteStartTime;
}
