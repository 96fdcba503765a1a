/*
 * Spring MVC setup for the web layer: it exposes CustomExecutorService and RestTemplate as beans,
 * allows cross-origin calls from any origin with any header and method, redirects the root and UI
 * entry paths to the UI page, and serves UI static files from classpath:/ui/. addInterceptors
 * registers nothing.
 */
package com.rallavex.tse.web.config;

import com.rallavex.tse.common.util.executor.CustomExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfiguration implements WebMvcConfigurer {

    @Bean
    public CustomExecutorService customExecutorService() {
        return new CustomExecutorService();
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {

    }

    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // maxAge is in seconds, so browsers may cache a preflight answer for an hour.
        registry.addMapping("/**")
                .allowedHeaders("*")
                .allowedMethods("*")
                .allowedOrigins("*").maxAge(3600);
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        // Relative targets resolve against the request path: from / or /ui they give
        // /ui/index.html, but from /ui/ they would give /ui/ui/index.html, so the /ui/ mapping
        // uses the absolute path.
        registry.addRedirectViewController("/ui", "ui/index.html");
        registry.addRedirectViewController("/ui/", "/ui/index.html");
        registry.addRedirectViewController("/index.html", "ui/index.html");
        registry.addRedirectViewController("/", "ui/index.html");
    }

    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("ui/**").addResourceLocations("classpath:/ui/");
        // 带 tse 前缀的 ui 路径同样映射到 classpath:/ui/
        registry.addResourceHandler("tse/ui/**").addResourceLocations("classpath:/ui/");
    }
}
