package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives process definitions and runs end to end. It creates, renames and toggles processes,
 * assembles tasks with relations given by guid and with schedules, and reads the task DAG. It then
 * starts, fails, recovers, reruns, cancels and deletes process runs. report simulates the task
 * outcomes. JdbcTemplate edits one row directly to check how the instance DAG reads a
 * process_instance_ids column that holds several ids. Each test works under a fresh tenant from
 * unique.
 */
class ProcessControllerTest extends ApiTestSupport {

    /**
     * Used to change a task_instance row directly, without going through the API.
     */
    @Resource
    private JdbcTemplate jdbcTemplate;

    /** An assembly of tasks x, y, z of tenant t, with the relations given by guid. */
    private long assemble(String t, String relations, String schedule) throws Exception {
        // The tenant doubles as the process name. relations and schedule are spliced in as raw
        // text, so schedule must be empty or start with a comma.
        return data(post("/process/assembly", json("{'process':{'tenantId':'" + t + "','name':'" + t + "'},'tasks':["
                + "{'guid':'x','tenantId':'" + t + "'},{'guid':'y','tenantId':'" + t + "'},{'guid':'z','tenantId':'" + t + "'}],"
                + "'taskRelations':[" + relations + "]" + schedule + "}")), Long.class);
    }

    private long taskId(String t, String guid) throws Exception {
        // Resolves a guid to its id within tenant t. This is how the test shows that reassembly
        // keeps existing task ids.
        return data(get("/task/getByGuid?tenantId=" + t + "&guid=" + guid), JSONObject.class).getLongValue("id");
    }

    private JSONObject process(long id) throws Exception {
        return data(get("/process/" + id), JSONObject.class);
    }

    @Test
    void definitionsAssembliesAndSchedules() throws Exception {
        String t = unique("pd");
        long p = data(post("/process", json("{'tenantId':'" + t + "','name':'first " + t + "'}")), Long.class);
        // A new process starts at status 0, and going online sets status 1.
        assertEquals(0, process(p).getIntValue("status"));
        post("/process/" + p, json("{'name':'renamed " + t + "'}"));
        post("/process/" + p + "/online", "");
        assertEquals(1, process(p).getIntValue("status"));
        post("/process/" + p + "/offline", "");
        // Filters by both the id and the new name, so finding p proves the rename was stored. r ->
        // true turns the poll into a single fetch.
        assertEquals(p, awaitRecords("/process/pageProcess?ids=" + p + "&likeName=renamed " + t, r -> true).getJSONObject(0).getLongValue("id"));
        // An unknown id makes online fail.
        assertFalse(post("/process/-1/online", "").getBooleanValue("success"));

        // x is the parent of both y and z, so the DAG has 3 nodes and 2 edges.
        long a = assemble(t, "{'preGuid':'x','postGuid':'y'},{'preGuid':'x','postGuid':'z'}",
                ",'scheduleType':'CRON','scheduleConfig':{'cron':'0 0 3 * * ?'}");
        assertEquals("0 0 3 * * ?", process(a).getJSONObject("scheduleConfig").getString("cron"));
        JSONObject dag = data(get("/task/task-dag?processId=" + a), JSONObject.class);
        assertEquals(3, dag.getJSONArray("nodes").size());
        assertEquals(2, dag.getJSONArray("edges").size());

        // Replacing the schedule returns the schedule config id. Its preview gives 3 trigger times
        // with cnt=3 and 10 without cnt.
        long schedule = data(post("/process/" + a + "/scheduleConfig", json("{'scheduleType':'CRON','scheduleConfig':{'cron':'0 0 4 * * ?'}}")), Long.class);
        assertEquals(3, data(get("/schedule-config/" + schedule + "/futureTriggerTime?cnt=3"), JSONArray.class).size());
        assertEquals(10, data(get("/schedule-config/" + schedule + "/futureTriggerTime"), JSONArray.class).size());
        // An empty body clears the schedule. scheduleType becomes null, and the old config id no
        // longer resolves.
        post("/process/" + a + "/scheduleConfig", "{}");
        assertNull(process(a).get("scheduleType"));
        assertFalse(get("/schedule-config/" + schedule + "/futureTriggerTime").getBooleanValue("success"));

        long x = taskId(t, "x");
        // Reassembly by id lists only x and w. x keeps its id and takes the new type sql, y and z
        // drop out of the DAG, and the only edge left is x to w.
        post("/process/assembly/" + a, json("{'process':{'name':'" + t + "'},'tasks':[{'guid':'x','tenantId':'" + t
                + "','type':'sql'},{'guid':'w','tenantId':'" + t + "'}],'taskRelations':[{'preGuid':'x','postGuid':'w'}]}"));
        assertEquals(x, taskId(t, "x"));
        assertEquals("sql", data(get("/task/" + x), JSONObject.class).getString("type"));
        dag = data(get("/task/task-dag?processId=" + a), JSONObject.class);
        assertEquals(2, dag.getJSONArray("nodes").size());
        assertEquals("[{\"source\":" + x + ",\"target\":" + taskId(t, "w") + "}]", dag.getString("edges"));

        // Deleting the process also takes its tasks with it: x can no longer be loaded.
        delete("/process/" + a);
        assertNull(process(a));
        assertFalse(get("/task/" + x).getBooleanValue("success"));
    }

    @Test
    void processRunsRecoverRerunAndCancel() throws Exception {
        String t = unique("pr");
        // There is a single relation, x to y. One run should start x and the unrelated z, and hold
        // y back.
        long p = assemble(t, "{'preGuid':'x','postGuid':'y'}", "");
        long x = taskId(t, "x");
        long y = taskId(t, "y");
        // execute returns the run id, which then serves as the processInstanceId filter for the
        // run's task instances.
        long run = data(post("/process/execute/" + p, json("{'remark':'r'}")), Long.class);
        String runInstances = "/task-instance/page?processInstanceId=" + run;
        JSONArray started = awaitRecords(runInstances, r -> r.size() == 2);
        assertTrue(started.stream().noneMatch(i -> ((JSONObject) i).getLongValue("taskId") == y));
        assertEquals(1, awaitRecords("/process/pageProcessInstance?processId=" + p, r -> true).size());
        for (Object i : started) {
            // Fails x and succeeds z, so y never starts and the run ends with status 3.
            report(((JSONObject) i).getLongValue("id"), ((JSONObject) i).getLongValue("taskId") != x);
        }
        assertEquals(3, data(get("/process/instance/" + run), JSONObject.class).getIntValue("status"));
        // The exact-match WHERE rewrites only rows holding just this run id. It prefixes "0,", so
        // a value of 42 becomes "0,42". The instance DAG must still answer with 2 nodes and 1
        // edge.
        jdbcTemplate.update("UPDATE task_instance SET process_instance_ids = CONCAT('0,', process_instance_ids) WHERE process_instance_ids = ?", "" + run);
        JSONObject dag = data(get("/process/process-task-inst-dag?processInstanceId=" + run), JSONObject.class).getJSONObject("dag");
        assertEquals(2, dag.getJSONArray("nodes").size());
        assertEquals(1, dag.getJSONArray("edges").size());

        // recover keeps the same run id. Each report below goes to the record at index 0 once the
        // count reaches 3 and then 4. After the two reports the run has status 2.
        assertEquals(run, data(post("/process/instance/" + run + "/recover", "{}"), Long.class));
        report(awaitRecords(runInstances, r -> r.size() == 3).getJSONObject(0).getLongValue("id"), true);
        report(awaitRecords(runInstances, r -> r.size() == 4).getJSONObject(0).getLongValue("id"), true);
        assertEquals(2, data(get("/process/instance/" + run), JSONObject.class).getIntValue("status"));
        post("/process/instance/" + run + "/recover", "{}"); // nothing failed or stopped: the run stays a success
        assertEquals(2, data(get("/process/instance/" + run), JSONObject.class).getIntValue("status"));

        // rerun creates a new run id. Its first instance carries system.datetime.override in
        // param.
        long rerun = data(post("/process/instance/" + run + "/rerun", "{}"), Long.class);
        JSONArray rerunInstances = awaitRecords("/task-instance/page?processInstanceId=" + rerun, r -> r.size() == 2);
        assertTrue(rerunInstances.getJSONObject(0).getJSONObject("param").containsKey("system.datetime.override"));
        // cancel gives status 4 to the rerun and to every one of its task instances.
        post("/process/instance/" + rerun + "/cancel", "");
        assertEquals(4, data(get("/process/instance/" + rerun), JSONObject.class).getIntValue("status"));
        assertTrue(awaitRecords("/task-instance/page?processInstanceId=" + rerun, r -> true).stream()
                .allMatch(i -> ((JSONObject) i).getIntValue("status") == 4));

        post("/task/executeBranch?taskId=" + x, "{}");
        // A run started by executeBranch is found by startTaskId. It cannot be rerun, but it can
        // be cancelled and deleted.
        long branch = awaitRecords("/process/pageProcessInstance?startTaskId=" + x, r -> true).getJSONObject(0).getLongValue("id");
        assertFalse(post("/process/instance/" + branch + "/rerun", "{}").getBooleanValue("success"));
        post("/process/instance/" + branch + "/cancel", "");
        delete("/process/instance/" + branch);
        // Read without data(), because only a null data field is expected once the run has been
        // deleted.
        assertNull(get("/process/instance/" + branch).get("data"));
        assertFalse(post("/process/execute/-1", "{}").getBooleanValue("success"));
    }

    @Test
    void processScheduleStartsRunsOnlyWhileOnline() throws Exception {
        String t = unique("ps");
        // There are no relations and the cron fires every second, so an online process would start
        // a run each second.
        long p = assemble(t, "", ",'scheduleType':'CRON','scheduleConfig':{'cron':'*/1 * * * * ?'}");
        String runs = "/process/pageProcessInstance?processId=" + p;
        // During 1.5 s offline, no run may start even though the cron fires every second.
        Thread.sleep(1500);
        assertEquals(0, awaitRecords(runs, r -> true).size());
        post("/process/" + p + "/online", "");
        // After going online, the first run shows triggerType CRON.
        assertEquals("CRON", awaitRecords(runs, r -> !r.isEmpty()).getJSONObject(0).getString("triggerType"));
        // Clears the schedule so no new runs start, then cancels each run seen so far.
        post("/process/" + p + "/scheduleConfig", "{}");
        for (Object run : awaitRecords(runs, r -> true)) {
            post("/process/instance/" + ((JSONObject) run).getLongValue("id") + "/cancel", "");
        }
    }
}
