/*
 * Calls each of the three refresh endpoints for trigger event listeners and checks after each one
 * that exactly one listener is RUNNING with a threads property of 1. It then executes and stops a
 * task, checking that an instance still appears after all the refreshes.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TriggerEventListenerControllerTest extends ApiTestSupport {

    @Test
    void listenersRestartAndKeepRunningTasks() throws Exception {
        for (String refresh : new String[]{"/triggerEventListener/refresh", "/triggerEventListener/refresh/task", "/triggerEventListener/refresh/none"}) {
            // Each refresh variant must report success and must not leave an extra listener or a
            // stopped one.
            assertTrue(post(refresh, "").getBooleanValue("success"));
            JSONArray listeners = data(get("/triggerEventListener"), JSONArray.class);
            assertEquals(1, listeners.size());
            assertEquals("RUNNING", listeners.getJSONObject(0).getString("listenerStatus"));
            assertEquals(1, listeners.getJSONObject(0).getJSONObject("properties").getIntValue("threads"));
        }
        long a = createTask(unique("el"), "a", "");
        post("/task/execute/" + a, "{}");
        // An instance of the task appears after the refreshes, and stopping it keeps it from
        // outliving the test.
        post("/task-instance/stop/" + instancesOf(a, 1).getJSONObject(0).getLongValue("id"), "");
    }
}
