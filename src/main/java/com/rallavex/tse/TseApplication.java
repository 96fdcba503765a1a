/*
 * Starts the Spring Boot application and registers every MyBatis mapper interface in the mapper
 * package. It also supplies one MyBatis-Plus interceptor, so paged mapper queries get their limit
 * clauses added.
 */
package com.rallavex.tse;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
@MapperScan("com.rallavex.tse.common.dao.mapper")
public class TseApplication {

    public static void main(String[] args) {
        SpringApplication.run(TseApplication.class, args);
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The dialect given here decides how page limits and counts are written into SQL, so it
        // has to match the database in use.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }
}
