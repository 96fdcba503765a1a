/*
 * Filter values for paging process instances by id, process, start task and creation time bounds;
 * Lombok generates the accessors.
 */
package com.rallavex.tse.core.service.query;

import java.util.Date;

import lombok.Data;

@Data
public class PageProcessInstanceQuery {

    private Long id;

    private Long processId;

    private Long startTaskId;

    private Date gteGmtCreate;

    private Date lteGmtCreate;
}
