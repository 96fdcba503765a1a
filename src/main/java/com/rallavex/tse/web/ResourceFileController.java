/*
 * Manages uploaded resource files, keyed by tenant and code. Handlers cover paged listing, upload
 * or update through a multipart form, binary download, lookup and delete by id. Metadata goes
 * through ResourceFileService as ResourceFile objects. The download path streams stored content
 * chunk by chunk from an iterator supplied by the service straight into the servlet response.
 */
package com.rallavex.tse.web;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.AssertUtils;
import com.rallavex.tse.core.model.ResourceFile;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.service.ResourceFileService;
import com.rallavex.tse.core.service.query.PagerResourceQuery;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("resource-file")
public class ResourceFileController {
    @Resource
    private ResourceFileService resourceFileService;

    /**
     * Filters and paging are bound from query parameters and passed straight to the service.
     */
    @GetMapping
    public RestResult<Page<ResourceFile>> listResource(PagerResourceQuery pagerResourceQuery, Page<ResourceFile> page) {
        return RestResult.success(resourceFileService.listResourceFile(page, pagerResourceQuery));
    }

    /**
     * Saves one resource file from form fields; file, id and description are optional, while code
     * and tenantId are required.
     */
    @PostMapping
    public RestResult updateResource(@RequestParam(value = "file", required = false) MultipartFile file,
                                     @RequestParam(value = "id", required = false) Long id,
                                     @RequestParam("code") String code,
                                     @RequestParam(value = "description", required = false) String desc,
                                     @RequestParam("tenantId") String tenantId) throws IOException {
        ResourceFile resourceFile = new ResourceFile();
        resourceFile.setId(id);
        resourceFile.setCode(code);
        resourceFile.setDescription(desc);
        resourceFile.setTenantId(tenantId);
        // Name and content type come only from the uploaded file. Without a file they stay unset
        // and the service receives a null file.
        if (file != null) {
            resourceFile.setName(file.getOriginalFilename());
            resourceFile.setContentType(file.getContentType());
        }

        resourceFileService.saveResourceFile(resourceFile, file);
        // After saving, the record is read back by tenant and code, so the reply shows the stored
        // state rather than the request object.
        return RestResult.success(resourceFileService.getResourceFile(resourceFile.getTenantId(), resourceFile.getCode()));
    }

    /**
     * Streams a file's bytes as an attachment, found by tenant and code.
     */
    @GetMapping("/download/{tenantId}/{code}/{fileName}")
    public void downloadFile(HttpServletResponse response,
                             @PathVariable String code,
                             @PathVariable String tenantId,
                             @PathVariable String fileName) throws IOException {
        ResourceFile resourceFile = resourceFileService.getResourceFile(tenantId, code);
        // The cookie, named "download" and holding the code, is added before the existence check,
        // so it is set on the response even when no file matches. It is HttpOnly and Secure.
        Cookie cookie = new Cookie("download", code);
        cookie.setHttpOnly(true);
        cookie.setSecure(true);
        response.addCookie(cookie);
        AssertUtils.notNull(resourceFile, "文件不存在");
        // URLEncoder encodes the stored name for the header using form encoding. For example, "my
        // report.pdf" becomes "my+report.pdf", so spaces reach the client as plus signs.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(resourceFile.getName(), "UTF-8") + "\"");
        response.addHeader("Content-Type", "application/octet-stream");
        // Content arrives as a sequence of byte arrays. Each chunk is written in order to the same
        // output stream, so the whole file is never held in memory here.
        Iterator<byte[]> resourceFileContent = resourceFileService.getResourceFileContent(resourceFile.getId());
        while (resourceFileContent.hasNext()) {
            response.getOutputStream().write(resourceFileContent.next());
        }
        // flushBuffer commits the headers and any buffered bytes to the client.
        response.flushBuffer();
    }

    @GetMapping("/{tenantId}/{code}")
    public RestResult<ResourceFile> getResourceFile(@PathVariable String code,
                                                    @PathVariable String tenantId) {
        return RestResult.success(resourceFileService.getResourceFile(tenantId, code));
    }

    /**
     * Deletes by numeric id and returns the service's integer result unchanged.
     */
    @DeleteMapping("/{id}")
    public RestResult<Integer> delete(@PathVariable Long id) {
        return RestResult.success(resourceFileService.delete(id));
    }
}
