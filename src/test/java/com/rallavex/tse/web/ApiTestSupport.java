package com.rallavex.tse.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Assertions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Runs the whole program against the MariaDB database tse_test, on a random port, and calls it
 * through MockMvc; every answer is read back as JSON.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/tse_test?createDatabaseIfNotExist=true",
        "tse.task-log.dir=target/test-task-logs"})
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    @Autowired
    protected MockMvc mvc;

    protected JSONObject call(RequestBuilder request) throws Exception {
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    protected JSONObject get(String url, Object... vars) throws Exception {
        return call(MockMvcRequestBuilders.get(url, vars));
    }

    protected JSONObject post(String url, Object body) throws Exception {
        return call(MockMvcRequestBuilders.post(url).contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String ? (String) body : JSON.toJSONString(body)));
    }

    protected JSONObject delete(String url) throws Exception {
        return call(MockMvcRequestBuilders.delete(url));
    }

    /** The data of a successful answer. */
    protected static <T> T data(JSONObject result, Class<T> type) {
        Assertions.assertTrue(result.getBooleanValue("success"), () -> "not a success: " + result);
        return result.getObject("data", type);
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            Assertions.assertTrue(System.currentTimeMillis() < deadline, "condition not met within 10 s");
            Thread.sleep(50);
        }
    }

    protected static String unique(String prefix) {
        return prefix + System.nanoTime();
    }
}
