/*
 * Drives task-instance endpoints over HTTP through the ApiTestSupport helpers and checks what
 * status each run and instance ends in. One test runs two chains: a failure stops its branch under
 * the default strategy but lets the branch go on under FAILED_CONTINUE. The other starts a
 * complement run for a business date, matches its instance to the returned run, and stops it.
 * Status codes are asserted as bare integers: 3 after a failed report and 4 after a stop.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskInstanceControllerTest extends ApiTestSupport {

    /**
     * Looks up the run (process instance) that a task instance belongs to and returns its status
     * code; the instance's processInstanceIds string goes into the path unchanged.
     */
    private int runStatus(JSONObject instance) throws Exception {
        return data(get("/process/instance/" + instance.getString("processInstanceIds")), JSONObject.class).getIntValue("status");
    }

    @Test
    void failureStopsTheBranchUnlessTheStrategyContinues() throws Exception {
        String t = unique("ti");
        // Two chains in one tenant: a then b with the default strategy, and c then d, where c
        // carries FAILED_CONTINUE; the third argument is extra task JSON, hence its leading comma.
        long a = createTask(t, "a", "");
        long b = createTask(t, "b", ",'preTaskRelations':[{'preId':" + a + "}]");
        long c = createTask(t, "c", ",'strategyConfig':{'triggerPostStrategy':['FAILED_CONTINUE']}");
        long d = createTask(t, "d", ",'preTaskRelations':[{'preId':" + c + "}]");

        post("/task/executeBranch?taskId=" + a, "{}");
        JSONObject runA = instancesOf(a, 1).getJSONObject(0);
        // A failed report on a must mark the whole run failed and must leave b without any
        // instance.
        report(runA.getLongValue("id"), false);
        assertEquals(3, runStatus(runA));
        assertEquals(0, instancesOf(b, 0).size());
        // A success reported after the failure must not overwrite the failed status.
        report(runA.getLongValue("id"), true);
        assertEquals(3, instancesOf(a, 1).getJSONObject(0).getIntValue("status"));
        assertEquals("instance not exist", post("/task-instance/-1/reportComplete", "{}").getString("message"));

        post("/task/executeBranch?taskId=" + c, "{}");
        // Unlike a, c's failure must still let d start, because of its FAILED_CONTINUE strategy.
        report(instancesOf(c, 1).getJSONObject(0).getLongValue("id"), false);
        JSONObject runD = instancesOf(d, 1).getJSONObject(0);
        report(runD.getLongValue("id"), true);
        // d succeeding does not make the run succeed; the run stays failed because c failed.
        assertEquals(3, runStatus(runD));
    }

    @Test
    void complementRunsTheBranchAsOfItsDate() throws Exception {
        long a = createTask(unique("rp"), "a", "");
        // The complement endpoint answers with the id of the run it started, and the test asserts
        // that id against the instance.
        long run = data(post("/rp/task/complement", json("{'taskId':" + a + ",'bizDate':'2026-01-02T00:00:00.000+00:00'}")), Long.class);
        JSONObject instance = instancesOf(a, 1).getJSONObject(0);
        assertEquals(String.valueOf(run), instance.getString("processInstanceIds"));
        // A complement run must carry a datetime override in its instance parameters.
        assertTrue(instance.getJSONObject("param").containsKey("system.datetime.override"));
        // Stopping the instance also ends the run, so no execution is left behind for later tests.
        post("/task-instance/stop/" + instance.getLongValue("id"), "");
        assertEquals(4, instancesOf(a, 1).getJSONObject(0).getIntValue("status"));
    }
}
