/*
 * Servlet filter letting requests under the /tse deployment prefix reach handlers mapped without
 * it. A matching HTTP request goes on as an anonymous HttpServletRequestWrapper that overrides
 * only getRequestURI and getRequestURL; other methods, such as getServletPath or getQueryString,
 * still answer from the original request.
 */
package com.rallavex.tse.web.config;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.stereotype.Component;

/**
 * 独立部署tse部署路径重写
 * 由 /tse/xxx 转换为 /xxx 进行访问，/tse/index.html 除外
 * */
@Component
public class RewritePathFilter implements Filter {

    public static final String REWRITE_PATH = "/tse";

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (servletRequest instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            String originalUri = request.getRequestURI();
            // 如果路径以 "/tse" 开头且不是 /tse/index.html，则进行路径重写
            if (originalUri.startsWith(REWRITE_PATH) && !Objects.equals(originalUri, "/tse/index.html")) {
                // replaceFirst takes a regex, but /tse holds no special characters and begins the
                // URI, so exactly the leading prefix goes: /tse/api/task becomes /api/task.
                String newUri = originalUri.replaceFirst(REWRITE_PATH, "");
                // 创建一个 HttpServletRequestWrapper 包装请求，以修改 URI
                HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(request) {
                    @Override
                    public String getRequestURI() {
                        return newUri;
                    }

                    @Override
                    public StringBuffer getRequestURL() {
                        StringBuffer url = super.getRequestURL();
                        // 将 URL 中原始 URI 的部分替换为新的 URI
                        int index = url.indexOf(originalUri);
                        if (index >= 0) {
                            return new StringBuffer(url.substring(0, index)).append(newUri);
                        }
                        return url;
                    }
                };
                // 使用包装后的请求继续处理过滤器链
                filterChain.doFilter(wrapper, servletResponse);
                // Returning keeps the chain from also running with the unwrapped request.
                return;
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }
}
