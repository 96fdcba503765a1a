/*
 * Starts the same shell task twice in a fresh tenant, completes one instance, and checks the
 * counts from three endpoints: the queue shows one executing, the status statistics show one
 * executing and one succeeded, and the hourly statistics hold a single bucket with a count of 1.
 * The task is stopped at the end so that the remaining executing instance does not outlive the
 * test.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TaskStatisticsControllerTest extends ApiTestSupport {

    @Test
    void statisticsAndQueuesCountInstances() throws Exception {
        String t = unique("st");
        // Gives the tenant a resource group whose rule expression matches on type == 'shell'
        // before any task runs.
        post("/resource-group", json("{'tenantId':'" + t + "','name':'g','ruleConfig':{'ruleEvalExpr':\"type == 'shell'\"}}"));
        long a = createTask(t, "a", "");
        post("/task/execute/" + a, "{}");
        post("/task/execute/" + a, "{}");
        report(instancesOf(a, 2).getJSONObject(0).getLongValue("id"), true);
        JSONObject queue = data(get("/task-queue/list?tenantId=" + t), JSONArray.class).getJSONObject(0);
        assertEquals(1, queue.getIntValue("executingCnt"));
        // The expected value is exact JSON text, so the order of the entries and of their keys
        // must match.
        assertEquals("[{\"count\":1,\"status\":1},{\"count\":1,\"status\":2}]",
                data(get("/task/statistics/statByStatus?tenantId=" + t), JSONArray.class).toJSONString());
        JSONArray hours = data(get("/task/statistics/statTaskByHour?tenantId=" + t), JSONArray.class);
        assertEquals(1, hours.size());
        assertEquals(1, hours.getJSONObject(0).getIntValue("count"));
        post("/task/stop?taskId=" + a, "");
    }
}
