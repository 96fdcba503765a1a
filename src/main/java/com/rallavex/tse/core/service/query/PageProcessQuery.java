/*
 * Lombok @Data filter holder for paging process definitions by a single id, a list of ids, tenant,
 * workspace or a fragment of the name.
 */
package com.rallavex.tse.core.service.query;

import java.util.List;

import lombok.Data;

@Data
public class PageProcessQuery {

    private Long id;

    private List<Long> ids;

    private String tenantId;

    private String workspaceId;

    private String likeName;
}
