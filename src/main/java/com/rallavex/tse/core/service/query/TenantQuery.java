/*
 * Lombok @Data filter holder for tenant lookups by tenant id or a fragment of the name.
 */
package com.rallavex.tse.core.service.query;

import lombok.Data;

@Data
public class TenantQuery {

    private String tenantId;

    private String likeName;
}
