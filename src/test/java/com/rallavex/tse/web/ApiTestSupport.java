/*
 * Base class for the API tests. Every helper goes through call, which runs a request on MockMvc
 * and parses the body as a fastjson object. get, post and delete build the requests. data asserts
 * success and unwraps the payload. awaitRecords polls a page endpoint until asynchronous work
 * shows up. createTask, report and instancesOf script the usual task life cycle. The random server
 * port is still started, and subclasses can read it with @LocalServerPort.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.junit.jupiter.api.Assertions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The whole program on the database tse_test; answers are read back as JSON.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/tse_test?createDatabaseIfNotExist=true",
        "tse.task-log.dir=target/test-task-logs"})
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    // Supplied by @AutoConfigureMockMvc. Requests pass through the whole servlet stack without
    // opening a socket.
    @Autowired
    protected MockMvc mvc;

    protected JSONObject call(RequestBuilder request) throws Exception {
        // The body is decoded as UTF-8 explicitly, so non-ASCII messages compare correctly. Only
        // the JSON body is returned; the HTTP status is never checked.
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    protected JSONObject get(String url, Object... vars) throws Exception {
        // vars fill the URI template placeholders in order, as in get("/resource-file/{t}/c1",
        // tenantId).
        return call(MockMvcRequestBuilders.get(url, vars));
    }

    protected JSONObject post(String url, Object body) throws Exception {
        // A String body is sent unchanged, so callers can pass raw JSON, or "" for a POST that
        // needs no body. Any other object is serialised with fastjson first.
        return call(MockMvcRequestBuilders.post(url).contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String ? (String) body : JSON.toJSONString(body)));
    }

    protected JSONObject delete(String url) throws Exception {
        return call(MockMvcRequestBuilders.delete(url));
    }

    /** The data of a successful answer. */
    protected static <T> T data(JSONObject result, Class<T> type) {
        // A false or missing success fails the test, and the whole answer goes into the message.
        // The message supplier is built only when the assertion fails.
        Assertions.assertTrue(result.getBooleanValue("success"), () -> "not a success: " + result);
        // A null data field returns null. The tests rely on this to assert that something was
        // deleted.
        return result.getObject("data", type);
    }

    /** Polls the records of a page until they meet the condition, for at most 10 s. */
    protected JSONArray awaitRecords(String url, Predicate<JSONArray> condition) throws Exception {
        // The deadline is checked only after a poll has failed. So at least one fetch always
        // happens, and a condition that is met at once returns without sleeping. A condition that
        // stays false fails the test after about 10 s of 50 ms pauses.
        long deadline = System.currentTimeMillis() + 10_000;
        JSONArray records;
        // Each poll goes through data, so an unsuccessful answer fails the test at once rather
        // than being retried. With r -> true the method is just a single fetch.
        while (!condition.test(records = data(get(url), JSONObject.class).getJSONArray("records"))) {
            Assertions.assertTrue(System.currentTimeMillis() < deadline, () -> "not met within 10 s: " + url);
            Thread.sleep(50);
        }
        return records;
    }

    /** Parses lenient JSON, single quotes allowed. */
    protected static JSONObject json(String text) {
        // Single-quoted JSON keeps the bodies inline in the tests readable. Callers splice plain
        // identifiers into the text without escaping them.
        return JSON.parseObject(text);
    }

    protected long createTask(String tenantId, String guid, String fields) throws Exception {
        // Always creates a shell task. fields is appended right after the type, so it must be
        // empty or start with a comma, e.g. ",'scheduleType':'CRON'". Returns the new task id.
        return data(post("/task", json("{'tenantId':'" + tenantId + "','guid':'" + guid + "','type':'shell'" + fields + "}")), Long.class);
    }

    protected void report(long taskInstanceId, boolean success) throws Exception {
        // Posts the outcome of one instance to reportComplete. The id goes in both the path and
        // ctx.taskInstanceId, and the answer is ignored.
        post("/task-instance/" + taskInstanceId + "/reportComplete", json("{'ctx':{'taskInstanceId':" + taskInstanceId
                + "},'result':{'success':" + success + ",'message':'reported'}}"));
    }

    /** The instances of a task, newest first, once there are count of them. */
    protected JSONArray instancesOf(long taskId, int count) throws Exception {
        // The check is size >= count, so a count of 0 returns the current records at once. The
        // tests use this for plain snapshots.
        return awaitRecords("/task-instance/page?taskId=" + taskId, r -> r.size() >= count);
    }

    protected static String unique(String prefix) {
        // The nanoTime suffix gives each test its own tenant ids and guids, so rows left by
        // earlier runs in the shared schema do not match the new filters.
        return prefix + System.nanoTime();
    }
}
