/*
 * Checks the task-instance log endpoints against a real execution: a completed instance, an
 * instance assigned to a worker that cannot be reached, and an id that does not exist. The static
 * startInstance helper creates a shell task, executes it and polls the instance page until an
 * instance shows up, then hands it to the tests. The exists and local endpoints are checked with
 * and without taskInstanceStartTime, since the answer depends on that parameter.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskInstanceLogControllerTest extends ApiTestSupport {

    /** Creates a task, executes it with the given workerIp (null: none) and returns its instance. */
    static JSONObject startInstance(ApiTestSupport t, String workerIp) throws Exception {
        // Each call uses fresh guid and tenant values, so instances of earlier tests never show up
        // in this task's page.
        JSONObject task = new JSONObject();
        task.put("guid", unique("g"));
        task.put("tenantId", unique("t"));
        task.put("type", "shell");
        Long taskId = data(t.post("/task", task), Long.class);
        JSONObject param = new JSONObject();
        param.put("workerIp", workerIp);
        t.post("/task/execute/" + taskId, param);
        // The sleep runs only after a check finds nothing, so the first check is immediate; 200
        // checks of 50 ms give about ten seconds before the AssertionError.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            JSONArray records = data(t.get("/task-instance/page?taskId=" + taskId), JSONObject.class).getJSONArray("records");
            if (!records.isEmpty()) {
                return records.getJSONObject(0);
            }
        }
        throw new AssertionError("no instance of task " + taskId);
    }

    @Test
    void logOfInstance() throws Exception {
        JSONObject instance = startInstance(this, null);
        long id = instance.getLongValue("id");
        long start = instance.getDate("startTime").getTime();
        // Reporting completion by hand ends the instance, and the test expects two log lines after
        // that.
        post("/task-instance/" + id + "/reportComplete",
                "{\"ctx\":{\"taskInstanceId\":" + id + "},\"result\":{\"success\":true,\"message\":\"ok\"}}");
        String base = "/task-instance/log/" + id;
        // The start time in milliseconds, taken from the instance, is what makes exists true;
        // without it the same instance reports false.
        assertTrue(data(get(base + "/exists?taskInstanceStartTime=" + start), Boolean.class));
        assertFalse(data(get(base + "/exists"), Boolean.class));
        // Page 2 with size 1 still reports total 2 and holds one record, so paging is applied to
        // the two log lines.
        JSONObject page = data(get(base + "/local?current=2&size=1&taskInstanceStartTime=" + start), JSONObject.class);
        assertEquals(2, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("records").size());
        // Without a start time the local log is an empty page, while the plain endpoint still
        // returns both lines.
        assertEquals(0, data(get(base + "/local"), JSONObject.class).getJSONArray("records").size());
        assertEquals(2, data(get(base), JSONObject.class).getJSONArray("records").size());
    }

    @Test
    void logOfUnknownInstanceOrServer() throws Exception {
        JSONObject instance = startInstance(this, "127.0.0.9");
        JSONObject page = data(get("/task-instance/log/" + instance.getLong("id")), JSONObject.class);
        // The worker address goes unchanged into the first record, which here is an error line
        // rather than a log line.
        assertEquals("task execute server:[127.0.0.9] is down", page.getJSONArray("records").get(0));
        assertEquals("instance not exist", get("/task-instance/log/-1").getString("message"));
        // Stopping cleans up the instance that can never be run on the unreachable worker.
        post("/task-instance/stop/" + instance.getLong("id"), "");
    }
}
