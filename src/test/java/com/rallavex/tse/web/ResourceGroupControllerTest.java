/*
 * Covers the life cycle of a resource group and the rule verification endpoint. Creating a group
 * for a fresh tenant is expected to add one task queue bound to that group, and deleting the group
 * removes the queue as well. Rule verification has to tell a blank rule (PARAM_ERROR) apart from
 * one that does not parse (TASK_ERROR).
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResourceGroupControllerTest extends ApiTestSupport {

    private static JSONObject rule(String expr) {
        // Wraps an expression as the ruleConfig object the endpoints take, e.g. rule("type ==
        // 'shell'") gives {"ruleEvalExpr":"type == 'shell'"}.
        return new JSONObject().fluentPut("ruleEvalExpr", expr);
    }

    @Test
    void groupsAndTheirQueues() throws Exception {
        String tenantId = unique("rg");
        JSONObject group = new JSONObject().fluentPut("tenantId", tenantId).fluentPut("name", "g1")
                .fluentPut("ruleConfig", rule("type == 'shell'"));
        long id = data(post("/resource-group", group), Long.class);

        JSONArray list = data(get("/resource-group/list?tenantId=" + tenantId), JSONArray.class);
        assertEquals(1, list.size());
        // The rule text is stored and read back verbatim.
        assertEquals("type == 'shell'", list.getJSONObject(0).getJSONObject("ruleConfig").getString("ruleEvalExpr"));
        // The unfiltered list and allTenantIds must include this group and this tenant, whatever
        // else the shared schema holds.
        assertTrue(data(get("/resource-group/list"), JSONArray.class).stream()
                .anyMatch(g -> ((JSONObject) g).getLongValue("id") == id));
        assertTrue(data(get("/resource-group/allTenantIds"), JSONArray.class).contains(tenantId));

        // Creating the group also created exactly one queue, bound to it and with nothing
        // executing.
        JSONArray queues = data(get("/task-queue/list?tenantId=" + tenantId), JSONArray.class);
        assertEquals(1, queues.size());
        assertEquals(id, queues.getJSONObject(0).getLongValue("resourceGroupId"));
        assertEquals(0, queues.getJSONObject(0).getIntValue("executingCnt"));

        // fluentPut changes group in place, so the update sends the same body with the name g2.
        // The call returns 1.
        assertEquals(1, data(post("/resource-group/" + id, group.fluentPut("name", "g2")), Integer.class));
        assertEquals("g2", data(get("/resource-group/list?tenantId=" + tenantId), JSONArray.class).getJSONObject(0).getString("name"));

        assertEquals(1, data(delete("/resource-group/" + id), Integer.class));
        // After the delete, both the group list and the queue list for the tenant are empty.
        assertTrue(data(get("/resource-group/list?tenantId=" + tenantId), JSONArray.class).isEmpty());
        assertTrue(data(get("/task-queue/list?tenantId=" + tenantId), JSONArray.class).isEmpty());
    }

    @Test
    void verifyRuleExpr() throws Exception {
        assertTrue(post("/resource-group/verifyRuleExpr", rule("type == 'shell'")).getBooleanValue("success"));
        // A blank rule fails with PARAM_ERROR.
        JSONObject empty = post("/resource-group/verifyRuleExpr", rule(" "));
        assertFalse(empty.getBooleanValue("success"));
        assertEquals("PARAM_ERROR", empty.getString("code"));
        // type == with no right operand cannot be parsed, and the endpoint reports it as
        // TASK_ERROR.
        JSONObject unparsable = post("/resource-group/verifyRuleExpr", rule("type == "));
        assertFalse(unparsable.getBooleanValue("success"));
        assertEquals("TASK_ERROR", unparsable.getString("code"));
    }
}
