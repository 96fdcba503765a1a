/*
 * Walks one tenant through its whole lifecycle over HTTP: create, a rejected duplicate create,
 * lookup by tenantId and by numeric id, a paged name search, an update by path id, and a delete.
 * Each write is expected to answer 1, and after the delete a lookup by id returns null data.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class TenantControllerTest extends ApiTestSupport {

    @Test
    void tenantLifecycle() throws Exception {
        String tenantId = unique("t");
        JSONObject body = new JSONObject().fluentPut("tenantId", tenantId).fluentPut("name", "name-" + tenantId);
        assertEquals(1, data(post("/tenant", body), Integer.class));
        // Posting the same tenantId again must fail instead of creating a second row.
        assertFalse(post("/tenant", body).getBooleanValue("success"));
        JSONObject tenant = data(get("/tenant/getByTenantId?tenantId=" + tenantId), JSONObject.class);
        // No operator is sent, so the service fills in "system" itself.
        assertEquals("system", tenant.getString("createOperator"));
        long id = tenant.getLongValue("id");
        assertEquals(tenantId, data(get("/tenant/{id}", id), JSONObject.class).getString("tenantId"));

        // Dropping the first character makes this a partial-name search, and total 1 relies on
        // unique() giving a name no other tenant contains.
        JSONObject page = data(get("/tenant?current=1&size=5&likeName=" + tenantId.substring(1)), JSONObject.class);
        assertEquals(1, page.getIntValue("total"));
        assertEquals(id, page.getJSONArray("records").getJSONObject(0).getLongValue("id"));

        // the path id wins over the body's
        assertEquals(1, data(post("/tenant/" + id, body.fluentPut("id", -1).fluentPut("name", "renamed")), Integer.class));
        assertEquals("renamed", data(get("/tenant/{id}", id), JSONObject.class).getString("name"));

        // After the delete, a lookup of the same id must yield no data rather than an error.
        assertEquals(1, data(delete("/tenant/" + id), Integer.class));
        assertNull(data(get("/tenant/{id}", id), JSONObject.class));
    }
}
