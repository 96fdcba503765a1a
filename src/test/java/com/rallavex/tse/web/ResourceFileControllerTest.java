/*
 * Uploads, replaces, lists, downloads and deletes a tenant's resource file through multipart
 * requests, comparing the downloaded bytes with the bytes sent. The replacement is a random binary
 * just over 2 MiB, so the transfer is checked well beyond a short text file.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONObject;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ResourceFileControllerTest extends ApiTestSupport {

    private JSONObject upload(Long id, String tenantId, String code, String name, byte[] content) throws Exception {
        // The file goes in the part named file, with code, tenantId and description as parameters.
        // An id is added only when given, and the test shows that such an upload replaces that
        // record and keeps its id.
        MockMultipartHttpServletRequestBuilder request = MockMvcRequestBuilders.multipart("/resource-file")
                .file(new MockMultipartFile("file", name, "text/plain", content));
        if (id != null) {
            request.param("id", id.toString());
        }
        return data(call(request.param("code", code).param("tenantId", tenantId).param("description", "d")), JSONObject.class);
    }

    private byte[] download(String tenantId, String code) throws Exception {
        // The body is read as raw bytes because a found file comes back as its content, not as
        // JSON.
        return mvc.perform(MockMvcRequestBuilders.get("/resource-file/download/{t}/{c}/f", tenantId, code))
                .andReturn().getResponse().getContentAsByteArray();
    }

    @Test
    void resourceFiles() throws Exception {
        String tenantId = unique("rf");
        JSONObject file = upload(null, tenantId, "c1", "a.txt", "hello".getBytes());
        assertEquals("a.txt", file.getString("name"));
        assertArrayEquals("hello".getBytes(), download(tenantId, "c1"));

        // (1 << 20) * 2 + 123 = 2,097,275 bytes, just over 2 MiB. The extra 123 keeps the length
        // off a round boundary.
        byte[] big = new byte[(1 << 20) * 2 + 123];
        // The fixed seed 1 gives the same bytes on every run, so a mismatch can be reproduced.
        new Random(1).nextBytes(big);
        long id = file.getLongValue("id");
        // Uploading with the existing id and code c1 replaces the name and content and returns the
        // same id.
        assertEquals(id, upload(id, tenantId, "c1", "b.bin", big).getLongValue("id"));
        assertArrayEquals(big, download(tenantId, "c1"));

        JSONObject page = data(get("/resource-file?tenantId=" + tenantId), JSONObject.class);
        // After the replacement the tenant still has exactly one file.
        assertEquals(1, page.getIntValue("total"));
        assertEquals("b.bin", data(get("/resource-file/{t}/c1", tenantId), JSONObject.class).getString("name"));

        assertEquals(1, data(delete("/resource-file/" + id), Integer.class));
        // Once the file is deleted, the download answers with a JSON failure instead of bytes, so
        // the body is parsed as JSON.
        JSONObject missing = JSONObject.parseObject(new String(download(tenantId, "c1")));
        assertFalse(missing.getBooleanValue("success"));
        // The message is compared verbatim, so changing that server text breaks this assertion.
        assertEquals("文件不存在", missing.getString("message"));
    }
}
