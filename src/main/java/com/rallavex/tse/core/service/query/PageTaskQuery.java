/*
 * Lombok @Data filter holder for paging tasks by id, process, tenant, workspace, type, a guid
 * fragment or a guid list. The tests fill the guid list from repeated query parameters, as in
 * guids=a&guids=b.
 */
package com.rallavex.tse.core.service.query;

import java.util.List;

import lombok.Data;

@Data
public class PageTaskQuery {

    private Long id;

    private Long processId;

    private String tenantId;

    private String workspaceId;

    private String type;

    private String guidLike;

    private List<String> guids;
}
