/*
 * Lombok @Data filter holder for paging resources by tenant, code and a fragment of the name.
 */
package com.rallavex.tse.core.service.query;

import lombok.Data;

@Data
public class PagerResourceQuery {

    private String tenantId;

    private String code;

    private String likeName;
}
