/*
 * Checks worker registration against the cluster endpoints, using this test server's own address
 * as the worker node. It also checks that the sync endpoint changes the status of an instance tied
 * to an address with no live node, while an instance on the live node keeps its status. Both tests
 * unregister in finally, so a failed assertion does not leave the node registered.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClusterControllerTest extends ApiTestSupport {

    @LocalServerPort
    private int port;

    private String node() {
        // Uses the random server port, so register can pick out this node from any other node on
        // 127.0.0.1.
        return "{\"ip\":\"127.0.0.1\",\"port\":" + port + "}";
    }

    private long register() throws Exception {
        // Registers twice on purpose. After the list is filtered by port, exactly one node must
        // remain, so registering the same ip and port again does not add a second node.
        post("/cluster/registerWorker", node());
        post("/cluster/registerWorker", node());
        JSONArray nodes = data(get("/cluster/nodes"), JSONArray.class);
        nodes.removeIf(n -> ((JSONObject) n).getIntValue("port") != port);
        assertEquals(1, nodes.size());
        return nodes.getJSONObject(0).getLongValue("id");
    }

    private int status(long instanceId) throws Exception {
        // Reads one instance's status through the page endpoint filtered by id. If no record
        // matches, getJSONObject(0) fails with an index error.
        return data(get("/task-instance/page?id=" + instanceId), JSONObject.class)
                .getJSONArray("records").getJSONObject(0).getIntValue("status");
    }

    @Test
    void registerStatusUnregister() throws Exception {
        long id = register();
        // The try starts right after registering, so the node is unregistered even when a status
        // assertion fails.
        try {
            assertEquals(port, data(get("/cluster/node/" + id), JSONObject.class).getIntValue("port"));
            JSONObject status = data(get("/cluster/workStatus/" + id), JSONObject.class);
            // cpuNum and a non-empty fileSys have the same shape as the /monitor/system answer.
            assertNotNull(status.getJSONObject("cpu").get("cpuNum"));
            assertFalse(status.getJSONArray("fileSys").isEmpty());
        } finally {
            post("/cluster/unregisterWorker", node());
        }
        // After unregistering, the node lookup still succeeds but with null data, while both
        // status endpoints answer with a failure.
        assertNull(data(get("/cluster/node/" + id), JSONObject.class));
        assertFalse(get("/cluster/workStatus/" + id).getBooleanValue("success"));
        assertFalse(get("/cluster/workTaskStatus/" + id).getBooleanValue("success"));
    }

    @Test
    void workTaskStatusAndSync() throws Exception {
        long down = TaskInstanceLogControllerTest.startInstance(this, "127.0.0.9").getLongValue("id");
        long here = TaskInstanceLogControllerTest.startInstance(this, null).getLongValue("id");
        long id = register();
        try {
            List<Long> ids = data(get("/cluster/workTaskStatus/" + id), JSONObject.class)
                    .getJSONArray("executingTaskInstanceIds").toJavaList(Long.class);
            assertEquals(true, ids.contains(here));
            assertEquals(false, ids.contains(down));
            // Before the sync, down still has status 1. syncWorkTaskInstance moves it to 4, while
            // here keeps status 1.
            assertEquals(1, status(down));
            post("/cluster/syncWorkTaskInstance", "");
            assertEquals(4, status(down));
            assertEquals(1, status(here));
        } finally {
            post("/cluster/unregisterWorker", node());
            // Stops here so that it is not left executing after the test.
            post("/task-instance/stop/" + here, "");
        }
    }
}
