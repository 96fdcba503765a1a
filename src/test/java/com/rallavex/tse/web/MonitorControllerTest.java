/*
 * Checks the host metrics endpoint and the busy switch. The metrics endpoint answers only for this
 * host's own address. While busy is on, an execute request produces no task instance until the
 * switch is turned off. Each setBusy call flips the flag, as the Monitor.isBusy assertions show,
 * so it is called once in try and once in finally.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.core.service.monitor.Monitor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitorControllerTest extends ApiTestSupport {

    @Test
    void systemOfThisHostOnly() throws Exception {
        for (String url : new String[]{"/monitor/system", "/monitor/system?host=127.0.0.1"}) {
            JSONObject status = data(get(url), JSONObject.class);
            assertNotNull(status.getJSONObject("cpu").get("cpuNum"));
            assertNotNull(status.getJSONObject("memory").get("total"));
            assertNotNull(status.getJSONObject("jvm").get("max"));
            assertNotNull(status.getJSONObject("sys").get("osName"));
            assertFalse(status.getJSONArray("fileSys").isEmpty());
        }
        assertNull(data(get("/monitor/system?host=127.0.0.2"), JSONObject.class));
    }

    @Test
    void busyNodeHoldsTasksBack() throws Exception {
        long a = createTask(unique("busy"), "a", "");
        post("/monitor/setBusy", "");
        try {
            assertTrue(Monitor.isBusy());
            post("/task/execute/" + a, "{}");
            // A fixed 500 ms wait, after which no instance may exist yet: the execution is held
            // while the node is busy.
            Thread.sleep(500);
            assertEquals(0, instancesOf(a, 0).size());
        } finally {
            post("/monitor/setBusy", "");
        }
        assertFalse(Monitor.isBusy());
        // Once the flag is off, the held execution produces an instance. instancesOf waits for it,
        // and the test then stops it.
        post("/task-instance/stop/" + instancesOf(a, 1).getJSONObject(0).getLongValue("id"), "");
    }
}
