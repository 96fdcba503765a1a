/*
 * Exercises the task endpoints: creating tasks with data, plugin, strategy and schedule settings,
 * relations visible from both ends, paging filters, the task DAG, schedule checks and previews,
 * and deletion. Later tests cover CRON-triggered branch runs, direct execution commands and stops,
 * and the waiting state a downstream task keeps while a branch run is under way. report moves runs
 * forward, and each test creates its tasks under a fresh tenant from unique.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskControllerTest extends ApiTestSupport {

    private JSONObject task(long id) throws Exception {
        return data(get("/task/" + id), JSONObject.class);
    }

    @Test
    void definitionsRelationsAndSchedules() throws Exception {
        String t = unique("tc");
        // a is created with data, strategy, plugin and a CRON schedule. b depends on a by id
        // through preTaskRelations.
        long a = createTask(t, "a", ",'data':{'k':1},'strategyConfig':{'retryTimes':2},'pluginConfig':{'name':'p'}"
                + ",'scheduleType':'CRON','scheduleConfig':{'cron':'0 0 1 * * ?'}");
        long b = createTask(t, "b", ",'preTaskRelations':[{'preId':" + a + "}]");
        // A bad cron makes creation fail. The page count of 2 below confirms that no task c was
        // stored.
        assertFalse(post("/task", json("{'tenantId':'" + t + "','guid':'c','scheduleType':'CRON','scheduleConfig':{'cron':'bad'}}")).getBooleanValue("success"));
        JSONObject taskA = task(a);
        // The stored task nests the body's data and pluginConfig inside its own data object, so k
        // is found at data.data.k.
        assertEquals(1, taskA.getJSONObject("data").getJSONObject("data").getIntValue("k"));
        assertEquals("p", taskA.getJSONObject("data").getJSONObject("pluginConfig").getString("name"));
        assertEquals("CRON", taskA.getString("scheduleType"));
        // The relation is visible from both ends: a lists b as a post task, and b lists a as a pre
        // task.
        assertEquals("[" + b + "]", taskA.getString("postTaskIds"));
        assertEquals("[" + a + "]", task(b).getString("preTaskIds"));
        // The not-found message is compared verbatim.
        assertEquals("任务不存在", get("/task/-1").getString("message"));
        assertEquals(a, data(get("/task/getByGuid?tenantId=" + t + "&guid=a"), JSONObject.class).getLongValue("id"));

        assertEquals(1, data(post("/task/" + a, json("{'type':'sql'}")), Integer.class));
        // PUT on the same path also updates a task. Its answer is not checked, but the workspace
        // filter below proves the change was applied.
        call(MockMvcRequestBuilders.put("/task/" + b).contentType("application/json").content("{\"workspaceId\":\"w\"}"));
        String page = "/task/page?tenantId=" + t;
        // Each filter is checked once. The tenant alone gives 2, guidLike b with workspace w gives
        // 1, repeated guids give 2, and type sql finds a.
        assertEquals(2, awaitRecords(page, r -> true).size());
        assertEquals(1, awaitRecords(page + "&guidLike=b&workspaceId=w", r -> true).size());
        assertEquals(2, awaitRecords(page + "&guids=a&guids=b", r -> true).size());
        assertEquals(a, awaitRecords(page + "&type=sql", r -> true).getJSONObject(0).getLongValue("id"));

        JSONObject dag = data(get("/task/task-dag?taskId=" + a), JSONObject.class);
        assertEquals(2, dag.getJSONArray("nodes").size());
        // The DAG from a includes the downstream b, with the single edge a to b.
        assertEquals("[{\"source\":" + a + ",\"target\":" + b + "}]", dag.getString("edges"));

        // Replacing b's schedule returns 1, and the new cron reads back.
        assertEquals(1, data(post("/task/" + b + "/scheduleConfig", json("{'scheduleType':'CRON','scheduleConfig':{'cron':'0 0 2 * * ?'}}")), Integer.class));
        assertEquals("0 0 2 * * ?", task(b).getJSONObject("scheduleConfig").getString("cron"));
        // An hour of 25 is out of the field's range, so the schedule is refused.
        assertFalse(post("/task/" + b + "/scheduleConfig", json("{'scheduleType':'CRON','scheduleConfig':{'cron':'0 0 25 * * ?'}}")).getBooleanValue("success"));
        assertFalse(post("/task/" + b + "/scheduleConfig", json("{'scheduleType':'CRON','scheduleConfig':{'cron':'0 0 0 1 1 ? 2020'}}")).getBooleanValue("success"));
        long scheduleId = task(b).getJSONObject("scheduleConfig").getLongValue("id");
        // cnt=2 previews two trigger times of b's schedule.
        assertEquals(2, data(get("/schedule-config/" + scheduleId + "/futureTriggerTime?cnt=2"), JSONArray.class).size());
        post("/task/" + b + "/scheduleConfig", json("{'scheduleType':'MANUAL'}"));
        // Switching to MANUAL leaves scheduleType null.
        assertNull(task(b).get("scheduleType"));

        assertEquals(1, data(delete("/task/" + a), Integer.class));
        // Deleting a also removes the relation, so b's preTaskIds is empty.
        assertEquals("[]", task(b).getString("preTaskIds"));
        post("/task/asyncDelete", json("{'taskIds':[" + b + "]}"));
        // The deletion is polled for until the tenant's page is empty, not checked once.
        awaitRecords(page, JSONArray::isEmpty);
    }

    @Test
    void cronScheduleStartsBranchRunsUntilChanged() throws Exception {
        // The cron fires every second.
        long a = createTask(unique("cr"), "a", ",'scheduleType':'CRON','scheduleConfig':{'cron':'*/1 * * * * ?'}");
        // Waiting for two instances shows that the schedule fires repeatedly.
        instancesOf(a, 2);
        JSONArray runs = awaitRecords("/process/pageProcessInstance?startTaskId=" + a, r -> true);
        assertEquals("CRON", runs.getJSONObject(0).getString("triggerType"));
        // A scheduled run of a single task is recorded as a branch run started from a, with
        // trigger CRON.
        assertEquals("RUN_BRANCH_TASK", runs.getJSONObject(0).getString("commandType"));
        post("/task/" + a + "/scheduleConfig", json("{'scheduleType':'MANUAL'}"));
        // A 300 ms grace covers a trigger already under way. After that the count must stay the
        // same for 1.5 s, longer than the one-second cron period.
        Thread.sleep(300);
        int count = instancesOf(a, 0).size();
        Thread.sleep(1500);
        assertEquals(count, instancesOf(a, 0).size());
        post("/task/stop?taskId=" + a, "");
    }

    @Test
    void directRunsCommandsAndStops() throws Exception {
        String t = unique("te");
        long a = createTask(t, "a", "");
        long b = createTask(t, "b", ",'preTaskRelations':[{'preId':" + a + "}]");
        assertFalse(post("/task", json("{'tenantId':'" + t + "','guid':'c','scheduleType':'CRON','scheduleConfig':{'cron':'bad'}}")).getBooleanValue("success"));
        post("/task/execute/" + a, "{}");
        // A direct execute leaves a's instance at status 1.
        assertEquals(1, instancesOf(a, 1).getJSONObject(0).getIntValue("status"));
        // /send answers with plain text, so the body is read raw. The instance it creates for b
        // has no processInstanceIds.
        assertEquals("success", mvc.perform(MockMvcRequestBuilders.get("/send?taskId=" + b)).andReturn().getResponse().getContentAsString());
        assertNull(instancesOf(b, 1).getJSONObject(0).get("processInstanceIds"));
        // An unknown task id fails both through the path and through the command body.
        assertFalse(post("/task/execute/-1", "{}").getBooleanValue("success"));
        assertFalse(post("/task/execute", json("{'commandType':'RUN_TASK','startTaskId':-1}")).getBooleanValue("success"));

        // Without a taskId, the stop endpoint answers with the message no task.
        assertEquals("no task", post("/task/stop", "").getString("message"));
        post("/task/stop?taskId=" + a, "");
        post("/task/stop?taskId=" + b, "");
        // After the stops, a's newest instance has status 4.
        assertEquals(4, instancesOf(a, 1).getJSONObject(0).getIntValue("status"));

        // RUN_TASK runs the start task alone
        post("/task/execute", json("{'commandType':'RUN_TASK','startTaskId':" + a + "}"));
        JSONObject runA = instancesOf(a, 2).getJSONObject(0);
        report(runA.getLongValue("id"), true);
        // processInstanceIds holds a single run id here, so it goes straight into the path. The
        // run reaches status 2 while b keeps its one instance from /send.
        JSONObject run = data(get("/process/instance/" + runA.getString("processInstanceIds")), JSONObject.class);
        assertEquals(2, run.getIntValue("status"));
        assertEquals(1, instancesOf(b, 0).size());

        // RUN_BRANCH_TASK by /command runs the downstream once the start task succeeded
        mvc.perform(MockMvcRequestBuilders.get("/command?taskId=" + a));
        // The third instance of a comes from /command. Reporting it starts b's second instance,
        // which is then stopped and ends at status 4.
        report(instancesOf(a, 3).getJSONObject(0).getLongValue("id"), true);
        JSONObject runB = instancesOf(b, 2).getJSONObject(0);
        assertEquals(1, runB.getIntValue("status"));
        post("/task-instance/stop/" + runB.getLongValue("id"), "");
        assertEquals(4, instancesOf(b, 2).getJSONObject(0).getIntValue("status"));
    }

    @Test
    void mergeableBranchShowsItsRunUntilCleared() throws Exception {
        String t = unique("tm");
        long a = createTask(t, "a", "");
        long b = createTask(t, "b", ",'preTaskRelations':[{'preId':" + a + "}]");
        // The failed creation leaves the guid c free, so the createTask below can use it.
        assertFalse(post("/task", json("{'tenantId':'" + t + "','guid':'c','scheduleType':'CRON','scheduleConfig':{'cron':'bad'}}")).getBooleanValue("success"));
        long c = createTask(t, "c", ",'preTaskRelations':[{'preId':" + b + "}]");
        post("/task/executeBranch?taskId=" + a, "{}");
        JSONObject runA = instancesOf(a, 1).getJSONObject(0);
        String run = runA.getString("processInstanceIds");
        JSONObject waiting = task(b).getJSONObject("mergeableExecutingTask");
        // While a runs, b waits. Its mergeableExecutingTask names a as the dependency, holds a
        // context keyed by the run id and lists no executing process yet.
        assertEquals("[" + a + "]", waiting.getString("dependencyExecuteTask"));
        assertTrue(waiting.getJSONObject("taskExecutingContexts").containsKey(run));
        assertEquals(0, waiting.getJSONArray("executingProcess").size());

        report(runA.getLongValue("id"), true);
        JSONObject runB = instancesOf(b, 1).getJSONObject(0);
        // Once a succeeds, b starts and the run moves into executingProcess, while c still has no
        // instance.
        assertEquals("[" + run + "]", task(b).getJSONObject("mergeableExecutingTask").getString("executingProcess"));
        assertEquals(0, instancesOf(c, 0).size());
        report(runB.getLongValue("id"), true);
        report(instancesOf(c, 1).getJSONObject(0).getLongValue("id"), true);
        // Reporting b and then c completes the chain, so the run has status 2 and its DAG has 3
        // nodes and 2 edges.
        assertEquals(2, data(get("/process/instance/" + run), JSONObject.class).getIntValue("status"));
        JSONObject dag = data(get("/process/process-task-inst-dag?processInstanceId=" + run), JSONObject.class).getJSONObject("dag");
        assertEquals(3, dag.getJSONArray("nodes").size());
        assertEquals(2, dag.getJSONArray("edges").size());

        post("/task/executeBranch?taskId=" + a, "{}");
        long second = instancesOf(a, 2).getJSONObject(0).getLongValue("id");
        // A second branch run of a is cleared. Its instance gets status 4, and b's waiting
        // contexts become empty.
        post("/task/" + a + "/clearOrStopTaskStatus", "");
        assertEquals(4, data(get("/task-instance/page?id=" + second), JSONObject.class).getJSONArray("records").getJSONObject(0).getIntValue("status"));
        assertTrue(task(b).getJSONObject("mergeableExecutingTask").getJSONObject("taskExecutingContexts").isEmpty());
    }
}
