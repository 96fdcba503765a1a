/*
 * Covers the web layer beyond the plain controllers. One test shows that a datasource row written
 * straight to the database is returned unchanged by the datasource endpoint. The other checks the
 * UI redirects and static page, the /tse prefix on the tenant API, and the error body returned
 * when a path id cannot be parsed as a number.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebTest extends ApiTestSupport {

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Test
    void datasourceConfigPutBySql() throws Exception {
        String name = unique("ds");
        // tenant_id is a fixed literal; only the name is unique, and the SELECT after it depends
        // on that.
        jdbcTemplate.update("INSERT INTO datasource_config (tenant_id, name, type, url) VALUES ('t', ?, 'mysql', 'jdbc:x')", name);
        // JdbcTemplate.queryForObject throws unless exactly one row matches, so a name clash would
        // fail here.
        Long id = jdbcTemplate.queryForObject("SELECT id FROM datasource_config WHERE name = ?", Long.class, name);
        JSONObject ds = data(get("/resource/datasource/{id}", id), JSONObject.class);
        assertEquals(name, ds.getString("name"));
        assertEquals("jdbc:x", ds.getString("url"));
    }

    @Test
    void uiPrefixAndErrors() throws Exception {
        MockHttpServletResponse root = mvc.perform(MockMvcRequestBuilders.get("/")).andReturn().getResponse();
        // Only the ending is checked for the root redirect, while the /ui/ redirect must match its
        // path exactly.
        assertTrue(root.getRedirectedUrl().endsWith("ui/index.html"));
        assertEquals("/ui/index.html", mvc.perform(MockMvcRequestBuilders.get("/ui/")).andReturn().getResponse().getRedirectedUrl());
        MockHttpServletResponse page = mvc.perform(MockMvcRequestBuilders.get("/ui/index.html")).andReturn().getResponse();
        assertEquals(200, page.getStatus());
        assertTrue(page.getContentAsString().contains("<html"));

        String tenantId = unique("w");
        // The tenant is created with a tenantId only and no name, just to get an id to query
        // through the /tse prefix.
        post("/tenant", new JSONObject().fluentPut("tenantId", tenantId));
        long id = data(get("/tenant/getByTenantId?tenantId=" + tenantId), JSONObject.class).getLongValue("id");
        // The same tenant lookup answers under /tse as well as without it.
        assertEquals(tenantId, data(get("/tse/tenant/{id}", id), JSONObject.class).getString("tenantId"));

        // A non-numeric id still gets a JSON body with success false and the TASK_ERROR code.
        JSONObject error = get("/tenant/{id}", "not-a-number");
        assertFalse(error.getBooleanValue("success"));
        assertEquals("TASK_ERROR", error.getString("code"));
        assertNotNull(error.getString("message"));
    }
}
